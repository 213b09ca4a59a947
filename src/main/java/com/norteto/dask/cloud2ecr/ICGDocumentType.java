/*
 * Names the document kinds that ICGSeries.GetDocumentType maps numeric series ids onto.
 */
package com.norteto.dask.cloud2ecr;

public enum ICGDocumentType {
    Receipt,
    Invoice,
    VoidReceipt,
    CancelInvoice,
    Bying,
    Treat,
    Subtotal,
    ByingOrder,
    SaleOrder,
    Transfer,
    EftTransaction,
    VoidSaleOrder,
    ServiceReceipt,
    SelfReceipt;
}
