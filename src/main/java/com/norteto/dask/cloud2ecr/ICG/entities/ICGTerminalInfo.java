/*
 * Holds three strings describing one terminal entry, used in
 * ICGEftTransactionRequest.FormasPagoGrecia.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

public class ICGTerminalInfo{
        public String TerminalId;
        public String CodFormaPago;
        public String NspCode;
}
