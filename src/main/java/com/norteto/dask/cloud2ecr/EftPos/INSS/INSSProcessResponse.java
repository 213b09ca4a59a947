/*
 * Reply from process and poll, deserialized by field name, so the mixed capitalization must match
 * the server's JSON keys exactly. mapToPosResponse copies most card fields and uses transactionId
 * for both AadeTransactionId and TransactionId.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

public class INSSProcessResponse {
    public int TransType;
    public String MerchantName;
    public String SequenceNumber;
    public String InvoiceNumber;
    public boolean TransStatus;
    public String ResponseCode;         // "000" = approved
    public String MerchantId;
    public String TerminalId;
    public String DateAndTime;
    public String ApprovalCode;
    public String Amount;
    public String TipAmount;
    public String CardNo;
    public String CardScheme;
    public String Msg;
    public String SessionID;
    public String ErrorMsg;

    public String transactionId;
    public String MsgId;
    public String endToEndID;
    public String authorisationRequestID;
    public String transactionStatus;
    public String debtorName;
    public String debtorIBAN;
}
