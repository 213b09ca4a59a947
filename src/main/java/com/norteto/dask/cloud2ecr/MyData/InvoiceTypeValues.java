/*
 * Converts Greek document-type labels into dotted category codes such as "1.1" or "11.3" by exact
 * string comparison in one switch. Labels it does not know return null, so each caller has to
 * check for null before using the code.
 */
package com.norteto.dask.cloud2ecr.MyData;

public class InvoiceTypeValues {
    /**
     * Matching is exact, so case, spacing and punctuation must be identical to the label. A null
     * argument throws NullPointerException, because a Java switch on a String rejects null.
     */
    public static String GetType(String invoiceType) {
        switch (invoiceType) {
            case "Τιμολόγιο Πώλησης":
                return "1.1";
            case "Τιμολόγιο Πώλησης / Ενδοκοινοτικές Παραδόσεις":
                return "1.2";
            case "Τιμολόγιο Πώλησης / Παραδόσεις Τρίτων Χωρών":
                return "1.3";
            case "Τιμολόγιο Πώλησης / Πώληση για Λογαριασμό Τρίτων":
                return "1.4";
            // The separator inside this label is a plain hyphen. The label for "8.2" below uses an
            // en dash instead, so the two cannot share a typed separator.
            case "Τιμολόγιο Πώλησης / Εκκαθάριση Πωλήσεων Τρίτων - Αμοιβή από Πωλήσεις Τρίτων":
                return "1.5";
            case "Τιμολόγιο Πώλησης / Συμπληρωματικό Παραστατικό":
                return "1.6";
            case "ΑΛΠ":
                return "11.1";
            case "ΑΠΥ":
                return "11.2";
            case "Απλοποιημένο Τιμολόγιο":
                return "11.3";
            case "Πιστωτικό Στοιχ. Λιανικής":
                return "11.4";
            case "Απόδειξη Λιανικής Πώλησης για Λογ/σμό Τρίτων":
                return "11.5";
            case "Τιμολόγιο Παροχής / Παροχή Υπηρεσιών Τρίτων Χωρών":
                return "2.3";
            case "Τιμολόγιο Παροχής / Συμπληρωματικό Παραστατικό":
                return "2.4";
            case "Συμβόλαιο - Έσοδο":
                return "7.1";
            case "Τίτλος Κτήσης (μη υπόχρεος Εκδότης)":
                return "3.1";
            case "Τίτλος Κτήσης (άρνηση έκδοσης από υπόχρεο Εκδότη)":
                return "3.2";
            case "Ενοίκια - Έσοδο":
                return "8.1";
            // The en dash in this label has to match character for character, and a hyphen in the
            // input falls through to null.
            case "Ειδικό Στοιχείο – Απόδειξης Είσπραξης Φόρου Διαμονής":
                return "8.2";
            case "Απόδειξη Είσπραξης POS":
                return "8.4";
            case "Απόδειξη Επιστροφής POS":
                return "8.5";
            // Both the cancellation label and the order-slip label return "8.6", so a code alone
            // cannot tell which label produced it.
            case "Ακύρωση Δελτίου Παραγγελίας Εστίασης":
            case "Δελτίο Παραγγελίας Εστίασης":
                return "8.6";
            case "Πιστωτικό Τιμολόγιο / Μη Συσχετιζόμενο":
                return "5.2";
            case "Πιστωτικό Τιμολόγιο / Συσχετιζόμενο":
                return "5.1";
            case "Στοιχείο Αυτοπαράδοσης":
                return "6.1";
            case "Στοιχείο Ιδιοχρησιμοποίησης":
                return "6.2";
            case "Τιμολόγιο Παροχής":
                return "2.1";
            case "Τιμολόγιο Παροχής / Ενδοκοινοτική Παροχή Υπηρεσιών":
                return "2.2";
            case "Δελτίο Αποστολής":
                return "9.3";
            default:
                return null;
        }
    }
}
