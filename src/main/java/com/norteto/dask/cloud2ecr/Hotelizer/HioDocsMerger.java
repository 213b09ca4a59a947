/*
 * Turns two JSON tables, sale lines and payments, into HioDoc objects grouped by document guid.
 * Lines are read first, in the order each guid first appears, and each line gets service and tax
 * ids chosen from its series and tax rate. Payment rows are then summed per guid and payment code
 * and attached only to guids that have lines. A last pass adds warning texts for missing payments
 * and unmapped ids.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HioDocsMerger {

    /**
     * Both arguments must be JSON objects holding a "rows" array of arrays; a missing "rows" key
     * or malformed text throws JSONException. Column 0 is never read in either table.
     */
    public static ArrayList<HioDoc> mergeLinesAndPayments(String linesJson, String paymentsJson) throws JSONException {
        JSONObject rootLines = new JSONObject(linesJson);
        JSONObject rootPay = new JSONObject(paymentsJson);

        // key = GUID, value = HioDoc
        LinkedHashMap<String, HioDoc> docsByGuid = new LinkedHashMap<>();

        // ---- 1) Parse lines ----
        JSONArray rowsLines = rootLines.getJSONArray("rows");
        // Line columns: 1 series, 2 number, 3 date, 4 time, 5 guid, 6 description, 7 product id, 8
        // qty, 9 net, 10 price, 11 modifier flag, 12 tax percentage; missing cells become empty
        // strings, zero or false.
        for (int i = 0; i < rowsLines.length(); i++) {
            JSONArray r = rowsLines.getJSONArray(i);

            String series = r.optString(1, "");
            int number = r.optInt(2, 0);
            String date = r.optString(3, "");
            String time = r.optString(4, "");
            String guid = r.optString(5, "");

            // Rows without a guid all share the empty-string key and merge into one document;
            // later rows of a known guid keep the first row's series, number, date and time.
            HioDoc doc = docsByGuid.get(guid);
            if (doc == null) {
                doc = new HioDoc();
                doc.guid = guid;
                doc.series = series;
                doc.number = number;
                doc.date = date;
                doc.time = time;
                doc.isCommited = false;
                doc.commitError = "";
                docsByGuid.put(guid, doc);
            }

            HioLine ln = new HioLine();
            ln.description = r.optString(6, "");
            ln.productId = r.optInt(7, 0);

            ln.taxPercentage = optDouble(r, 12);

            // Rates are compared exactly, so only values parsing to exactly 24.0 or 13.0 match; a
            // rate such as 23.99, or a missing cell read as 0.0, leaves both ids at 0, which step
            // 3 reports as warnings.
            if ("T000100".equals(series)) {
                // Η σειρά T000100 έχει δικά της Service ID (103538 και 103537)
                if (ln.taxPercentage == 24.0) {
                    ln.hotelizerServiceId = 103538;
                    ln.hotelizerTaxId = 53003;
                } else if (ln.taxPercentage == 13.0) {
                    ln.hotelizerServiceId = 103537;
                    ln.hotelizerTaxId = 15223;
                } else {
                    //THERE SHOULD BE NO OTHER CASES OF TAX PERCENTAGES!
                    ln.hotelizerServiceId = 0;
                    ln.hotelizerTaxId = 0;
                }
            } else {
                if (ln.taxPercentage == 24.0) {
                    ln.hotelizerServiceId = 78469;
                    ln.hotelizerTaxId = 53003;
                } else if (ln.taxPercentage == 13.0) {
                    ln.hotelizerServiceId = 78468;
                    ln.hotelizerTaxId = 15223;
                } else {
                    //THERE SHOULD BE NO OTHER CASES OF TAX PERCENTAGES!
                    ln.hotelizerServiceId = 0;
                    ln.hotelizerTaxId = 0;
                }
            }

            ln.qty = optDouble(r, 8);
            ln.net = optDouble(r, 9);
            ln.price = optDouble(r, 10);

            ln.isModifier = r.optBoolean(11, false);

            doc.lines.add(ln);

            // Totals are updated per row: nets 10.0 and 5.5 on one guid give totalNet 15.5 and
            // totalLines 2.
            doc.totalLines = doc.lines.size();
            doc.totalNet += ln.net;
        }

        // ---- 2) Parse payments ----
        // Άθροισμα ποσών ανά guid και κωδικό πληρωμής.
        HashMap<String, HashMap<Integer, Double>> tempSums = new HashMap<>();

        JSONArray rowsPay = rootPay.getJSONArray("rows");
        // Payment columns: 1 guid, 2 amount, 3 payment code.
        for (int i = 0; i < rowsPay.length(); i++) {
            JSONArray r = rowsPay.getJSONArray(i);

            String guid = r.optString(1, "");
            double price = optDouble(r, 2);
            int code = r.optInt(3, 0);

            HashMap<Integer, Double> m = tempSums.get(guid);
            if (m == null) {
                m = new HashMap<>();
                tempSums.put(guid, m);
            }

            // Rows with the same guid and code add up: amounts 10.0 and 2.5 for code 5 give one
            // payment of 12.5.
            Double previous = m.get(code);
            m.put(code, (previous == null ? 0.0 : previous) + price);
        }

        // Βάζουμε τα payments στο κάθε HioDoc
        for (Map.Entry<String, HashMap<Integer, Double>> e : tempSums.entrySet()) {
            String guid = e.getKey();
            HioDoc doc = docsByGuid.get(guid);
            if (doc == null) continue; // αν υπάρχει payment αλλά όχι lines

            HashMap<Integer, Double> m = e.getValue();
            for (Map.Entry<Integer, Double> p : m.entrySet()) {
                HioPayment hp = new HioPayment();

                hp.hotelizerPaymentId = p.getKey();
                // Code 0, also the value read from a missing cell, is replaced by a fixed payment
                // id.
                if (hp.hotelizerPaymentId == 0) {
                    hp.hotelizerPaymentId = 35306;
                }
                hp.amount = p.getValue();
                doc.payments.add(hp);
            }
        }

        // ---- 3) Warnings για missing IDs ----
        for (HioDoc d : docsByGuid.values()) {
            // A document whose guid had no payment rows gets a missing-payments warning.
            if (d.payments.isEmpty()) {
                d.warnings.add("Δεν βρέθηκαν πληρωμές.");
            }

            for (HioPayment p : d.payments) {
                if (p.hotelizerPaymentId == 0) {
                    d.warnings.add("Λείπει HotelizerPaymentId σε πληρωμή.");
                }
            }

            // Warnings are appended per line and per id, so one line lacking both ids adds two
            // entries.
            for (HioLine ln : d.lines) {
                if (ln.hotelizerServiceId == 0) {
                    d.warnings.add("Λείπει HotelizerServiceId σε line: " + safe(ln.description));
                }
                if (ln.hotelizerTaxId == 0) {
                    d.warnings.add("Λείπει HotelizerTaxId σε line: " + safe(ln.description));
                }
            }
        }

        // The copy keeps the order in which guids first appeared in the lines table.
        return new ArrayList<>(docsByGuid.values());
    }

    /**
     * Null or out-of-range cells give 0.0, numbers convert directly and other values are parsed
     * from their text; any failure also gives 0.0, so "12.5" gives 12.5 and "abc" gives 0.0.
     */
    private static double optDouble(JSONArray r, int index) {
        try {
            if (r.isNull(index)) return 0.0;
            Object o = r.get(index);
            if (o instanceof Number) return ((Number) o).doubleValue();
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Keeps a null description from printing as "null" in warning text.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
