/*
 * Converts a merged HioDoc into a HotelizerCharge, with dates, order number and ids in the header,
 * one product per line and one charge payment per payment. Empty lines and zero-amount payments
 * are left out. The unique id comes from HotelizerIdUtil.deriveUniqueId, applied to either the
 * document guid or a fresh random UUID.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import java.util.UUID;

public class HotelizerChargeBuilder {

    private static int deriveTempUniqueId(String series, int number, String fallbackGuid) {
        // stable per doc: series + number
        if (series == null || series.trim().isEmpty() || number == 0) {
            return HotelizerIdUtil.deriveUniqueId(fallbackGuid);
        }

        // Use hashCode to map into a non-negative int
        int h = (series.trim().toLowerCase() + "|" + number).hashCode();
        if (h == Integer.MIN_VALUE) h = 0;
        return Math.abs(h);
    }

    /**
     * @param doc fully merged HioDoc (lines+payments)
     * @param forceNewGuid true -> unique_id is derived from a new random UUID instead of doc.guid
     */
    public static HotelizerCharge buildChargeFromHioDoc(HioDoc doc, boolean forceNewGuid) {
        // A null doc or blank guid fails with IllegalArgumentException before anything is built.
        if (doc == null) throw new IllegalArgumentException("doc is null");
        if (doc.guid == null || doc.guid.trim().isEmpty()) throw new IllegalArgumentException("doc.guid is empty");

        HotelizerCharge charge = new HotelizerCharge();

        // Accommodation null => non-room sale
        charge.accommodation_id = null;

        // Dates
        String fiscalDate = safe(doc.date);
        String time = safe(doc.time);

        charge.fiscal_date = fiscalDate;
        // The date and time are joined with a space only when both are non-empty after trimming:
        // date d and time t give "d t", and a missing time leaves just the date.
        if (!fiscalDate.isEmpty() && !time.isEmpty()) {
            charge.due_date = fiscalDate + " " + time;
        } else {
            charge.due_date = fiscalDate;
        }

        // Series "A" with number 15 gives "A/15"; a null series gives "/15".
        charge.order_no = safe(doc.series) + "/" + doc.number;
        charge.guid = doc.guid;

        // With forceNewGuid each call yields a different unique_id while charge.guid still keeps
        // doc.guid; otherwise the id repeats for the same guid.
        if (forceNewGuid) {
            String newGuid = UUID.randomUUID().toString();
            charge.unique_id = HotelizerIdUtil.deriveUniqueId(newGuid);
        } else {
            charge.unique_id = HotelizerIdUtil.deriveUniqueId(charge.guid);
        }

        // Products
        if (doc.lines != null) {
            for (HioLine ln : doc.lines) {
                if (ln == null) continue;

                // Lines whose text, ids and amounts are all empty or zero are skipped; isModifier
                // and taxPercentage are not checked.
                if (isAllZeroLine(ln)) continue;

                HotelizerChargeProduct p = new HotelizerChargeProduct();
                p.name = safe(ln.description);
                p.description = null; // optional
                p.external_code = String.valueOf(ln.productId);
                p.service_id = ln.hotelizerServiceId;
                p.quantity = ln.qty;
                // gross_value takes the line's net value.
                p.gross_value = ln.net;
                p.price = ln.price;
                // A tax id of 0 adds nothing, which leaves the product's taxes list empty.
                if (ln.hotelizerTaxId > 0) p.taxes.add(ln.hotelizerTaxId);

                charge.products.add(p);
            }
        }

        // Payments
        if (doc.payments != null) {
            for (HioPayment hp : doc.payments) {
                if (hp == null) continue;
                // Zero-amount payments are dropped, while negative amounts pass through.
                if (hp.amount == 0.0) continue;

                HotelizerChargePayment p = new HotelizerChargePayment();
                p.payment_option_id = hp.hotelizerPaymentId;
                p.amount = hp.amount;

                charge.payments.add(p);
            }
        }

        return charge;
    }

    private static boolean isAllZeroLine(HioLine ln) {
        return safe(ln.description).isEmpty()
                && ln.productId == 0
                && ln.hotelizerServiceId == 0
                && ln.hotelizerTaxId == 0
                && ln.qty == 0.0
                && ln.net == 0.0
                && ln.price == 0.0;
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
