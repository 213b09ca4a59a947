/*
 * Lists the transaction kinds that EcrTransaction assigns to document headers and to its own
 * ecrTransactionType field.
 */
package com.norteto.dask.cloud2ecr;

public enum EcrTransactionType{
	SaleReceipt,
	SaleServiceReceipt,
	VoidReceipt,
    SaleInvoice,
	VoidInvoice,
	SaleOrderTicket,
	VoidOrderTicket,
	EftTransaction,
    CancelInvoice,
    SubTotal,
    TransferWholeTable,
    ParsialTransferTable,
    BachClose,
    ICGEftTransaction,
    SelfReceipt,
  }
