package com.norteto.dask.cloud2ecr.EftPos.Edps;

/**
 * Gson writes these public fields by name into the JSON request, so renaming a field changes the
 * message sent.
 */
public class EDPSSAleRequest {
    
    public int amount;
    public String msgType;
    public String ecrRefNo;
    public String installments;
    public String txnType;
    public int tipAmount;
    public String postdating;
    public String instPart;
    public String cashier;
    public String lpr = "F"; //  το EFT να εκτυπώσει απόδειξη στον έμπορο στο πέρας της συναλλαγής
    public String providerId;
    public String input;
    public String signature;
    public String authId;
    public String token;
    public String receipt;
}
