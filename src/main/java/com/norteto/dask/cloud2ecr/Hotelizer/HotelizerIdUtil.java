package com.norteto.dask.cloud2ecr.Hotelizer;

/**
 * Builds int ids from strings.
 */
public class HotelizerIdUtil {

    /** Derive a stable numeric ID from a GUID/string using hashCode.
     *  Always normalized with lowercase & trim before hashing.
     *  NOTE: Collisions are possible.
     */
    public static int deriveUniqueId(String input) {
        // A null input gives 0, the same as a string whose hash is Integer.MIN_VALUE.
        if (input == null) return 0;
        String norm = input.trim().toLowerCase();
        int h = norm.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that hash maps to 0 instead. Example: "
        // ABC " becomes "abc", which hashes to 96354.
        return Math.abs(h == Integer.MIN_VALUE ? 0 : h);
    }
}
