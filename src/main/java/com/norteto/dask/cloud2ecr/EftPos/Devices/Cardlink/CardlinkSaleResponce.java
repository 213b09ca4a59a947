/*
 * Parses a pipe-delimited sale response from the terminal into public string fields. The main
 * constructor reads leading fields by position through get, which returns "" past the end, and
 * finds trailing values (TID, transaction id, TC, MID, AADE id, expiry) by offset from the end or
 * by pattern scans. If anything throws, its catch block rescans for the AADE id and turns the
 * listed missing fields into "". The two overloads with an extra argument read other fixed
 * positions directly and keep the exception message instead.
 */
package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

import org.apache.commons.lang3.StringUtils;

public class CardlinkSaleResponce {
    public String SessionID;
    public String MessageType;
    public String MessageCode;
    public String ResponceCode;
    public String ResponceCodeMessage;
    public String CardType;
    public String CardNumber;
    public String Rrn;
    public String AuthorizationCode;
    public String BatchNumber;
    public String Amount;
    public String Tid;
    public String Mid;
    public String Tc;
    public String AadeTransactionID;

    public String ReferenceNumber;
    public String MessageOptions;
    public String TipAmount;
    public String TransactionID;

    public String ExpiryDate;



    /**
     * Null or pipe-less input sets only ResponceCodeMessage; every other field stays null.
     */
    public CardlinkSaleResponce(String data) {
        if (data == null || !data.contains("|")) {
            this.ResponceCodeMessage = "Invalid message format";
            return;
        }

        // String.split drops trailing empty strings, so the offsets from parts.length below count
        // back from the last non-empty field.
        String[] parts = data.split("\\|");

        try {
            // Index 0 is skipped; Rrn and ReferenceNumber receive the same value.
            this.SessionID = get(parts, 1);
            this.MessageType = get(parts, 2);
            this.MessageCode = get(parts, 3);
            this.ResponceCode = get(parts, 4);
            this.ResponceCodeMessage = get(parts, 5);
            this.CardType = get(parts, 6);
            this.CardNumber = get(parts, 7);
            this.ReferenceNumber = this.Rrn = get(parts, 8);
            this.AuthorizationCode = get(parts, 9);
            this.BatchNumber = get(parts, 10);
            this.Amount = get(parts, 11);
            this.MessageOptions = get(parts, 12);


            // The nested try keeps a bad tip from aborting the rest of the parse.
            try {
                String tipValue = get(parts, 13);
                if (tipValue != null && !tipValue.isEmpty()) {
                    // A value with a dot is kept; a 10-character value is read as cents, e.g.
                    // "0000000150" gives "1.50" (default-locale format); other lengths leave
                    // TipAmount null.
                    if (tipValue.contains(".")) {
                        this.TipAmount = tipValue;
                    } else if (tipValue.length() == 10) {
                        Double calcValue = Double.parseDouble(tipValue)/100.0;
                        this.TipAmount = String.format("%.2f", calcValue);
                    }
                }
            } catch (Exception e) {
                // A malformed tip amount is ignored
            }

            // get only guards the upper bound, so with fewer than 10 parts a negative index throws
            // and control moves to the outer catch.
            this.Tid = stripLeadingZeros(get(parts, parts.length - 1)); // TID
            this.TransactionID = get(parts, parts.length - 5);    // TRANSACTION ID
            this.Tc = get(parts, parts.length - 10);           // TC


            // MID
            try {
                // If this field is not exactly ten digits, the last 25 fields are scanned and the
                // first ten-digit one wins; any exception here only blanks Mid.
                this.Mid = get(parts, parts.length - 19);

                if (!this.Mid.matches("\\d{10}")) {
                    // fallback: scan for a field with exactly 10 digits
                    for (int i = parts.length - 25; i < parts.length; i++) {
                        String candidate = get(parts, i);
                        if (candidate.matches("\\d{10}")) {
                            this.Mid = candidate;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                this.Mid = "";
            }


            // FiskalityID
            for (int i = 0; i < parts.length; i++) {
                // Any field made of four ;-separated groups of 3, 6, 6 and 6 characters of any
                // kind.
                if (parts[i].matches(".{3};.{6};.{6};.{6}")) {  // matches pattern XXX;XXXXXX;XXXXXX;XXXXXX
                    this.AadeTransactionID = parts[i];
                    break;
                }
            }

            // With fewer than 25 parts the start index is negative and get throws, so such
            // messages always finish in the catch block.
            for (int i = parts.length - 25; i < parts.length ; i++) {
                String candidate = get(parts, i);
                if (candidate.matches("\\d{4}")) {
                    this.ExpiryDate = candidate;
                    break;
                }
            }
        }
        catch (Exception e) {
            // --- Iterate over all parts to find the fiskalityID
            for (int i = 0; i < parts.length; i++) {
                // Repeated because the exception may have been thrown before the scan in the try
                // block ran.
                if (parts[i].matches(".{3};.{6};.{6};.{6}")) {  // matches pattern XXX;XXXXXX;XXXXXX;XXXXXX
                    this.AadeTransactionID = parts[i];
                    break;
                }
            }

            // Null or empty fields become "", while values set before the failure are kept.
            if (this.CardType == null || this.CardType.isEmpty()) {
                this.CardType = "";
            }
            if (this.CardNumber == null || this.CardNumber.isEmpty()) {
                this.CardNumber = "";
            }
            if (this.Rrn == null || this.Rrn.isEmpty()) {
                this.Rrn = "";
            }
            if (this.ReferenceNumber == null || this.ReferenceNumber.isEmpty()) {
                this.ReferenceNumber = "";
            }
            if (this.AuthorizationCode == null || this.AuthorizationCode.isEmpty()) {
                this.AuthorizationCode = "";
            }
            if (this.BatchNumber == null || this.BatchNumber.isEmpty()) {
                this.BatchNumber = "";
            }
            if (this.MessageOptions == null || this.MessageOptions.isEmpty()) {
                this.MessageOptions = "";
            }
            if (this.ExpiryDate == null || this.ExpiryDate.isEmpty()) {
                this.ExpiryDate= "";
            }
            if (this.Mid == null || this.Mid.isEmpty()) {
                this.Mid = "";
            }
            if (this.Tc == null || this.Tc.isEmpty()) {
                this.Tc = "";
            }
            if (this.Tid == null || this.Tid.isEmpty()) {
                this.Tid = "";
            }
            // Falls back to the AADE id, which may itself still be null.
            if (this.TransactionID == null || this.TransactionID.isEmpty()) {
                this.TransactionID = this.AadeTransactionID;
            }
            // The terminal's message text is replaced only when no AADE id was found.
            if (this.AadeTransactionID == null || this.AadeTransactionID.isEmpty()) {
                this.ResponceCodeMessage = "Parse error: " + e.getMessage();
            }
            e.printStackTrace();
        }
    }

    /**
     * A negative index still throws ArrayIndexOutOfBoundsException.
     */
    private String get(String[] parts, int index) {
        return parts.length > index ? parts[index] : "";
    }

    private String stripLeadingZeros(String value) {
        // "00000123" gives "123", "000" gives "0", and null gives "".
        return value != null ? value.replaceFirst("^0+(?!$)", "") : "";
    }

    /**
     * The second argument only selects this overload. An index past the end throws, its message
     * replaces ResponceCodeMessage and earlier assignments remain; null data throws
     * NullPointerException.
     */
    public CardlinkSaleResponce(String data, String unused)
    {
        if (data.contains("|"))
        {
            String[] parts = data.split("\\|");
            try {
                this.ExpiryDate = "";
                this.SessionID = parts[1];
                this.MessageType = parts[2];
                this.MessageCode = parts[3];
                this.ResponceCode = parts[4];
                this.ResponceCodeMessage = parts[5];
                this.CardType = parts[6];
                this.CardNumber = parts[7];
                this.ReferenceNumber = this.Rrn = parts[8];
                this.AuthorizationCode = parts[9];
                this.BatchNumber = parts[10];
                this.Amount = parts[11];
                // StringUtils.stripStart removes every leading zero, so an all-zero TID becomes ""
                // here, whereas stripLeadingZeros keeps "0".
                this.Tid = StringUtils.stripStart(parts[17] , "0");
                this.Mid = parts[18];
                this.Tc = parts[28];
                this.AadeTransactionID = parts[34];
            } catch (Exception e){
                this.ResponceCodeMessage = e.getMessage();
                e.printStackTrace();
            }
        }
    }


    /**
     * Another fixed layout chosen by argument type: CardType, CardNumber and ResponceCodeMessage
     * all take parts[5], BatchNumber and Tc both take parts[6], and ReferenceNumber is not set.
     */
    public CardlinkSaleResponce(String data, boolean unused)
    {
        if (data.contains("|"))
        {
            String[] parts = data.split("\\|");
            try {
                this.ExpiryDate = "";
                this.SessionID = parts[1];
                this.MessageType = parts[2];
                this.MessageCode = parts[3];
                this.ResponceCode = parts[4];
                this.ResponceCodeMessage = parts[5];
                this.CardType = parts[5];
                this.CardNumber = parts[5];
                this.Rrn = parts[9];
                this.AuthorizationCode = parts[11];
                this.BatchNumber = parts[6];
                this.Amount = parts[12];

                this.Tid = StringUtils.stripStart(parts[7] , "0");
                this.Mid = parts[13];
                this.Tc = parts[6];
                this.AadeTransactionID = parts[14];
            } catch (Exception e){
                this.ResponceCodeMessage = e.getMessage();
                e.printStackTrace();
            }
        }
    }


}
