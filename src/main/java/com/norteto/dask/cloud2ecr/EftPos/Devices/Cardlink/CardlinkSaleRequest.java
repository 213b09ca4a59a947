/*
 * Builds a pipe-delimited card sale message for a payment terminal. A constructor normalises the
 * amounts, makes a random decimal transaction id and takes the date from the provider's signature
 * timestamp. toString then picks one of three layouts by reference number, tip and mark, computes
 * the four-digit length prefix and joins the fields. The ProviderData reference is stored as
 * passed, so its fields are read when toString runs, and each call to toString also rewrites
 * Length and may set MessageOptions.
 */
package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.UUID;

public class CardlinkSaleRequest {

    public int Length;
    public String MessageType = "200";
    /**
     * toString replaces this with "0010" whenever a tip other than "" or "00.00" is sent without a
     * reference number.
     */
    public String MessageOptions = "0000";
    public String SessionID;
    public String MessageCode;
    public String UniqueTxnID;
    public String Amount;
    public String TipAmount;
    public String PayableAmount;
    public String NetValue;
    public String VatValue;
    public String TotalValue;
    public String TerminalID;
    public String uniqueIntegratorId = "";
    public String referenceNumber;
    /**
     * Taken from ProviderData.SignatureTimestamp in both constructors and written verbatim.
     */
    private String date;
    public CardlinkProviderData ProviderData;


    /**
     * Sets referenceNumber to "" so toString uses a layout without a reference; ProviderData and
     * the three value strings must be non-null because they are dereferenced here.
     */
    public CardlinkSaleRequest(String SessionID , String Amount , CardlinkProviderData ProviderData , String NetValue ,String VatValue ,String TotalValue ,String TerminalID,String MessageCode,String TipAmount)
    {
        this.referenceNumber = "";
        this.SessionID = SessionID;
        this.MessageCode = MessageCode;
        this.TerminalID = TerminalID;
        this.TipAmount = TipAmount;
        UUID uuid = UUID.randomUUID();

        // The UUID's 32 hex digits are read as one base-16 number and printed in decimal; %032d
        // only sets a minimum width, so the id is 32 to 39 digits and the length prefix counts its
        // actual length.
        this.UniqueTxnID = String.format("%032d", new BigInteger( uuid.toString().replace("-", ""), 16));
        this.Amount = Amount;
        // Separators are removed and then leading zeros, e.g. "12.50" becomes "1250" and "0.50"
        // becomes "050" then "50"; Amount is kept exactly as passed.
        this.NetValue = TrimLeadingZeros(NetValue.replace(",","").replace(".",""));
        this.VatValue = TrimLeadingZeros(VatValue.replace(",","").replace(".",""));
        this.TotalValue = TrimLeadingZeros(TotalValue.replace(",","").replace(".",""));
        this.ProviderData = ProviderData;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        this.date = this.ProviderData.SignatureTimestamp;
    }

    /**
     * A non-empty referenceNumber sends toString into the reference layout and "" behaves like the
     * first constructor; null reaches referenceNumber.length() in toString and throws
     * NullPointerException.
     */
    public CardlinkSaleRequest(String SessionID , String Amount , CardlinkProviderData ProviderData , String NetValue ,String VatValue ,String TotalValue ,String TerminalID , String referenceNumber, String MessageCode, String TipAmount)
    {
        this.SessionID = SessionID;
        this.MessageCode = MessageCode;
        this.TerminalID = TerminalID;
        this.referenceNumber = referenceNumber;
        this.TipAmount = TipAmount;
        UUID uuid = UUID.randomUUID();

        this.UniqueTxnID = String.format("%032d", new BigInteger( uuid.toString().replace("-", ""), 16));
        this.Amount = Amount;
        this.NetValue = TrimLeadingZeros(NetValue.replace(",","").replace(".",""));
        this.VatValue = TrimLeadingZeros(VatValue.replace(",","").replace(".",""));
        this.TotalValue = TrimLeadingZeros(TotalValue.replace(",","").replace(".",""));
        this.ProviderData = ProviderData;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        this.date = this.ProviderData.SignatureTimestamp;
    }

    private int GetUniqueID() {
        Random r = new Random(1000000);
        return r.nextInt();
    }

    private String TrimLeadingZeros(String input)
    {
        // The lookahead keeps the last zero, so "000" gives "0" rather than "", and "0120" gives
        // "120".
        return input.replaceFirst("^0+(?!$)", "");
    }

