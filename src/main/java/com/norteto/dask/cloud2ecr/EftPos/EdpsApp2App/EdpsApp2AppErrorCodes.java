/*
 * Defines integer error codes in the 30000 range and maps each one to a short English message
 * through a single switch. The codes are plain int constants, so callers compare them with == and
 * pass them to getErrorMessage for display text.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppErrorCodes {

    public static final int ACTION_IS_INVALID=30000;
    public static final int OPERATION_IS_INVALID=30001;
    public static final int EXTRA_REQUEST_KEY_ERROR=30002;
    public static final int JSON_IS_MALFORMED=30003;

    public static final int TRANSACTION_AMOUNT_IS_NEGATIVE_OR_ZERO = 30011;
    public static final int TRANSACTION_AMOUNT_NEGATIVE_OR_ZERO = 30012;
    public static final int TRANSACTION_WITH_TIP_IS_NOT_SUPPORTED = 30013;

    public static final int SIGNATURE_IS_INVALID = 30016;
    public static final int SIGNATURE_HAS_EXPIRED = 30017;
    public static final int GENERAL_ERROR = 30015;


    /**
     * Returns the fixed text for a code that has a case. Any other value gets "Unknown error
     * code", including 30012, which has a constant here but no case. For example,
     * getErrorMessage(30016) yields "Signature is invalid".
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case ACTION_IS_INVALID:
                return "Action is invalid";
            case OPERATION_IS_INVALID:
                return "Operation is invalid";
            case EXTRA_REQUEST_KEY_ERROR:
                return "Extra request key error";
            case JSON_IS_MALFORMED:
                return "JSON is malformed";
            case GENERAL_ERROR:
                return "General error";
            case SIGNATURE_IS_INVALID:
                return "Signature is invalid";
            case SIGNATURE_HAS_EXPIRED:
                return "Signature has expired";

            case TRANSACTION_AMOUNT_IS_NEGATIVE_OR_ZERO:
                return "Transaction amount is negative or zero";

            case TRANSACTION_WITH_TIP_IS_NOT_SUPPORTED:
                return "Transaction with tip is not supported";
            default:
                return "Unknown error code";
        }
    }
}
