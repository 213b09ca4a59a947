/*
 * Splits a pipe-delimited terminal message into a map from 38 fixed field names to their string
 * values, using positions 0 to 37. Every key is always present: fields missing from a short
 * message become "" through safeGet, and fields past position 37 are ignored. The helper
 * getMsgOption reads one digit of an options string as a flag.
 */
package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

import java.util.LinkedHashMap;
import java.util.Map;

public class CardlinkParser {

    public static Map<String, String> parse(String message){

        // The -1 limit keeps trailing empty fields. "a||" gives three parts instead of one, so the
        // positions of later fields never shift.
        String[] arr = message.split("\\|", -1);
        
        // LinkedHashMap keeps the keys in the order they are put, which matches the field order of
        // the message. Iterating the map therefore walks the fields in wire order. A null message
        // throws NullPointerException on the split above.
        Map<String, String> messageMap = new LinkedHashMap<>();

        // Positions are fixed, so adding or reordering a field means changing every index after
        // it. Example: "12|1" gives LENGTH "12", MSG_SEQUENCE "1", and "" for all 36 other keys.
        messageMap.put("LENGTH"                  ,safeGet(arr,  0 ));
        messageMap.put("MSG_SEQUENCE"            ,safeGet(arr,  1 ));
        messageMap.put("MSG_TYPE"                ,safeGet(arr,  2 ));
        messageMap.put("MSG_CODE"                ,safeGet(arr,  3 ));
        messageMap.put("RESPONSE_CODE"           ,safeGet(arr,  4 ));
        messageMap.put("RESPONSE_CODE_MESSAGE"   ,safeGet(arr,  5 ));
        messageMap.put("CARD_TYPE"               ,safeGet(arr,  6 ));
        messageMap.put("ACCOUNT_NUMBER"          ,safeGet(arr,  7 ));
        messageMap.put("REFERENCE_NUMBER"        ,safeGet(arr,  8 ));
        messageMap.put("AUTHORIZATION_CODE"      ,safeGet(arr,  9 ));
        messageMap.put("BATCH_NUMBER"            ,safeGet(arr, 10 ));
        messageMap.put("AMOUNT"                  ,safeGet(arr, 11 ));
        messageMap.put("MSG_OPTIONS"             ,safeGet(arr, 12 ));
        messageMap.put("BANK_ID"                 ,safeGet(arr, 13 ));
        messageMap.put("ACQUIRER_NAME"           ,safeGet(arr, 14 ));
        messageMap.put("NUMBER_OF_INSTALLMENTS"  ,safeGet(arr, 15 ));
        messageMap.put("NUMBER_OF_POSTDATED_INSTALLMENTS",safeGet(arr, 16 ));
        messageMap.put("CASHIER_NUMBER"          ,safeGet(arr, 17 ));
        messageMap.put("TILL_NUMBER"             ,safeGet(arr, 18 ));
        messageMap.put("INVOICE_NUMBER"          ,safeGet(arr, 19 ));
        messageMap.put("INVOICE_NUMBER_CUMULATIVE",safeGet(arr, 20 ));
        messageMap.put("EFT_TERMINAL_ID"         ,safeGet(arr, 21 ));
        messageMap.put("MERCHANT_ADDRESS"        ,safeGet(arr, 22 ));
        messageMap.put("MERCHANT_CITY"           ,safeGet(arr, 23 ));
        messageMap.put("MERCHANT_PHONE"          ,safeGet(arr, 24 ));
        messageMap.put("APPLICATION_NAME"        ,safeGet(arr, 25 ));
        messageMap.put("CARD_EXPIRY_DATE"        ,safeGet(arr, 26 ));
        messageMap.put("POS_APPLICATION_VERSION" ,safeGet(arr, 27 ));
        messageMap.put("PAYMENT_SPECS"           ,safeGet(arr, 28 ));
        messageMap.put("AID"                     ,safeGet(arr, 29 ));
        messageMap.put("TC"                      ,safeGet(arr, 30 ));
        messageMap.put("TRANSACTION_TYPE"        ,safeGet(arr, 31 ));
        messageMap.put("SIGNATURE_IMAGE_BASE64"  ,safeGet(arr, 32 ));
        messageMap.put("TLVDATA"                 ,safeGet(arr, 33 ));
        messageMap.put("CLEAR_TEXT"              ,safeGet(arr, 34 ));
        messageMap.put("UNIQUE_PAYMENT_ID"       ,safeGet(arr, 35 ));
        messageMap.put("TRANSACTION_DATETIME"    ,safeGet(arr, 36 ));
        messageMap.put("UNIQUE_ENTRY_NUMBER"     ,safeGet(arr, 37 ));
        
        return messageMap;
    }

    
    /**
     * Turns an index past the end of the array into "" instead of an
     * ArrayIndexOutOfBoundsException. Every caller here passes a constant from 0 to 37.
     */
    private static String safeGet(String[] arr, int index) {
        if (index < arr.length) return arr[index];
        else return "";
    }

    // True if the digit at the 1-based position of the options string equals the value
    private static boolean getMsgOption(String msgOptionsString, int position, int value) {
        boolean status = false;
        // A null string or one shorter than the position returns false. Subtracting 48, the code
        // of '0', turns a digit character into its number. Example: for options "0102", position 2
        // and value 1, charAt(1) is '1', and 49 minus 48 is 1, so the result is true.
        if (msgOptionsString != null)
            if (msgOptionsString.length() >= position)
                if ((msgOptionsString.charAt(position-1) - 48) == value) 
                    status = true;
        return status;
    }
    

}
