/*
 * Maps a numeric series id to an ICGDocumentType through a single switch, falling back to Receipt
 * for any id not listed.
 */
package com.norteto.dask.cloud2ecr;

public class ICGSeries {
    /**
     * Ids 1 and 7 both give Receipt, 3 and 52 both give VoidReceipt, and unlisted ids such as 0 or
     * 11 also give Receipt, so that result does not tell a listed id from an unknown one; Treat,
     * Subtotal and SaleOrder are never returned.
     */
    public static ICGDocumentType GetDocumentType(int seriesId) {
        switch (seriesId) {
            case 1:
                return ICGDocumentType.Receipt;
            case 2:
                return ICGDocumentType.Invoice;
            case 3:
                return ICGDocumentType.VoidReceipt;
            case 4:
                return ICGDocumentType.CancelInvoice;
            case 5:
                return ICGDocumentType.Bying;
            case 6:
                return ICGDocumentType.ByingOrder;
            case 7:
                return ICGDocumentType.Receipt;
            case 8:
                return ICGDocumentType.Transfer;
            case 9:
                return ICGDocumentType.VoidSaleOrder;
            case 10:
                return ICGDocumentType.EftTransaction;
            case 49:
                return ICGDocumentType.ServiceReceipt;
            case 50:
                return ICGDocumentType.SelfReceipt;
            case 52:
                return ICGDocumentType.VoidReceipt;
            default:
                return ICGDocumentType.Receipt;
        }
    }
}
