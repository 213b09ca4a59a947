/*
 * Request payload holding document totals as doubles, tip and amount as strings, document and
 * issuer strings, and a list of terminal entries.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.util.List;

public class ICGEftTransactionRequest{
        public double totalValue;
        public double netValue;
        public double vatAmount;
        /**
         * Tip and amount are strings while the totals above are doubles, so a caller must format
         * these two itself.
         */
        public String tipAmount;
        public String amount;
        public String number;
        public String serie;
        public String CompanyBranch;
        public String InvoiceType;
        public String issuerVatNumber;
        public String urlParocho;
        public String apiKeyParocho;
        public String userParocho;
        public String passwordParocho;
        public String externalSystemId;
        /**
         * The list starts null and must be assigned before anyone iterates over it.
         */
        public List<ICGTerminalInfo> FormasPagoGrecia;
}
