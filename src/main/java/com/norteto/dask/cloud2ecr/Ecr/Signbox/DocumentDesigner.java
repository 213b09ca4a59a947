/*
 * Turns a Document into fixed-width receipt text and, for signed documents, leaves a placeholder
 * that AppendSign fills in later. Every Design method goes through design, which builds the shop
 * header, title, number and date, table and seller, an optional customer block, item lines with
 * quantities and modifiers, totals, taxes and payments, with dashed rules between the sections.
 * The methods differ only in the title and in whether the signature footer is added.
 * CleanDocumentString is overwritten on every design call, so read it straight after the call
 * whose text it must match.
 */
package com.norteto.dask.cloud2ecr.Ecr.Signbox;

import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;
import com.norteto.dask.cloud2ecr.ICG.entities.Shop;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lays a Document out as receipt text, 40 characters wide. The Design methods return the printable
 * text; the fiscal ones end with a signature block that the signing drivers fill: "<SP1>" is
 * removed, "$*40" takes the first 40 characters of the signature line and "$*37" the rest.
 * CleanDocumentString holds the same text without that block: it is what the device signs.
 */
public class DocumentDesigner {
    /**
     * Sets the width of every centered line and rule and of every two-column row; item and payment
     * names get WIDTH - 12 = 28 characters, which leaves room for the amount.
     */
    private static final int WIDTH = 40;
    private static final String SIGN_BLOCK = "<SP1>\n$*40\n$*37\n";

    /**
     * Holds the body of the most recent design call, so one instance that is used for two
     * documents keeps only the second one.
     */
    public String CleanDocumentString = "";

    /**
     * The title comes from InvoiceType when that code is mapped, else it falls back to the retail
     * receipt title; DesignVoidDocument works the same way with the credit-note fallback.
     */
    public String DesignDocument(Document document) {
        return design(document, title(document.getHeader().InvoiceType, "ΑΠΟΔΕΙΞΗ ΛΙΑΝΙΚΗΣ ΠΩΛΗΣΗΣ"), true);
    }

    public String DesignVoidDocument(Document document) {
        return design(document, title(document.getHeader().InvoiceType, "ΠΙΣΤΩΤΙΚΟ ΣΤΟΙΧΕΙΟ ΛΙΑΝΙΚΗΣ"), true);
    }

    /**
     * The order ticket always gets its fixed title, whatever the InvoiceType.
     */
    public String DesignDeltioParageliasDocument(Document document) {
        return design(document, "ΔΕΛΤΙΟ ΠΑΡΑΓΓΕΛΙΑΣ", true);
    }

    /**
     * The table's bill: not signed, printed as is on the bill printer, with paper fed past the tear bar.
     */
    public String DesignBill(Document document) {
        // Unsigned, so design returns the body alone and CleanDocumentString does not hold the
        // closing notice and paper feed added here.
        return design(document, "ΛΟΓΑΡΙΑΣΜΟΣ", false)
                + "ΔΕΝ ΑΠΟΤΕΛΕΙ ΦΟΡΟΛΟΓΙΚΟ ΣΤΟΙΧΕΙΟ\n\n\n\n";
    }

    /**
     * Fills the signature block of a designed document with the signature line.
     */
    public String AppendSign(String document, String sign) {
        // The signature is split at 40 characters. A 100-character signature puts its first 40
        // characters in first and the other 60 in rest, while a 30-character one fills first and
        // leaves rest empty.
        String first = sign.length() > WIDTH ? sign.substring(0, WIDTH) : sign;
        String rest = sign.length() > WIDTH ? sign.substring(WIDTH) : "";
        // Removing "<SP1>" keeps the newline that followed it, so the block becomes an empty line,
        // the first part, then the trimmed rest. String.replace substitutes every occurrence of a
        // placeholder.
        return document.replace("<SP1>", "").replace("$*40", first).replace("$*37", rest.trim());
    }

