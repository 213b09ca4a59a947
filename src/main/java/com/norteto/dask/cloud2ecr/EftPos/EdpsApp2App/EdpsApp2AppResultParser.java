/*
 * Converts the other app's response into the generic PosTransactionResponse in one static call. A
 * null response, or any result other than "0", yields a result that is not approved. Otherwise the
 * method copies transaction, merchant and card fields across.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.Settings;

public class EdpsApp2AppResultParser {

    public static PosTransactionResponse Parse(EdpsApp2AppPosTransactionResponse response) {
        PosTransactionResponse result = new PosTransactionResponse();
        // Checked first so that no field of a null response is read.
        if (response == null) {
            result.IsApproved = false;
            result.Message = "Empty response from edps app.";
            return result;
        }

        // Any result other than "0" returns not approved with an empty message. A null result
        // string throws NullPointerException here.
        if (!response.result.equals("0")) {
            result.IsApproved = false;
            result.Message = "";
            return result;
        }

        if (response.result.equals("0")) {
            result.IsApproved = true;
            result.Message = "Approved";

        } else {
            result.IsApproved = false;
            result.Message = "Declined";
            return result;
        }

        double amount = 0;
        int tipAmount = 0;

        try {
            // The int amount is multiplied by 100 before formatting, so an amount of 12 becomes
            // "1200.0"; the tip gets the same scaling, so 3 becomes "300.0".
            amount = response.data.transactionData.amount * 100;
        } catch (NumberFormatException e) {
            result.IsApproved = false;
            result.Message = "Invalid amount format.";
            return result;
        }


        try {
            tipAmount = response.data.transactionData.tip;
        } catch (NumberFormatException e) {
            result.IsApproved = false;
            result.Message = "Invalid tip amount format.";
            return result;
        }

        result.Amount = String.valueOf(amount);
        result.TipAmount = String.valueOf((double) (tipAmount * 100));
        // merchantData and cardData are dereferenced without checks, so a response missing either
        // one throws NullPointerException instead of returning a result.
        result.TransactionId = response.data.transactionId;
        result.CardType = response.data.cardData.type;
        result.PaymentType = 0;
        result.TransactionData = response.data.transactionId;
        result.SessionId = String.valueOf(response.data.transactionData.sequenceNo);
        result.MerchantId = response.data.merchantData.mid;
        result.TerminalId = response.data.merchantData.tid;
        // The acquirer signature gets a "tr1;" prefix, so a null signature gives "tr1;null".
        result.AadeTransactionId = "tr1;" + response.data.transactionData.acquirerSignature;
        result.CardNumber = response.data.cardData.cardNumber;
        result.ReferenceNumber = response.data.transactionData.referenceNo;
        result.AuthCode = response.data.transactionData.authorizationCode;
        result.Rrn = response.data.transactionData.referenceNo;
        result.Aid = response.data.transactionId;
        result.NspCode = "5";
        // The provider signature is taken from Settings, not from the response.
        result.ProviderSignature = Settings.getLastProviderSignature();
        return result;
    }


}
