/*
 * Adapts the payment API to the IPosDevice interface. Sale and Refund build an
 * INSSTransactionRequest from the POS request and settings, send it through INSSApiClient.process,
 * and map the reply back to a PosTransactionResponse. getTerminals turns the terminal list into
 * WebEcrTerminal entries, while the preload queries return null. Each transaction gets a fresh
 * session id, and the demo flag and print setting come from the shared EftPosDeviceSettings. Login
 * and HTTP failures surface as IOException from the client.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class INSSPosDevice implements IPosDevice {

    private INSSApiClient api;
    private EftPosDeviceSettings eftPosDeviceSettings;

    public INSSPosDevice(EftPosDeviceSettings eftPosDeviceSettings) {
        this.eftPosDeviceSettings = eftPosDeviceSettings;

        api = new INSSApiClient(eftPosDeviceSettings);
    }

    // ---- Sale ----
    @Override
    public PosTransactionResponse Sale(PosTransactionRequest posrequest) throws Exception {
        // Sale always passes fullTip false, so any positive tip is sent with the purchase.
        INSSTransactionRequest incotexRequest = buildPurchaseRequest(posrequest, false);
        // Process via the INSS API
        INSSProcessResponse r = api.process(incotexRequest);
        // Map response → POS response
        return mapToPosResponse(r);
    }

    // ---- Refund ----
    @Override
    public PosTransactionResponse Refund(PosTransactionRequest posrequest) throws Exception {
        INSSTransactionRequest incotexRequest = buildRefundRequest(posrequest);
        INSSProcessResponse r = api.process(incotexRequest);
        // Map response → POS response
        return mapToPosResponse(r);
    }

    // ---- Get preloaded ----
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String s) throws Exception {
        return null;
    }

    // ---- Get terminals ----
    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        // A null reply or null terminal list yields an empty list; each terminal's tid fills both
        // Id and TerminalID.
        INSSGetAllTerminalsResponse all = api.get("/api/getAllTerminals", INSSGetAllTerminalsResponse.class);
        if (all == null || all.terminals == null) return Collections.emptyList();

        List<WebEcrTerminal> out = new ArrayList<>();
        for (INSSTerminal it : all.terminals) {
            WebEcrTerminal pt = new WebEcrTerminal();
            pt.Id = it.tid;
            pt.TerminalID = it.tid;
            out.add(pt);
        }
        return out;
    }

    /**
     * TransType starts at 2 and becomes 3 only when the tip parses to a positive integer and
     * fullTip is false. For example, TipAmount "150" sends TipAmount "150" with type 3. "0", "" or
     * "abc" keeps type 2 and leaves TipAmount null, which the client's Gson then omits from the
     * JSON.
     */
    private INSSTransactionRequest buildPurchaseRequest(PosTransactionRequest posrequest, boolean fullTip) {
        INSSTransactionRequest r = new INSSTransactionRequest();

        r.TransType = 2;
        r.type = "sync";
        r.status = eftPosDeviceSettings.IsDemo ? "demo" : "live";

        r.TID = posrequest.TerminalId;
        r.SessionID = uuidSession();
        r.Amount = posrequest.Amount;
        r.isNeedPrint = eftPosDeviceSettings.PrintReceipt;

        r.SignatureInput = posrequest.ProviderClearText;
        r.Signature = posrequest.ProviderSignature;

        r.ProviderID = "19";
        if(ParseTipAmountToInt(posrequest.TipAmount) > 0 && !fullTip)
        {
            r.TipAmount = posrequest.TipAmount;
            r.TransType = 3;
        }
        return r;
    }

    /**
     * Refunds use TransType 5 and carry no amount or tip. They point at the original transaction
     * through OrigSequenceNumber, which is the TransactionData that mapToPosResponse filled from
     * SequenceNumber.
     */
    private INSSTransactionRequest buildRefundRequest(PosTransactionRequest posrequest) {
        INSSTransactionRequest r = new INSSTransactionRequest();

        r.TransType = 5;
        r.type = "sync";
        r.OrigSequenceNumber = posrequest.TransactionData;
        r.status = eftPosDeviceSettings.IsDemo ? "demo" : "live";

        r.TID = posrequest.TerminalId;
        r.SessionID = uuidSession();
        r.isNeedPrint = eftPosDeviceSettings.PrintReceipt;

        r.SignatureInput = posrequest.ProviderClearText;
        r.Signature = posrequest.ProviderSignature;

        r.ProviderID = "19";
        return r;
    }

    /**
     * Returns 0 for null, empty or non-integer text, so callers treat all of these as no tip;
     * values beyond int range also fail to parse and count as 0.
     */
    private int ParseTipAmountToInt(String tipAmount) {
        int retVal = 0;
        if(tipAmount != null && !tipAmount.isEmpty()) {
            try {
                retVal = Integer.parseInt(tipAmount);
            }catch (Exception ex)
            {
                // Unparsable tip counts as no tip
            }
        }

        return retVal;
    }

    /**
     * Expects a non-null reply. Approval needs both TransStatus true and ResponseCode exactly
     * "000", so a reply with TransStatus true and code "05" is declined. The message prefers Msg
     * and falls back to ErrorMsg when Msg is null or empty.
     */
    private PosTransactionResponse mapToPosResponse(INSSProcessResponse r) {
        PosTransactionResponse pr = new PosTransactionResponse();
        pr.IsApproved = r.TransStatus && "000".equals(r.ResponseCode);
        pr.ShortOrderCode = r.ResponseCode;
        pr.ResponceCodeMessage = (r.Msg != null && !r.Msg.isEmpty()) ? r.Msg : r.ErrorMsg;

        pr.AuthCode = r.ApprovalCode;
        pr.ReferenceNumber = r.SequenceNumber;
        pr.CardType = r.CardScheme;
        pr.CardNumber = r.CardNo;
        pr.TerminalId = r.TerminalId;
        pr.MerchantId = r.MerchantId;
        pr.Amount = r.Amount;
        pr.TipAmount = r.TipAmount;
        pr.SessionId = r.SessionID;
        pr.AadeTransactionId = r.transactionId;
        pr.TransactionData = r.SequenceNumber;  // for refund use
        pr.TransactionId = r.transactionId;

        // Useful diagnostics
        pr.Message = r.Msg;
        pr.IsIris = r.TransType == 17;
        return pr;

    }

    // ---- utils ----
    private String uuidSession() {
        // UUID text is 36 characters with four dashes; removing them leaves a 32-character hex
        // session id.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
