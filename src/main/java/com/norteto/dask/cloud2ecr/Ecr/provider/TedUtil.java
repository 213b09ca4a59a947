/*
 * Decides whether a send reply counts as a successful issue and, if it does, rewrites the reply to
 * look like one. shouldTreatAsSuccess reads the status, the error fields and the signing data.
 * normalizeAsSuccess then sets status to 1 and clears the errors, so callers check first and
 * normalize after.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.Locale;

public final class TedUtil {
    private TedUtil() {
    }

    // Decides whether a failed send response should still be handled as a successful issue.
    public static boolean shouldTreatAsSuccess(SendResponse response) {
        if (response == null) {
            return false;
        }

        // Status 1 is already success; the checks below run only for other statuses.
        if (response.status == 1) {
            return true;
        }

        // Text is trimmed and upper-cased with the root locale, and null becomes empty, so the
        // comparisons ignore case and padding.
        String errorCategory = up(response.errorCategory);
        String errorCode = up(response.errorCode);
        String errorMessage = up(response.errorMessage);
        String authenticationCode = response.signing != null ? up(response.signing.authenticationCode) : "";
        // The values are compared in upper case, so each needle must be written in upper case.
        boolean transmissionFailure =
                containsAny(authenticationCode, "TRANSMISSION FAILURE", "ΑΠΩΛΕΙΑ ΔΙΑΣΥΝΔΕΣΗΣ")
                        || containsAny(errorMessage, "ΔΕΝ ΕΙΝΑΙ ΔΙΑΘΕΣΙΜ", "TRANSMISSION FAILURE");
        boolean hasSignaturePayload = response.signing != null
                && (nonEmpty(response.signing.uid)
                || nonEmpty(response.signing.qrCode)
                || (response.signing.mark != null && !response.signing.mark.isEmpty()));

        // Category TED is enough on its own, whatever the code or the signing data.
        if ("TED".equals(errorCategory)) {
            return true;
        }

        // For TTA, only this one error code counts as success by itself.
        if ("TTA".equals(errorCategory) && "00010040".equals(errorCode)) {
            return true;
        }

        // Otherwise all three must hold: category TTA or TED, a transmission-failure text, and at
        // least one of uid, qrCode or mark present. TED has already returned, so only TTA gets
        // here. For example, TTA with "transmission failure" in the message and a uid returns
        // true.
        return ("TTA".equals(errorCategory) || "TED".equals(errorCategory))
                && transmissionFailure
                && hasSignaturePayload;
    }

    /**
     * Signing and the other fields are left untouched; a null response is ignored.
     */
    public static void normalizeAsSuccess(SendResponse response) {
        if (response == null) {
            return;
        }
        response.status = 1;
        response.errorCategory = null;
        response.errorCode = null;
        response.errorMessage = null;
    }

    private static String up(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean nonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Each needle is checked as a plain substring of the normalized value, and the first match
     * returns true.
     */
    private static boolean containsAny(String value, String... needles) {
        String normalized = up(value);
        for (String needle : needles) {
            if (normalized.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