    // Builds the pipe-delimited sale message, prefixed with its 4-digit length
    @Override
    public String toString()
    {
        // Layouts: no reference and no tip, no reference with a tip (with or without a mark), and
        // the reference layout, which writes neither tip nor options.
        if ("".equals(this.referenceNumber))
        {
            // Only an exact "" or "00.00" counts as no tip, so "0.00" is sent as a tip.
            if("".equals(this.TipAmount) || "00.00".equals(this.TipAmount))
            {
                // Length sums every variable field's length plus a fixed constant per branch;
                // adding a field or literal to the format below requires changing this sum as
                // well.
                this.Length = this.SessionID.length() + this.MessageType.length()+ this.MessageCode.length()+ this.UniqueTxnID.length()+
                        this.Amount.length()+ this.MessageOptions.length() + this.ProviderData.Uid.length() + this.date.length() +
                        String.valueOf(this.ProviderData.PayableAmount).length() + this.NetValue.length() + this.VatValue.length() +
                        this.TotalValue.length() + this.ProviderData.ProviderId.length() + this.ProviderData.Signature.length() + this.TerminalID.length() + 34;
            }
            else
            {
                // With a mark, the mark's length is counted instead of the tip's, matching the
                // layout below, which writes the mark and leaves the tip out.
                if (this.ProviderData.Mark == null || this.ProviderData.Mark.isEmpty())
                {
                    this.MessageOptions = "0010";
                    this.Length = this.SessionID.length() + this.MessageType.length()+ this.MessageCode.length()+ this.UniqueTxnID.length()+
                            this.Amount.length()+ this.MessageOptions.length() + this.TipAmount.length() + this.ProviderData.Uid.length() + this.date.length() +
                            String.valueOf(this.ProviderData.PayableAmount).length() + this.NetValue.length() + this.VatValue.length() +
                            this.TotalValue.length() + this.ProviderData.ProviderId.length() + this.ProviderData.Signature.length() + this.TerminalID.length() + 45;
                }
                else
                {
                    this.MessageOptions = "0010";
                    this.Length = this.SessionID.length() + this.MessageType.length()+ this.MessageCode.length()+ this.UniqueTxnID.length()+
                            this.Amount.length()+ this.MessageOptions.length() + this.ProviderData.Mark.length() + this.ProviderData.Uid.length() + this.date.length() +
                            String.valueOf(this.ProviderData.PayableAmount).length() + this.NetValue.length() + this.VatValue.length() +
                            this.TotalValue.length() + this.ProviderData.ProviderId.length() + this.ProviderData.Signature.length() + this.TerminalID.length() + 45;
                }
            }

            // %04d pads the length to four digits, e.g. 187 becomes "0187"; a length above 9999
            // would print five digits.
            return String.format("%04d",this.Length) +
                    "|" + this.SessionID +
                    "|" + this.MessageType +
                    "|" + this.MessageCode +
                    "|" + this.UniqueTxnID +
                    "|" + this.Amount +
                    "|" + this.MessageOptions +
                    (("".equals(this.TipAmount) || "00.00".equals(this.TipAmount) ) ? ("|||||||||" + this.ProviderData.Uid + "||" +  this.date)
                            : ((this.ProviderData.Mark == null  || this.ProviderData.Mark.isEmpty())
                                    ? ("|" + this.TipAmount + "|||||TL0005BA011|||" + this.ProviderData.Uid + "||" +  this.date)
                                    : ("||||||TL0005BA011|||" + this.ProviderData.Uid + "|"+ this.ProviderData.Mark + "|" + this.date))) +
                    "|" + this.ProviderData.PayableAmount +
                    "|" + this.NetValue +
                    "|" + this.VatValue +
                    "|" + this.TotalValue +
                    "|" + this.TerminalID +
                    "|||" + this.ProviderData.ProviderId + "|||" + this.ProviderData.Signature + "|" ;
        }
        else
        {
            // MessageOptions is not counted here because referenceNumber takes its place in the
            // output.
            this.Length = this.SessionID.length() + this.MessageType.length()+ this.MessageCode.length()+ this.UniqueTxnID.length()+
                    this.Amount.length() + this.ProviderData.Uid.length() + this.date.length() +
                    String.valueOf(this.ProviderData.PayableAmount).length() + this.NetValue.length() + this.VatValue.length() +
                    this.TotalValue.length() + this.ProviderData.ProviderId.length() + this.ProviderData.Signature.length() + this.TerminalID.length() + this.referenceNumber.length() + 34;

            return String.format("%04d",this.Length) +
                    "|" + this.SessionID +
                    "|" + this.MessageType +
                    "|" + this.MessageCode +
                    "|" + this.UniqueTxnID +
                    "|" + this.Amount +
                    "|" + this.referenceNumber +
                    "|||||||||" + this.ProviderData.Uid + "||" +  this.date +
                    "|" + this.ProviderData.PayableAmount +
                    "|" + this.NetValue +
                    "|" + this.VatValue +
                    "|" + this.TotalValue +
                    "|" + this.TerminalID +
                    "|||" + this.ProviderData.ProviderId + "|||" + this.ProviderData.Signature + "|" ;
        }
    }
}
