/*
 * Describes one payment on a document. It covers the amount, tip and currency data, ids and flags,
 * terminal and authorization strings, a charge or discount for this payment, and a signature and
 * code. Apart from currency, every member is a public field, and all of them start at Java
 * defaults.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.math.BigDecimal;

public class DocumentPaymentMean {
    public int paymentMeanId;
    public String paymentMeanName;
    /**
     * Amount, tip, exchange rate and the charge or discount value are BigDecimal and start null.
     */
    public BigDecimal amount;
    public String currencyISOCode;
    public boolean isDepositPayment;
    public boolean isCreditPayment;
    public int lineNumber;
    public int type;
    public int EcrID;
    public String description;
    public String eftType;
    public String eftTcpIp;
    public int eftTcpPort;
    public String TransactionResponse;
    public String terminalId;
    public int TerminalNumber;
    public String authorizationCode;
    public boolean connectWithEft;
    public String transactionId;
    public BigDecimal tipAmount;
    public String authorizationId;
    public boolean isIrisPayment;
    public int HotelizerId;
    public BigDecimal currencyExchangeRate;
    /**
     * Currency is the one member kept private, reached through getCurrency and setCurrency.
     */
    private Currency currency;

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
    public String signature;
    public String nspCode;

    //Charge/Discount for this payment mean
    public BigDecimal chargeDiscountValue;
    /**
     * An int default of 0 applies when the type is never set.
     */
    public int chargeDiscountType;

    public boolean preloaded;

    public boolean isOfflineCardPayment;
}
