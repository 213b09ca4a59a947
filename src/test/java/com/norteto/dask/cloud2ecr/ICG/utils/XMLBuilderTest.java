/*
 * Parses ICG sale XML with XMLBuilder.getDocumentFromXML and checks the resulting Document's
 * header, shop, customer, lines, taxes, payment means and additional fields. SALE is a compact
 * one-line sale, and each test varies it through the default locale or through string
 * replacements: indentation, empty fields, order tickets. Amounts are compared as BigDecimal with
 * trailing zeros stripped. restoreLocale runs after every test to undo any change to the default
 * locale.
 */
package com.norteto.dask.cloud2ecr.ICG.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class XMLBuilderTest {

    // An ICG sale as the POS app sends it: one line, no whitespace between elements.
    private static final String SALE = "<Sale>"
            + "<Header>"
            + "<HeaderField Key=\"SaleId\">6f1c2a34-9b7e-4d21-8a55-0c3e9f1d2b47</HeaderField>"
            + "<HeaderField Key=\"PosId\">2</HeaderField>"
            + "<HeaderField Key=\"Serie\">ΑΛΠ</HeaderField>"
            + "<HeaderField Key=\"Number\">125</HeaderField>"
            + "<HeaderField Key=\"Z\">7</HeaderField>"
            + "<HeaderField Key=\"Date\">03-15-2025</HeaderField>"
            + "<HeaderField Key=\"Time\">13:45:10</HeaderField>"
            + "<HeaderField Key=\"IsTaxIncluded\">true</HeaderField>"
            + "<HeaderField Key=\"TaxesAmount\">2.4000</HeaderField>"
            + "<HeaderField Key=\"NetAmount\">12.4000</HeaderField>"
            + "<HeaderField Key=\"DocumentTypeId\">1</HeaderField>"
            + "<HeaderField Key=\"CurrencyISOCode\">EUR</HeaderField>"
            + "</Header>"
            + "<Shop>"
            + "<ShopField Key=\"ShopId\">3</ShopField>"
            + "<ShopField Key=\"Name\">Καφέ Λιμάνι</ShopField>"
            + "<ShopField Key=\"Address\">Ακτή Μιαούλη 12</ShopField>"
            + "<ShopField Key=\"PostalCode\">18538</ShopField>"
            + "<ShopField Key=\"City\">Πειραιάς</ShopField>"
            + "<ShopField Key=\"FiscalId\">099999999</ShopField>"
            + "<CustomShopFields><Field Key=\"Branch\">1</Field></CustomShopFields>"
            + "</Shop>"
            + "<Customer>"
            + "<CustomerField Key=\"CustomerId\">41</CustomerField>"
            + "<CustomerField Key=\"FiscalId\">800000001</CustomerField>"
            + "<CustomerField Key=\"Name\">Ναυτιλιακή ΑΕ</CustomerField>"
            + "<CustomerField Key=\"City\">Αθήνα</CustomerField>"
            + "</Customer>"
            + "<Lines>"
            + "<Line>"
            + "<LineField Key=\"LineNumber\">1</LineField>"
            + "<LineField Key=\"Name\">Εσπρέσο</LineField>"
            + "<LineField Key=\"Units\">2.0000</LineField>"
            + "<LineField Key=\"Price\">3.1000</LineField>"
            + "<LineField Key=\"NetAmount\">6.2000</LineField>"
            + "<LineTaxes><LineTax><LineTaxField Key=\"TaxId\">1</LineTaxField><LineTaxField Key=\"Percentage\">24.0000</LineTaxField></LineTax></LineTaxes>"
            + "<CustomProductFields><Field Key=\"ItemClassification\">Υπηρεσία</Field></CustomProductFields>"
            + "</Line>"
            + "<Line>"
            + "<LineField Key=\"LineNumber\">2</LineField>"
            + "<LineField Key=\"Name\">Κουλούρι</LineField>"
            + "<LineField Key=\"Units\">1.0000</LineField>"
            + "<LineField Key=\"Price\">6.2000</LineField>"
            + "<LineField Key=\"NetAmount\">6.2000</LineField>"
            + "</Line>"
            + "</Lines>"
            + "<Taxes>"
            + "<Tax><TaxField Key=\"TaxId\">1</TaxField><TaxField Key=\"TaxBase\">10.0000</TaxField>"
            + "<TaxField Key=\"Percentage\">24.0000</TaxField><TaxField Key=\"TaxAmount\">2.4000</TaxField></Tax>"
            + "</Taxes>"
            + "<PaymentMeans>"
            + "<PaymentMean>"
            + "<PaymentMeanField Key=\"PaymentMeanId\">2</PaymentMeanField>"
            + "<PaymentMeanField Key=\"Description\">Κάρτα</PaymentMeanField>"
            + "<PaymentMeanField Key=\"Amount\">13.4000</PaymentMeanField>"
            + "<CustomPaymentMeanFields><Field Key=\"ConnectWithEft\">true</Field><Field Key=\"TerminalID\">TID0001</Field></CustomPaymentMeanFields>"
            + "</PaymentMean>"
            + "<PaymentMean>"
            + "<PaymentMeanField Key=\"PaymentMeanId\">2</PaymentMeanField>"
            + "<PaymentMeanField Key=\"Description\">Φιλοδώρημα</PaymentMeanField>"
            + "<PaymentMeanField Key=\"Amount\">1.0000</PaymentMeanField>"
            + "</PaymentMean>"
            + "</PaymentMeans>"
            + "</Sale>";

    /**
     * Captured when JUnit creates the instance, which happens before the test method changes the
     * locale, so restoreLocale can put it back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /** A Greek device (decimal comma) must still read the POS app's dot amounts whole. */
    @Test
    public void readsSaleDocumentUnderGreekLocale() throws Exception {
        // el-GR writes decimals with a comma, yet amounts such as 12.4000 must still read as 12.4
        // and not lose their fraction.
        Locale.setDefault(Locale.forLanguageTag("el-GR"));

        Document document = XMLBuilder.getDocumentFromXML(SALE);

        assertEquals("ΑΛΠ", document.getHeader().serie);
        assertEquals(125, document.getHeader().number);
        assertEquals(2, document.getHeader().posId);
        assertEquals(1, document.getHeader().documentTypeId);
        // The sale's Date is "03-15-2025" (month first); it is formatted here with a fixed
        // Locale.US pattern so the check does not depend on the locale.
        assertEquals("2025-03-15", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(document.getHeader().date));
        assertAmount("12.4", document.getHeader().netAmount);
        assertAmount("2.4", document.getHeader().taxesAmount);
        assertEquals("099999999", document.getHeader().getShop().fiscalId);
        assertEquals("18538", document.getHeader().getShop().postalCode);
        assertEquals("800000001", document.getHeader().getCustomer().fiscalId);
        assertEquals("Αθήνα", document.getHeader().getCustomer().city);

        assertEquals(2, document.getLines().size());
        DocumentLine coffee = document.getLines().get(0);
        assertEquals("Εσπρέσο", coffee.name);
        assertEquals(2.0, coffee.units, 0);
        assertAmount("3.1", coffee.price);
        // The ItemClassification "Υπηρεσία" gives category1_3, while the second line, which has
        // none, gives category1_1.
        assertEquals("category1_3", coffee.designation);
        assertEquals(24.0, coffee.getTaxes().get(0).percentage, 0);
        // A line without an item classification counts as goods.
        assertEquals("category1_1", document.getLines().get(1).designation);

        DocumentTax tax = document.getTaxes().get(0);
        assertEquals(24.0, tax.percentage, 0);
        assertAmount("10", tax.taxBase);
        assertAmount("2.4", tax.taxAmount);

        // The tip is folded into the card payment it belongs to.
        assertEquals(1, document.getPaymentMeans().size());
        // The card mean carries 13.4 in the XML and the tip mean 1.0 with the same PaymentMeanId.
        // After folding, the card amount is 13.4 − 1.0 = 12.4 and its tipAmount is 1.
        DocumentPaymentMean card = document.getPaymentMeans().get(0);
        assertAmount("12.4", card.amount);
        assertAmount("1", card.tipAmount);
        assertEquals("TID0001", card.terminalId);
        assertTrue(card.connectWithEft);
    }

    /** Whitespace between the elements of an indented document reads as nothing. */
    @Test
    public void readsIndentedSaleDocument() throws Exception {
        // Every "><" gets a newline and two spaces, so whitespace text nodes sit between all
        // elements, inside lines and tax lists too.
        Document document = XMLBuilder.getDocumentFromXML(SALE.replace("><", ">\n  <"));

        assertEquals("099999999", document.getHeader().getShop().fiscalId);
        assertEquals(2, document.getLines().size());
        DocumentLine coffee = document.getLines().get(0);
        assertEquals(1, coffee.getTaxes().size());
        assertEquals(24.0, coffee.getTaxes().get(0).percentage, 0);
        assertEquals("category1_3", coffee.designation);
    }

    /**
     * A line or header field that does not read (an empty ExternalProductId, an empty
     * ServiceTypeId) loses that field only, not the line or the document.
     */
    @Test
    public void lineOrHeaderWithAnUnreadableFieldIsKept() throws Exception {
        Document document = XMLBuilder.getDocumentFromXML(SALE.replace("<LineField Key=\"LineNumber\">2</LineField>",
                "<LineField Key=\"LineNumber\">2</LineField><LineField Key=\"ExternalProductId\"></LineField>")
                .replace("</Header>", "<HeaderField Key=\"ServiceTypeId\"></HeaderField></Header>"));

        assertEquals(125, document.getHeader().number);

        assertEquals(2, document.getLines().size());
        assertEquals("Κουλούρι", document.getLines().get(1).name);
        assertAmount("6.2", document.getLines().get(1).netAmount);
    }

    /** A sale that closes order tickets records them, as the 7500000 additional field does. */
    @Test
    public void saleWithOrderTicketsRecordsThem() throws Exception {
        // The OrderTickets element is appended as the last child of Sale, after PaymentMeans.
        Document document = XMLBuilder.getDocumentFromXML(SALE.replace("</Sale>",
                "<OrderTickets><OrderTicket Id=\"b7c8d9e0-f1a2-4b3c-9d4e-5f60718293a4\"/></OrderTickets></Sale>"));

        assertTrue(document.getHeader().getAdditionalFields().HasDeltiaParaggelias);
        // Each ticket id is followed by a comma, so even a single ticket ends with a trailing
        // comma.
        assertEquals("b7c8d9e0-f1a2-4b3c-9d4e-5f60718293a4,", document.getHeader().getAdditionalFields().DeltiaParaggelias);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // BigDecimal.equals also compares scale, so 12.4000 and 12.4 only match after
        // stripTrailingZeros on both sides.
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), actual.stripTrailingZeros());
    }
}
