/*
 * Plain holder for a transaction response: result code, transaction id, terminal, integer amounts,
 * customer contact, instalments, type and error text.
 */
package com.norteto.dask.cloud2ecr.EftPos.NbgApp2App;

public class NbgApp2AppResponse {

    public int Result;
    public int TransactionId;
    public String Terminal;
    public String uid;
    public int Amount;
    public int TipAmount;
    public int CurrencyCode;
    public String CustomerPhone;
    public String CustomerEmail;
    public int Instalments;
    public int TxnType;
    public String error;

}
