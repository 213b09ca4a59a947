/*
 * Builds receipt markup as a string of ReceiptLine elements for a 42-column layout, each with a
 * NORMAL or BOLD format spanning the whole width. GetCustomerReceipt2 writes a fixed set of lines
 * straight from the response fields. GetCustomerReceipt turns the amount from minor units into a
 * two-decimal euro figure and sends every line through appendLine, which drops null or blank text.
 * Neither method escapes the text it inserts.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import org.apache.commons.lang3.StringUtils;

public class PosReceiptCreator
{
    
    /**
     * Every line is written even when its value is null. Concatenation and StringBuilder.append
     * both render null as the text "null", so a missing TerminalId prints "TERMINAL ID: null". The
     * amount is printed exactly as stored, without scaling.
     */
    public static String GetCustomerReceipt2(PosTransactionResponse resp)
    {

        StringBuilder builder = new StringBuilder();
        // The numCols value of 42 matches the width passed to StringUtils.center and the "to"
        // attribute of each Format.
        builder.append("<Receipt numCols=\"42\">");
        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">NORMAL</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        // StringUtils.center pads both sides with spaces to 42 characters. Text of 42 characters
        // or more comes back unchanged, so a long transaction id overflows the line instead of
        // being cut.
        builder.append(StringUtils.center("ΑΡ. ΣΥΝ.: " + resp.TransactionId,42));
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">NORMAL</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append("TERMINAL ID: " + resp.TerminalId);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">NORMAL</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append("BATCH: " + resp.BatchNumber);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">BOLD</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append(resp.AadeTransactionId);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">BOLD</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append(resp.CardNumber);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">BOLD</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append("ΑΞΙΑ ΧΡΕΩΣΗΣ: " + resp.Amount);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">NORMAL</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append("AUTH NO: " + resp.AuthCode);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">NORMAL</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append(resp.Date);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">NORMAL</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append("------------------------------------------");
        builder.append("</Text>");
        builder.append("</ReceiptLine>");

        builder.append("</Receipt>");
        return  builder.toString();
    }
    
    public static String GetCustomerReceipt(PosTransactionResponse resp){

        // The raw amount is the fallback, so a value that will not parse still appears as typed.
        String strAmount = resp.Amount;

        if (resp.Amount != null) {
            try {
                double d = Double.parseDouble(resp.Amount);
                // The amount is taken to be in hundredths. Example: "1250" parses to 1250.0,
                // becomes 12.5, and formats as "12.50 €" where the default locale uses a dot, or
                // "12,50 €" where it uses a comma, since String.format uses the default locale.
                d = d / 100;
                strAmount = String.format("%.2f €", d);
            } catch (NumberFormatException e) {
                // not a number: keep the raw amount text
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<Receipt numCols=\"42\">");

        appendLine(builder, StringUtils.center("*** ΑΠΟΔΕΙΚΤΙΚΟ ΣΥΝΑΛΛΑΓΗΣ ***",42), "NORMAL");
        // Passing null instead of a prefixed string lets appendLine skip the whole line. Without
        // the ternary, a missing id would print as "ΑΡ. ΣΥΝ.: null".
        appendLine(builder, resp.TransactionId == null ? null : StringUtils.center("ΑΡ. ΣΥΝ.: " + resp.TransactionId,42), "NORMAL");
        appendLine(builder, resp.TerminalId == null ? null : ("TERMINAL ID: " + resp.TerminalId), "NORMAL");
        appendLine(builder, resp.BatchNumber == null ? null : ("BATCH: " + resp.BatchNumber), "NORMAL");
        appendLine(builder, resp.AadeTransactionId, "BOLD");
        // This check cannot be left to appendLine. Once the label is added the text is never
        // blank, so a blank card type would otherwise print a label with nothing after it.
        if (resp.CardType != null && !resp.CardType.trim().isEmpty()) {
            appendLine(builder, "Τύπος κάρτας: " + resp.CardType, "BOLD");
        }
        appendLine(builder, resp.CardNumber, "BOLD");
        // The null test uses the raw amount, while the printed value is the formatted strAmount,
        // or the raw text if parsing failed.
        appendLine(builder, resp.Amount == null ? null : ("ΑΞΙΑ ΧΡΕΩΣΗΣ: " + strAmount), "BOLD");
        appendLine(builder, resp.AuthCode == null ? null : ("AUTH NO: " + resp.AuthCode), "NORMAL");
        appendLine(builder, resp.Date, "NORMAL");
        appendLine(builder, StringUtils.center("*** ΑΠΟΔΕΙΚΤΙΚΟ ΣΥΝΑΛΛΑΓΗΣ ***",42), "NORMAL");
        builder.append("</Receipt>");
        return builder.toString();
    }

    /**
     * Emits one ReceiptLine whose single Format covers columns 0 to 42 with the given style. The
     * trim check also drops whitespace-only text, so callers may pass null or blank values freely.
     */
    private static void appendLine(StringBuilder builder, String text, String format) {
        if (text == null || text.trim().isEmpty()) return;
        builder.append("<ReceiptLine type=\"TEXT\">");
        builder.append("<Formats>");
        builder.append("<Format from=\"0\" to=\"42\">");
        builder.append(format);
        builder.append("</Format>");
        builder.append("</Formats>");
        builder.append("<Text>");
        builder.append(text);
        builder.append("</Text>");
        builder.append("</ReceiptLine>");
    }
}
