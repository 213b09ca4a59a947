package com.norteto.dask.cloud2ecr.Ecr;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Utility class for generating consistent numeric codes from product names
 * using SHA-256 hashing algorithm.
 *
 * This ensures that the same product name will always generate the same
 * numeric code across different devices and sessions.
 */
public class ProductCodeGenerator {

    /**
     * Generates a numeric code from a product name using SHA-256 hashing.
     * The code is deterministic - the same product name will always produce
     * the same code on any device.
     *
     * @param productName The name of the product
     * @return An 18-character numeric string derived from the product name hash
     */
    public static String generateCode(String productName) {
        // A null productName throws NullPointerException at trim().
        try {
            // Normalize the product name (trim whitespace, handle case sensitivity)
            String normalizedName = productName.trim().toLowerCase(Locale.ROOT);

            // Generate SHA-256 hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] hashBytes = digest.digest(normalizedName.getBytes());

            // Convert bytes to a positive BigInteger
            BigInteger bigInt = new BigInteger(1, hashBytes);

            // Convert to string and take first 18 characters to fit int64
            String codeString = bigInt.toString();

            // Ensure the code is exactly 18 digits (pad with leading zeros if needed)
            if (codeString.length() > 18) {
                // A SHA-256 value can be up to 78 decimal digits, so this keeps the leading 18.
                // Even 999,999,999,999,999,999 is below Long.MAX_VALUE (about 9.22e18), so the
                // code fits a signed 64-bit value.
                codeString = codeString.substring(0, 18);
            } else if (codeString.length() < 18) {
                // Pad with zeros to ensure consistent length
                codeString = String.format("%018d", Long.parseLong(codeString));
            }

            return codeString;

        } catch (NoSuchAlgorithmException e) {
            // Only reachable if the runtime lacks SHA-256.
            throw new RuntimeException("Error generating product code: " + e.getMessage(), e);
        }
    }
}
