package com.norteto.dask.cloud2ecr.EftPos;

/**
 * Result of one terminal transaction, with public fields filled directly. getTransactionData joins
 * sixteen of them with "|" in the order listed below.
 */
public class PosTransactionResponse {
    public String TransactionData;
    public long EventId;
    /**
     * GetCustomerReceipt reads this as an amount in cents whenever it parses as a number.
     */
    public String Amount;
    public String TipAmount;
    public String TC;
    public String Aid;
    public String Rrn;
    public String TransactionId;
    public String SessionId;
    
    public String TransactionDate;
    public String AuthCode;
    public String BatchNumber;
    public String ReferenceNumber;
    public String NspCode;
    public String PanEntryMode;
    public String VerificationMethod;
    public String Date;
    public String Exp;
    
    public String CardNumber;
    public String CardType;
    public int Installments;
    public String TerminalId;
    public String AadeTransactionId;
    
    public String ProviderSignature;
    public String OrderCode;
    public String ShortOrderCode;
    public boolean IsAbortRequested;

    public int TransactionTypeId;
    
    public boolean IsApproved;
    public String ResponceCodeMessage;
    public String MerchantId;
    
    public boolean IsIris;
    public boolean MerchantApproved;
    
    public String cashRegisterId;
    /**
     * Zero unless set.
     */
    public int PaymentType = 0;
            
    /// Field Order
    /// /////////////////////////////////////////////////////////////////////  
    /// AadeTransactionId      // ECR Transaction Data
    /// TransactionId          // ECR Transaction Data
    /// AuthCode               // ECR Transaction Data
    /// TransactionDate        // ECR Transaction Data
    /// TC                     // ECR Transaction Data
    /// Aid                    // ECR Transaction Data
    /// Rrn                    // ECR Transaction Data
    /// Date                   // ECR Transaction Data
    /// CardNumber             // ECR Transaction Data
    /// SessionId              // ECR Transaction Data
    /// TerminalId             // ECR Transaction Data
    /// IsApproved             // ECR Transaction Data
    /// ReferenceNumber        // ECR Transaction Data
    /// OrderCode              // ECR Transaction Data
    /// ShortOrderCode         // ECR Transaction Data
    /// Message                // ECR Transaction Data
    
    public String getTransactionData() {
        // IsApproved is Boolean type
        return AadeTransactionId
            + "|" +  TransactionId
            + "|" +  AuthCode
            + "|" +  TransactionDate
            + "|" +  TC
            + "|" +  Aid
            + "|" +  Rrn
            + "|" +  Date
            + "|" +  CardNumber
            + "|" +  SessionId 
            + "|" +  TerminalId  
            + "|" +  IsApproved   
            + "|" +  ReferenceNumber
            + "|" +  OrderCode  
            + "|" +  ShortOrderCode  
            + "|" +  Message
                ;
    }
    
    /**
     * Last field joined by getTransactionData. Values are joined by "|" as they are, so a "|"
     * inside any value shifts every later position. A null value appears as the text "null", and
     * IsApproved appears as true or false.
     */
    public String Message;
}