    /**
     * Sections go in a fixed order. CleanDocumentString is set from the finished body before the
     * footer choice, so signed and unsigned calls both update it.
     */
    private String design(Document document, String title, boolean signed) {
        DocumentHeader header = document.getHeader();
        StringBuilder sb = new StringBuilder();

        Shop shop = header.getShop();
        // Without a shop the whole header block is skipped; inside it, center drops empty fields,
        // so no blank lines are printed for them.
        if (shop != null) {
            center(sb, shop.name);
            center(sb, shop.address);
            center(sb, join(shop.postalCode, shop.city));
            if (notEmpty(shop.phone)) center(sb, "ΤΗΛ: " + shop.phone);
            if (notEmpty(shop.fiscalId)) center(sb, "ΑΦΜ: " + shop.fiscalId);
        }
        sb.append(line('-'));
        center(sb, title);
        // The number line puts the series in front of the number when there is one, and puts the
        // date in the right-hand column.
        sb.append(pair(header.serie != null ? header.serie + " " + header.number : String.valueOf(header.number), date(header)));
        if (header.getPointOfService() != null) sb.append("ΤΡΑΠΕΖΙ: ").append(header.getPointOfService()).append('\n');
        if (header.getSeller() != null && notEmpty(header.getSeller().name)) sb.append("ΣΕΡΒΙΤΟΡΟΣ: ").append(header.getSeller().name).append('\n');

        Customer customer = header.getCustomer();
        // The customer block is printed only when the customer has a fiscal id; a name or address
        // on its own is not shown.
        if (customer != null && notEmpty(customer.fiscalId)) {
            sb.append(line('-'));
            sb.append("ΑΦΜ ΠΕΛΑΤΗ: ").append(customer.fiscalId).append('\n');
            if (notEmpty(customer.name)) sb.append(StringUtils.trim(customer.name, WIDTH)).append('\n');
            if (notEmpty(customer.address)) sb.append(StringUtils.trim(join(customer.address, customer.city), WIDTH)).append('\n');
        }

        sb.append(line('-'));
        if (document.getLines() != null) {
            for (DocumentLine line : document.getLines()) {
                // The amount is netAmount when it is set, else price × units, else zero. For
                // example, price 2.50 with 3 units and no netAmount gives 7.50.
                BigDecimal amount = line.netAmount != null ? line.netAmount
                        : (line.price != null ? line.price.multiply(BigDecimal.valueOf(line.units)) : BigDecimal.ZERO);
                sb.append(pair(StringUtils.trim(line.name != null ? line.name : "", WIDTH - 12), money(amount)));
                // A quantity line such as "  3 x 2.50" appears only when units is not 1 and a unit
                // price is known.
                if (line.units != 1 && line.price != null)
                    sb.append("  ").append(qty(line.units)).append(" x ").append(money(line.price)).append('\n');
                if (line.getModifiers() != null)
                    for (DocumentLine modifier : line.getModifiers())
                        sb.append("  + ").append(StringUtils.trim(modifier.name != null ? modifier.name : "", WIDTH - 4)).append('\n');
            }
        }
        sb.append(line('-'));
        if (header.netAmount != null) sb.append(pair("ΣΥΝΟΛΟ", money(header.netAmount)));
        if (document.getTaxes() != null) {
            // Each tax gives one row: the rate and the taxable base on the left and the tax amount
            // on the right, for example 24% on 10.00 with 2.40.
            for (DocumentTax tax : document.getTaxes())
                sb.append(pair("ΦΠΑ " + qty(tax.percentage) + "%  " + money(tax.taxBase), money(tax.taxAmount)));
        }
        if (document.getPaymentMeans() != null) {
            for (DocumentPaymentMean mean : document.getPaymentMeans())
                sb.append(pair(StringUtils.trim(mean.paymentMeanName != null ? mean.paymentMeanName : "", WIDTH - 12), money(mean.amount)));
        }
        sb.append(line('-'));

        CleanDocumentString = sb.toString();
        if (!signed) return CleanDocumentString;
        // Provider signs before printing: its signature text stands in place of the block.
        return CleanDocumentString + (document.providerSignature != null ? document.providerSignature + "\n" : SIGN_BLOCK);
    }

    private static String title(String invoiceType, String fallback) {
        // Both a null code and a code that is not listed return the fallback title.
        if (invoiceType == null) return fallback;
        switch (invoiceType) {
            case "1.1": return "ΤΙΜΟΛΟΓΙΟ ΠΩΛΗΣΗΣ";
            case "2.1": return "ΤΙΜΟΛΟΓΙΟ ΠΑΡΟΧΗΣ ΥΠΗΡΕΣΙΩΝ";
            // Codes 5.1 and 5.2 share the same credit-invoice title.
            case "5.1":
            case "5.2": return "ΠΙΣΤΩΤΙΚΟ ΤΙΜΟΛΟΓΙΟ";
            case "11.1": return "ΑΠΟΔΕΙΞΗ ΛΙΑΝΙΚΗΣ ΠΩΛΗΣΗΣ";
            case "11.2": return "ΑΠΟΔΕΙΞΗ ΠΑΡΟΧΗΣ ΥΠΗΡΕΣΙΩΝ";
            case "11.4": return "ΠΙΣΤΩΤΙΚΟ ΣΤΟΙΧΕΙΟ ΛΙΑΝΙΚΗΣ";
            case "8.6": return "ΔΕΛΤΙΟ ΠΑΡΑΓΓΕΛΙΑΣ";
            case "9.3": return "ΔΕΛΤΙΟ ΑΠΟΣΤΟΛΗΣ";
            default: return fallback;
        }
    }

    private static String date(DocumentHeader header) {
        // A set date is preferred and formatted as day/month/year hours:minutes. Otherwise the
        // date and time strings are joined, and when both are null the column is empty.
        if (header.date != null) return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(header.date);
        return join(header.dateString, header.timeString);
    }

    private static void center(StringBuilder sb, String text) {
        // The text is first cut to WIDTH, then centered, and any trailing padding is removed so
        // the line ends at its last visible character.
        if (notEmpty(text)) sb.append(StringUtils.center(StringUtils.trim(text, WIDTH), WIDTH).replaceAll("\\s+$", "")).append('\n');
    }

    private static String pair(String left, String right) {
        // The right field is asked for max(WIDTH - left length, right length + 1) characters. With
        // the 6-character total label and "12.50" that is max(34, 6) = 34, making 40 in all; a
        // left text of 38 characters still gets a 6-character field, so there is at least one
        // character of separation and the row goes past WIDTH.
        return left + StringUtils.right(right, Math.max(WIDTH - left.length(), right.length() + 1)) + "\n";
    }

    private static String line(char c) {
        return StringUtils.center("", WIDTH, c) + "\n";
    }

    private static String money(BigDecimal value) {
        // A null amount prints as 0.00, and Locale.US keeps the dot as decimal separator whatever
        // the device locale is.
        return String.format(Locale.US, "%.2f", value != null ? value : BigDecimal.ZERO);
    }

    private static String qty(double value) {
        // Whole values print without decimals and others with three: 2.0 gives "2" and 1.5 gives
        // "1.500".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.3f", value);
    }

    private static String join(String a, String b) {
        // Missing parts become empty and trim removes the separating space, so a postal code with
        // a null city gives just the postal code.
        return ((a != null ? a : "") + " " + (b != null ? b : "")).trim();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
