/*
 * Abstract base for card terminal drivers that keeps connection settings and the last
 * transaction's result fields as public strings. CreateCustomerReceipt turns those fields into a
 * receipt document. GetNspCode maps a payment type name to a code string, and subclasses supply
 * Connect and Sale.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import org.apache.commons.lang3.StringUtils;

public abstract class PosDevice {
    public String Date;
    public String Amount;
    public String CardType;
    public String CardNumber;
    public String Exp;
    public String AuthCode;
    public String TransactionID;
    public String BatchNumber;
    public String ResponceCodeMessage;
    public String Aid;
    public String Rrn;
    public String TC;
    public String Tid;
    public String Signature;
    public String TransactionData;
    public String CustomerReceipt;
    public String SessionId;
    public String MerchantId;
    public String EpayTerminalID;
    public String ePayUsername;
    public String ePayPassword;
    public String nspCode;

    public String Ip;
    public int Port;
    public boolean PrintReceipt;

    public static final int WORLDLINE_APP2APP_REQUEST_CODE = 110;
    public static final int EPAY_APP2APP_REQUEST_CODE = 210;
    public static final int NGB_APP2APP_REQUEST_CODE = 310;
    public static final int EDPS_APP2APP_REQUEST_CODE = 410;

    /**
     * Only stores the four arguments; no connection is opened here.
     */
    public PosDevice(String ip, int port, String signature, boolean printReceipt) throws Exception {
        Ip = ip;
        Port = port;
        PrintReceipt = printReceipt;
        Signature = signature;
    }


    /**
     * Builds an XML receipt 42 columns wide with one ReceiptLine per row, from TransactionID,
     * MerchantId, Tid, BatchNumber, Aid, CardType, CardNumber, Exp and Amount, so those fields
     * must be set first. Values are concatenated as they are, so an unset field prints as the text
     * null. The result replaces any earlier CustomerReceipt.
     */
    public void CreateCustomerReceipt() {
        String merchantId = MerchantId != null && !MerchantId.isEmpty() ? MerchantId : null;
        CustomerReceipt = "<Receipt numCols=\"42\"><ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">NORMAL</Format></Formats><Text>" + StringUtils.center("*** ΑΠΟΔΕΙΚΤΙΚΟ ΣΥΝΑΛΛΑΓΗΣ ***", 42) + "</Text></ReceiptLine>";
        // StringUtils.center pads to 42 characters. For example, the 16-character label plus a
        // 12-character ID makes 28 characters, so 7 spaces go on each side; text longer than 42 is
        // returned unchanged.
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">NORMAL</Format></Formats><Text>" + StringUtils.center("ΑΡ. ΣΥΝΑΛΛΑΓΗΣ: " + TransactionID, 42) + "</Text></ReceiptLine>";
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">NORMAL</Format></Formats><Text>MERCHANT: " + MerchantId + " TERMINAL ID: " + Tid + "</Text></ReceiptLine>";
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">NORMAL</Format></Formats><Text>BATCH: " + BatchNumber + " AID: " + Aid + "</Text></ReceiptLine>";
        // The card type and card number lines use the BOLD format instead of NORMAL.
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">BOLD</Format></Formats><Text>" + CardType + "</Text></ReceiptLine>";
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">BOLD</Format></Formats><Text>" + CardNumber + " Exp: " + Exp + "</Text></ReceiptLine>";
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">BOLD</Format></Formats><Text>ΑΞΙΑ ΧΡΕΩΣΗΣ: " + Amount + "</Text></ReceiptLine>";
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">NORMAL</Format></Formats><Text>------------------------------------------</Text></ReceiptLine>";
        CustomerReceipt = CustomerReceipt + "<ReceiptLine type=\"TEXT\"><Formats><Format from=\"0\" to=\"42\">NORMAL</Format></Formats><Text>" + StringUtils.center("*** ΑΠΟΔΕΙΚΤΙΚΟ ΣΥΝΑΛΛΑΓΗΣ ***", 42) + "</Text></ReceiptLine>";
        CustomerReceipt += "</Receipt>";
    }

    /**
     * Matching is exact and case-sensitive, so CARDLINK and Cardlink are separate keys that map to
     * the same code. Many names share a code: NbgWebEcr and NexiWebEcr both give 2, while NEXI
     * gives 4. An unknown name returns null, and a null argument throws NullPointerException
     * because a switch on a String dereferences it.
     */
    public static String GetNspCode (String paymentType)
    {
        switch (paymentType)
        {
            case "Worldline": return "99";
            case "EURONET": return "2";
            case "CARDLINK": return "1";
            case "NbgWebEcr": return "2";
            case "NbgApp2App": return "3";
            case "CosmoteWebEcr": return "2";
	    case "EpayApp2App": return "8";
            case "EDPS": return "5";
            case "WebEcr": return "2";
            case "PbtWebEcr": return "213";
            case "AtticaWebEcr": return "210";
            case "JccWebEcr": return "212";
            case "MyPosWebEcr": return "214";
            case "INSS": return "3";
            case "MELLON": return "2";    
            case "VIVA": return "6";
	        case "EdpsWebEcr": return "5";
	        case "EdpsApp2App": return "5";
            case "VivaMiddleWare": return "6";
            case "VivaIsvMiddleWare": return "6";
            case "VivaApp2App": return "6";
            case "EpayWebEcr": return "2";
            case "NEXI": return "4";
            case "NexiWebEcr": return "2";
            case "NexiAndroidWebEcr": return "1";
            case "WorldlineWebEcr": return "2";
            case "MellonWebEcr": return "2";
            case "PancretaWebEcr": return "2";
            case "Cardlink" : return "1";
            case "VivaLocal" : return "6";
            case "ProCreditWebEcr": return "2";
            case "ToraWebEcr": return "99";
            case "SumUp" : return "2";
            case "Other (HEX)": return "98";
            case "Other (Base64)": return "99";
        
            default:
                return null;
        }
    }

    public static PosDevice Create(String deviceType, String deviceIp, int devicePort, String signature, boolean printReceipt) throws Exception {

        return null;
    }

    public abstract boolean Connect() throws Exception;

    /**
     * Extra arguments pass through untyped, and their meaning is left to the implementation.
     */
    public abstract boolean Sale(String transactionID, Object... args) throws Exception;
}
