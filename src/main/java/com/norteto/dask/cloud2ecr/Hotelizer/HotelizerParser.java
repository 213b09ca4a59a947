package com.norteto.dask.cloud2ecr.Hotelizer;

import android.text.format.DateFormat;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;

/**
 * Converts an ICG Document into a HotelizerCharge and fills in default service, tax and payment
 * ids.
 */
public class HotelizerParser {

    // Service / tax / payment defaults for other series
    private static final int DEFAULT_SERVICE_13 = 78468;
    private static final int DEFAULT_SERVICE_24 = 78469;
    private static final int DEFAULT_TAX_13     = 15223;
    private static final int DEFAULT_TAX_24     = 53003;
    private static final int DEFAULT_PAYMENT_ID = 35306;

    // Special values for T000100 series
    private static final int T000100_SERVICE_13 = 103537;
    private static final int T000100_SERVICE_24 = 103538;
    private static final int T000100_TAX_13     = 15223; // same as default 13%
    private static final int T000100_TAX_24     = 53003; // same as default 24%

    public static HotelizerCharge parseCharge(Document doc) {

        HotelizerCharge charge = new HotelizerCharge();
        charge.accommodation_id = null;

        // The date and time are formatted separately, then joined as "yyyy-MM-dd HH:mm:ss" for
        // due_date.
        CharSequence date = DateFormat.format("yyyy-MM-dd", doc.getHeader().date);
        CharSequence time = DateFormat.format("HH:mm:ss", doc.getHeader().time);

        charge.due_date     = date + " " + time;
        charge.fiscal_date  = date.toString();
        charge.order_no     = doc.getHeader().serie + "/" + doc.getHeader().number;
        charge.guid         = String.valueOf(doc.getHeader().documentId);

        // Deterministic int derived from GUID
        charge.unique_id    = HotelizerIdUtil.deriveUniqueId(charge.guid);

        // Active series from ICG
        String activeSeries = doc.getHeader().serie;

        // Products
        for (DocumentLine line : doc.getLines()) {
            HotelizerChargeProduct p = new HotelizerChargeProduct();

            p.name          = line.name;
            p.external_code = String.valueOf(line.productId);
            p.quantity      = line.units;
            p.gross_value   = line.netAmount.doubleValue();
            p.price         = line.price.doubleValue();

            // ---- Determine primary tax percentage for this line (first tax is enough) ----
            double linePercentage = 0.0;
            // Only the first tax sets the percentage. A line with no taxes keeps 0.0, so its
            // service id passes through unchanged.
            if (line.getTaxes() != null && !line.getTaxes().isEmpty()) {
                linePercentage = line.getTaxes().get(0).percentage;
            }

            // ---- Resolve service_id based on series and percentage ----
            p.service_id = resolveServiceId(
                    activeSeries,
                    linePercentage,
                    line.HotelizerServiceId  // may be 0
            );

            // ---- Taxes ----
            if (line.getTaxes() != null) {
                // Each tax is resolved on its own, so a line carrying both 13 and 24 percent taxes
                // gets two tax ids.
                for (DocumentLineTax t : line.getTaxes()) {
                    int taxId = resolveTaxId(activeSeries, t.percentage, t.HotelizerId);
                    p.taxes.add(taxId);
                }
            }

            charge.products.add(p);
        }

        // Payments
        for (DocumentPaymentMean pm : doc.getPaymentMeans()) {
            // Zero-amount payments are dropped. Negative amounts are kept.
            if (pm.amount.doubleValue() == 0d) continue;

            HotelizerChargePayment payment = new HotelizerChargePayment();
            payment.payment_option_id = pm.HotelizerId;
            // An id of 0 means none was given, so the default payment option is used.
            if (payment.payment_option_id == 0) {
                payment.payment_option_id = DEFAULT_PAYMENT_ID;
            }
            payment.amount = pm.amount.doubleValue();

            charge.payments.add(payment);
        }

        return charge;
    }

    /**
     * Resolve service_id with special handling for T000100 series.
     */
    private static int resolveServiceId(String series, double percentage, int argServiceId) {
        // Series-specific overrides
        if ("T000100".equals(series)) {
            // Percentages are compared exactly, so 13.0 and 24.0 must arrive unrounded. In this
            // series they override even a nonzero provided id.
            if (percentage == 24.0d) {
                return T000100_SERVICE_24;
            }
            if (percentage == 13.0d) {
                return T000100_SERVICE_13;
            }
            // Fallback: if something else, just use what ICG provided
            return argServiceId;
        }

        // Default behaviour for all other series
        if (percentage == 24.0d) {
            // Outside T000100, a nonzero provided id wins. The default applies only when the id is
            // 0.
            return argServiceId != 0 ? argServiceId : DEFAULT_SERVICE_24;
        } else if (percentage == 13.0d) {
            return argServiceId != 0 ? argServiceId : DEFAULT_SERVICE_13;
        }

        // For any other percentage, keep provided/zero
        return argServiceId;
    }

    /**
     * Resolve tax_id with special handling for T000100 series.
     */
    private static int resolveTaxId(String series, double percentage, int argTaxId) {
        // Series-specific overrides
        if ("T000100".equals(series)) {
            // The T000100 tax ids equal the defaults, so the only difference here is that the
            // provided id is ignored for 13 and 24 percent.
            if (percentage == 24.0d) {
                return T000100_TAX_24;
            }
            if (percentage == 13.0d) {
                return T000100_TAX_13;
            }
            return argTaxId;
        }

        // Default behaviour for other series
        if (percentage == 24.0d) {
            return argTaxId != 0 ? argTaxId : DEFAULT_TAX_24;
        } else if (percentage == 13.0d) {
            return argTaxId != 0 ? argTaxId : DEFAULT_TAX_13;
        }

        // For any other percentage, keep provided/zero
        return argTaxId;
    }
}
