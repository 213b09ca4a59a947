/*
 * Turns a two-character terminal response code into a readable English description with a single
 * string switch. Codes match exactly and case-sensitively. Any code not listed yields an empty
 * string, so a caller can test for "" to spot an unknown code.
 */
package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

public class CardlinkMessage {


    /**
     * A null ErrorCode throws NullPointerException, because a switch on a String calls hashCode on
     * it. The code is not trimmed or upper-cased first, so " 00" or "dc" fall through to the
     * default branch.
     */
    public static String GetMessage(String ErrorCode){
        String res;
        switch (ErrorCode){

            // Besides "00", the texts for XC and for Y1 to Y3 also describe approved outcomes.
            // Code that decides approval from this code alone has to choose which of these count.
            case "00":
                res = "Approved";
                break;

            case "51":
                res = "Declined By Host";
                break;

            case "DC":
                res = "Declined by Card (EMV)";
                break;

            case "EA":
                res = "Unknown authorization code";
                break;

            case "UN":
                res = "Error – Wrong Transaction";
                break;

            case "WC":
                res = "Wrong Card (Invalid card used for Void)";
                break;

            case "VT":
                res = "Transaction already voided (Void)";
                break;

            case "TO":
                res = "Time Out (Communication Error)";
                break;

            case "LC":
                res = "Lost Carrier (Communication Error)";
                break;

            case "CE":
                res = "Communication Error (Other)";
                break;

            case "CL":
                res = "Connection Lost. Sends when DLL received at least one hold on from POS but after timeout no other message has been received from POS";
                break;

            case "IS":
                res = "Invalid Sequence Number";
                break;

            case "UC":
                res = "User Cancelled";
                break;

            case "RC":
                res = "Error occurred during chip card reading or card was removed before whole chip checking performed.";
                break;

            case "IB":
                res = "Invalid Batch Number";
                break;

            case "EC":
                res = "Expired Card";
                break;

            case "UD":
                res = "Unsupported Card";
                break;

            case "XC":
                res = "Transaction is approved however EMV Fail appears on 2nd GenAC, auto-reversal is generated (EMV)";
                break;

            case "ID":
                res = "Invalid Transaction Data (Void)";
                break;

            case "JF":
                res = "Journal Full – batch is need to be settled";
                break;

            case "NT":
                res = "No Transaction found in journal to provide transaction details code";
                break;

            case "ND":
                res = "Not Delivered";
                break;

            case "IM":
                res = "Invalid MAC received from host";
                break;

            case "NA":
                res = "Host Not Available";
                break;

            // Y1 to Y3 are the offline or referral approvals and Z1 to Z3 the matching declines,
            // all tied to chip card interaction.
            case "Y1":
                res = "Offline approved. Special response code for the interaction with the chip card";
                break;

            case "Y2":
                res = "Approval (after card-initiated referral). Special response code for the interaction with the chip card";
                break;

            case "Y3":
                res = "Unable to go online, offline approved. Special response code for the interaction with the chip card";
                break;

            case "Z1":
                res = "Offline declined. Special response code for the interaction with the chip card";
                break;

            case "Z2":
                res = "Decline (after card-initiated referral). Special response code for the interaction with the chip card";
                break;

            case "Z3":
                res = "Unable to go online, offline declined. Special response code for the interaction with the chip card";
                break;

            // An empty string, not null, marks an unknown code, so the result can be concatenated
            // or displayed without a null check.
            default:
                res = "";
                break;

        }

        return res;
    }

}
