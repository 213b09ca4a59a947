/*
 * Transliterates Greek text to Latin letters one character at a time, using a fixed table built
 * once when the class loads. Characters missing from the table pass through unchanged.
 */
package com.norteto.dask.cloud2ecr;

import java.util.HashMap;
import java.util.Map;

public class GreekToGreeklish {

    /**
     * Holds only unaccented letters in both cases, plus final sigma. Accented vowels such as ά or
     * ή have no entry.
     */
    private static final Map<Character, String> greekToGreeklishMap = new HashMap<>();

    static {
        // Κεφαλαία γράμματα
        greekToGreeklishMap.put('Α', "A");
        greekToGreeklishMap.put('Β', "V");
        greekToGreeklishMap.put('Γ', "G");
        greekToGreeklishMap.put('Δ', "D");
        greekToGreeklishMap.put('Ε', "E");
        greekToGreeklishMap.put('Ζ', "Z");
        greekToGreeklishMap.put('Η', "H");
        // A few letters map to two Latin letters, so the output can be longer than the input, e.g.
        // "Θ" gives "TH".
        greekToGreeklishMap.put('Θ', "TH");
        greekToGreeklishMap.put('Ι', "I");
        greekToGreeklishMap.put('Κ', "K");
        greekToGreeklishMap.put('Λ', "L");
        greekToGreeklishMap.put('Μ', "M");
        greekToGreeklishMap.put('Ν', "N");
        greekToGreeklishMap.put('Ξ', "X");
        greekToGreeklishMap.put('Ο', "O");
        greekToGreeklishMap.put('Π', "P");
        greekToGreeklishMap.put('Ρ', "R");
        greekToGreeklishMap.put('Σ', "S");
        greekToGreeklishMap.put('Τ', "T");
        greekToGreeklishMap.put('Υ', "Y");
        greekToGreeklishMap.put('Φ', "F");
        greekToGreeklishMap.put('Χ', "CH");
        greekToGreeklishMap.put('Ψ', "PS");
        // Both Ο and Ω give "O", so two different Greek words can produce the same output.
        greekToGreeklishMap.put('Ω', "O");

        // Πεζά γράμματα
        greekToGreeklishMap.put('α', "a");
        greekToGreeklishMap.put('β', "v");
        greekToGreeklishMap.put('γ', "g");
        greekToGreeklishMap.put('δ', "d");
        greekToGreeklishMap.put('ε', "e");
        greekToGreeklishMap.put('ζ', "z");
        greekToGreeklishMap.put('η', "h");
        greekToGreeklishMap.put('θ', "th");
        greekToGreeklishMap.put('ι', "i");
        greekToGreeklishMap.put('κ', "k");
        greekToGreeklishMap.put('λ', "l");
        greekToGreeklishMap.put('μ', "m");
        greekToGreeklishMap.put('ν', "n");
        greekToGreeklishMap.put('ξ', "x");
        greekToGreeklishMap.put('ο', "o");
        greekToGreeklishMap.put('π', "p");
        greekToGreeklishMap.put('ρ', "r");
        greekToGreeklishMap.put('σ', "s");
        // Final sigma gets its own entry, because it is a separate character from σ.
        greekToGreeklishMap.put('ς', "s");
        greekToGreeklishMap.put('τ', "t");
        greekToGreeklishMap.put('υ', "y");
        greekToGreeklishMap.put('φ', "f");
        greekToGreeklishMap.put('χ', "ch");
        greekToGreeklishMap.put('ψ', "ps");
        greekToGreeklishMap.put('ω', "o");
    }

    /**
     * Works on UTF-16 chars, looking each one up in the table. A null input throws at toCharArray,
     * and an empty input returns "". For example, "Αθήνα" gives "Athήna", because the accented ή
     * is kept as it is.
     */
    public static String convertToGreeklish(String greekText) {
        StringBuilder greeklishText = new StringBuilder();
        for (char c : greekText.toCharArray()) {
            String greeklishEquivalent = greekToGreeklishMap.get(c);
            if (greeklishEquivalent != null) {
                greeklishText.append(greeklishEquivalent);
            } else {
                greeklishText.append(c); // Αν δεν υπάρχει μεταγραφή, διατηρήστε το αρχικό χαρακτήρα
            }
        }
        return greeklishText.toString();
    }
}
