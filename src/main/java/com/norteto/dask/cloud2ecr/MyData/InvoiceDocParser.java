/*
 * Turns one ERP sale document into a myDATA invoice object tree, wrapped in a one-element list of
 * InvoicesDoc. Each of the three builders follows the same path. It fills issuer, counterpart and
 * header from the document header, then turns each document line into an InvoiceRowType with a VAT
 * category and one income classification. It then copies the payment means and fills the summary
 * with totals and per-category classification sums. CreateInvoiceDocs keeps amounts as they are,
 * while both void builders negate them. CreateInvoiceDocs and CreateVoidInvoiceDocs return null
 * when the summed line net and the header-derived net differ by more than 0.05, and all
 * two-decimal rounding goes through round.
 */
package com.norteto.dask.cloud2ecr.MyData;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.Settings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields and only static methods; each call builds fresh objects, so calls share nothing
 * and can come in any order.
 */
public class InvoiceDocParser {

    /**
     * Builds an invoice with amounts in their original sign. invoiceType is written into the
     * header and also chooses each line's classification type. Returns a one-element list, or null
     * when the tolerance check at the end fails, so callers must test for null before using the
     * result.
     */
    public static List<InvoicesDoc> CreateInvoiceDocs(Document erpInvoiceDoc, String invoiceType) {

        List<InvoicesDoc> invoiceDocs = new ArrayList<InvoicesDoc>();

        // The InvoicesDoc holds the invoice list; the summary object is created now because the
        // totals loop further down reads and adds to its values.
        InvoicesDoc invoicesDoc = new InvoicesDoc();
        AadeBookInvoiceType invoice = new AadeBookInvoiceType();
        invoicesDoc.invoice = new ArrayList<AadeBookInvoiceType>();
        invoicesDoc.invoice.add(invoice);
        invoice.invoiceSummary = new InvoiceSummaryType();


        invoice.issuer = new PartyType();
        invoice.issuer.setVatNumber(erpInvoiceDoc.getHeader().getShop().fiscalId);
        invoice.issuer.setCountry(CountryType.GR);
        invoice.issuer.setBranch(Settings.getMyDataBranch());

        invoice.counterpart = new PartyType();
        invoice.counterpart.setVatNumber(erpInvoiceDoc.getHeader().getCustomer().fiscalId);
        invoice.counterpart.setCountry(CountryType.GR);
        // The counterpart branch is fixed at 0, while the issuer branch comes from Settings; both
        // parties get country GR and only the counterpart gets an address.
        invoice.counterpart.setBranch(0);
        invoice.counterpart.address = new AddressType();
        invoice.counterpart.address.setCity(erpInvoiceDoc.getHeader().getCustomer().city);
        invoice.counterpart.address.setPostalCode(erpInvoiceDoc.getHeader().getCustomer().postalCode);


        invoice.invoiceHeader = new InvoiceHeaderType();
        invoice.invoiceHeader.setSeries(erpInvoiceDoc.getHeader().serie);
        invoice.invoiceHeader.setCurrency(CurrencyType.EUR);
        // The numeric document number is sent as its decimal string, so 1523 becomes "1523".
        invoice.invoiceHeader.setAa(String.valueOf(erpInvoiceDoc.getHeader().number));
        invoice.invoiceHeader.setIssueDate(erpInvoiceDoc.getHeader().date);
        invoice.invoiceHeader.setInvoiceType(invoiceType);




        // The array is sized from the line count and filled by index i in iteration order, so each
        // document line yields exactly one row.
        invoice.invoiceDetails = new InvoiceRowType[erpInvoiceDoc.getLines().size()];
        int i = 0;

        for (DocumentLine erpLine : erpInvoiceDoc.getLines()) {

            InvoiceRowType invoiceDetailEntry = new InvoiceRowType();

            invoiceDetailEntry.setLineNumber(erpLine.lineNumber);
            invoiceDetailEntry.setQuantity(erpLine.units);
            // Net and VAT pass through double and are rounded to cents here; everything after
            // this, including the summary and classification amounts, works from these rounded
            // values.
            invoiceDetailEntry.setNetValue(round(erpLine.baseAmount.doubleValue(), 2));
            invoiceDetailEntry.setVatAmount(round(erpLine.taxesAmount.doubleValue(), 2));

            // Only the first tax of a line is read, and vatPercentage holds its percentage, not an
            // amount. A line with no taxes fails here.
            double vatPercentage = erpLine.getTaxes().get(0).percentage;

            // The percentage is matched by exact double equality against seven values: 24.0
            // matches, but 23.5 or 23.999 leaves the VAT category unset.
            if (vatPercentage == 24) invoiceDetailEntry.setVatCategory(1);
            else if (vatPercentage == 13) invoiceDetailEntry.setVatCategory(2);
            else if (vatPercentage == 6) invoiceDetailEntry.setVatCategory(3);
            else if (vatPercentage == 17) invoiceDetailEntry.setVatCategory(4);
            else if (vatPercentage == 9) invoiceDetailEntry.setVatCategory(5);
            else if (vatPercentage == 4) invoiceDetailEntry.setVatCategory(6);
            else if (vatPercentage == 0) invoiceDetailEntry.setVatCategory(7);

            // A percentage of 24 is written as the string "24.0".
            invoiceDetailEntry.setVatCategoryPercent(String.valueOf(vatPercentage).replace(",","."));

            invoiceDetailEntry.setLineDescr(erpLine.name);

            invoiceDetailEntry.setLineCode(String.valueOf(erpLine.productId));

            invoiceDetailEntry.setMeasurementUnitLabel("TEM");

            // The description repeats the rounded row amounts in double's text form, so a base of
            // 10.004 and tax of 2.401 appear as "Net amount: 10.0 - Vat amount: 2.4".
            invoiceDetailEntry.setItemDescr("Description: "+erpLine.name+" - "+
                                            "Vat percentage: "+vatPercentage+" - "+
                                            "Net amount: "+round(erpLine.baseAmount.doubleValue(), 2)+" - "+
                                            "Vat amount: "+round(erpLine.taxesAmount.doubleValue(), 2)+" - "+
                                            "Classification: "+erpLine.classification+"/"+erpLine.designation
                                            );

            // Each row gets exactly one income classification, with id 1 and an amount equal to
            // the row's rounded net value.
            invoiceDetailEntry.incomeClassification = new ArrayList<IncomeClassificationType>();
            IncomeClassificationType invoicecl = new IncomeClassificationType();
            invoicecl.setClassificationCategory(IncomeClassificationCategoryType.fromValue(erpLine.designation));
            
            // The three category branches choose identically: "11.1", "11.4" and "8.6" give
            // E_3_561_003, and "1.1" and "5.2" give E_3_561_001. Any other invoiceType, or a
            // category outside these three, leaves the classification type unset.
            if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_1) {   
                if("11.1".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                else if("11.4".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                else if("1.1".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
                }
                else if("5.2".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
                }
                else if("8.6".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
            }
            else if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_2) {
                if("11.1".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                else if("11.4".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                else if("1.1".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
                }
                else if("5.2".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
                }
                else if("8.6".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                
            }
            else if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_3) {
                if("11.1".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                else if("11.4".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
                else if("1.1".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
                }
                else if("5.2".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
                }
                else if("8.6".equals(invoiceType)) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_003);
                }
            }
            // Because the amount equals the row net, the per-category summary sums built later add
            // up to the total net value, apart from cent rounding.
            invoicecl.setAmount(round(erpLine.baseAmount.doubleValue(), 2));
            invoicecl.setId((byte)1);
            invoiceDetailEntry.incomeClassification.add(invoicecl);


            invoice.invoiceDetails[i] = invoiceDetailEntry;
            i++;
        }

        // Payment means are carried over one to one, with the amount unchanged and the type from
        // paymentMeanId; nothing checks that they add up to the gross total.
        invoice.paymentMethods = new AadeBookInvoiceType.PaymentMethods();
        invoice.paymentMethods.paymentMethodDetails = new ArrayList<PaymentMethodDetailType>();
        for (DocumentPaymentMean fiscalPaymentMean : erpInvoiceDoc.getPaymentMeans()) {
            PaymentMethodDetailType paymentEntry = new PaymentMethodDetailType();
            paymentEntry.amount = fiscalPaymentMean.amount;
            paymentEntry.type = fiscalPaymentMean.paymentMeanId;

            invoice.paymentMethods.paymentMethodDetails.add(paymentEntry);
        }


        // Summary totals are running sums of the already rounded row values, each rounded to
        // cents again so that no binary remainder is sent. Gross is recomputed on every row, so
        // after the last row it equals total net plus total VAT.
        for (InvoiceRowType rowL: invoice.getInvoiceDetails()) {

            // Rows of 10.00/2.40 and 5.50/1.32 give a net of 15.5, VAT of 3.72 and gross of 19.22
            // after the second pass.
            invoice.getInvoiceSummary().setTotalNetValue(round(invoice.getInvoiceSummary().getTotalNetValue()+rowL.getNetValue(), 2));
            invoice.getInvoiceSummary().setTotalVatAmount(round(invoice.getInvoiceSummary().getTotalVatAmount()+rowL.getVatAmount(), 2));
            invoice.getInvoiceSummary().setTotalGrossValue(round(invoice.getInvoiceSummary().getTotalNetValue()+invoice.getInvoiceSummary().getTotalVatAmount(), 2));


            // Sum the line classifications per category into the summary
            for(IncomeClassificationType incL: rowL.getIncomeClassification()) {

                // Summary entries are merged by category alone. The first line of a category
                // creates an entry with its classification type, and later lines of that category
                // only add their amount, so the first line's type is kept even if a later line's
                // type differs.
                if(invoice.getInvoiceSummary().getIncomeClassification().size()>0) {
                    boolean found = false;

                    for(IncomeClassificationType incSum: invoice.getInvoiceSummary().getIncomeClassification()){
                        if(incSum.getClassificationCategory().equals(incL.getClassificationCategory())) {
                            incSum.setAmount(round(incSum.getAmount()+incL.getAmount(), 2));
                            found = true;
                        }

                    }

                    if(!found) {
                        IncomeClassificationType classificationType = new IncomeClassificationType();
                        // Ids follow the order in which categories first appear: an entry created
                        // while the list already holds two entries gets id 3.
                        classificationType.setId((byte)(invoice.getInvoiceSummary().getIncomeClassification().size()+1));
                        classificationType.setClassificationType(incL.getClassificationType());
                        classificationType.setClassificationCategory(incL.getClassificationCategory());
                        classificationType.setAmount(incL.getAmount());

                        invoice.getInvoiceSummary().getIncomeClassification().add(classificationType);
                    }

                }
                else {
                    IncomeClassificationType classificationType = new IncomeClassificationType();
                    classificationType.setId((byte)(invoice.getInvoiceSummary().getIncomeClassification().size()+1));
                    classificationType.setClassificationType(incL.getClassificationType());
                    classificationType.setClassificationCategory(incL.getClassificationCategory());
                    classificationType.setAmount(incL.getAmount());

                    invoice.getInvoiceSummary().getIncomeClassification().add(classificationType);
                }

            }



        }

        // The header netAmount is treated as tax-inclusive, so docSum is netAmount minus
        // taxesAmount, rounded to 2 decimals, like the summed row values.
        double invSum = invoice.getInvoiceSummary().getTotalNetValue();
        double docSum = round(erpInvoiceDoc.getHeader().netAmount.doubleValue() - erpInvoiceDoc.getHeader().taxesAmount.doubleValue(), 2);

        // With a netAmount of 19.23 and a taxesAmount of 3.72, docSum is 15.51. Against an invSum
        // of 15.50 the difference is about -0.01 and the invoice is kept, while a difference of
        // 0.10 returns null.
        double difference = invSum - docSum;

        // Reject the document when the line totals differ from the header by more than 0.05
        if (invSum!= docSum) {
            // Rejection is signalled by null rather than an empty list, and the invoice built so
            // far is discarded.
            if (difference > (0.05) || difference < (-0.05))
                return null;
        }

        
        // Reached only when the line net total is within tolerance of the header-derived net.
        invoiceDocs.add(invoicesDoc);


        return invoiceDocs;
    }

    /**
     * Builds the same structure as CreateInvoiceDocs, but negates the quantity, row net and VAT,
     * classification amounts, payment amounts and the compared header sum. Here invoiceType only
     * goes into the header, and the classification type depends on the category alone. It returns
     * null under the same 0.05 tolerance rule.
     */
    public static List<InvoicesDoc> CreateVoidInvoiceDocs(Document erpInvoiceDoc, String invoiceType) {

        List<InvoicesDoc> invoiceDocs = new ArrayList<InvoicesDoc>();

        InvoicesDoc invoicesDoc = new InvoicesDoc();

        AadeBookInvoiceType invoice = new AadeBookInvoiceType();
        invoicesDoc.invoice = new ArrayList<AadeBookInvoiceType>();
        invoicesDoc.invoice.add(invoice);
        invoice.invoiceSummary = new InvoiceSummaryType();


        invoice.issuer = new PartyType();
        invoice.issuer.setVatNumber(erpInvoiceDoc.getHeader().getShop().fiscalId);
        invoice.issuer.setCountry(CountryType.GR);
        invoice.issuer.setBranch(Settings.getMyDataBranch());

        invoice.counterpart = new PartyType();
        invoice.counterpart.setVatNumber(erpInvoiceDoc.getHeader().getCustomer().fiscalId);
        invoice.counterpart.setCountry(CountryType.GR);
        invoice.counterpart.setBranch(0);
        invoice.counterpart.address = new AddressType();
        invoice.counterpart.address.setCity(erpInvoiceDoc.getHeader().getCustomer().city);
        invoice.counterpart.address.setPostalCode(erpInvoiceDoc.getHeader().getCustomer().postalCode);

        invoice.invoiceHeader = new InvoiceHeaderType();
        invoice.invoiceHeader.setSeries(erpInvoiceDoc.getHeader().serie);
        invoice.invoiceHeader.setCurrency(CurrencyType.EUR);
        invoice.invoiceHeader.setAa(String.valueOf(erpInvoiceDoc.getHeader().number));
        invoice.invoiceHeader.setIssueDate(erpInvoiceDoc.getHeader().date);
        invoice.invoiceHeader.setInvoiceType(invoiceType);

        invoice.invoiceDetails = new InvoiceRowType[erpInvoiceDoc.getLines().size()];
        int i = 0;

        for (DocumentLine erpLine : erpInvoiceDoc.getLines()) {

            InvoiceRowType invoiceDetailEntry = new InvoiceRowType();

            invoiceDetailEntry.setLineNumber(erpLine.lineNumber);

            // Values are negated before rounding, so 3 units become -3 and a base of 12.50 becomes
            // a row net of -12.5.
            invoiceDetailEntry.setQuantity(erpLine.units*-1);
            invoiceDetailEntry.setNetValue(round(erpLine.baseAmount.doubleValue()*-1, 2));
            invoiceDetailEntry.setVatAmount(round(erpLine.taxesAmount.doubleValue()*-1, 2));

            // As in CreateInvoiceDocs, only the first tax is read and the same seven exact
            // percentages pick the category.
            double vatPercentage = erpLine.getTaxes().get(0).percentage;

            if (vatPercentage == 24) invoiceDetailEntry.setVatCategory(1);
            else if (vatPercentage == 13) invoiceDetailEntry.setVatCategory(2);
            else if (vatPercentage == 6) invoiceDetailEntry.setVatCategory(3);
            else if (vatPercentage == 17) invoiceDetailEntry.setVatCategory(4);
            else if (vatPercentage == 9) invoiceDetailEntry.setVatCategory(5);
            else if (vatPercentage == 4) invoiceDetailEntry.setVatCategory(6);
            else if (vatPercentage == 0) invoiceDetailEntry.setVatCategory(7);


            // The description keeps the positive amounts, so a row whose net is -12.5 describes
            // "Net amount: 12.5". Unlike CreateInvoiceDocs, no line description, line code, unit
            // label or VAT percent string is set on the row.
            invoiceDetailEntry.setItemDescr("Description: "+erpLine.name+" - "+
                    "Vat percentage: "+vatPercentage+" - "+
                    "Net amount: "+round(erpLine.baseAmount.doubleValue(), 2)+" - "+
                    "Vat amount: "+round(erpLine.taxesAmount.doubleValue(), 2)+" - "+
                    "Classification: "+erpLine.classification+"/"+erpLine.designation
            );



            invoiceDetailEntry.incomeClassification = new ArrayList<IncomeClassificationType>();
            IncomeClassificationType invoicecl = new IncomeClassificationType();
            invoicecl.setClassificationCategory(IncomeClassificationCategoryType.fromValue(erpLine.designation));

            // Categories 1_1 and 1_2 give E_3_561_001 and 1_3 gives E_3_561_002 for every
            // invoiceType; any other category leaves the type unset.
            if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_1) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
            }
            else if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_2) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
            }
            else if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_3) {
                    invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_002);
            }

            invoicecl.setAmount(round(erpLine.baseAmount.doubleValue()*-1, 2));
            invoicecl.setId((byte)1);
            invoiceDetailEntry.incomeClassification.add(invoicecl);


            invoice.invoiceDetails[i] = invoiceDetailEntry;
            i++;
        }

        invoice.paymentMethods = new AadeBookInvoiceType.PaymentMethods();
        invoice.paymentMethods.paymentMethodDetails = new ArrayList<PaymentMethodDetailType>();
        for (DocumentPaymentMean fiscalPaymentMean : erpInvoiceDoc.getPaymentMeans()) {
            PaymentMethodDetailType paymentEntry = new PaymentMethodDetailType();
            // Multiplying by -1, which has scale 0, keeps the amount's scale, so 20.00 becomes
            // -20.00.
            paymentEntry.amount = fiscalPaymentMean.amount.multiply(BigDecimal.valueOf(-1));
            paymentEntry.type = fiscalPaymentMean.paymentMeanId;

            invoice.paymentMethods.paymentMethodDetails.add(paymentEntry);
        }

        for (InvoiceRowType rowL: invoice.getInvoiceDetails()) {

            // Negative rows give negative totals: a single row of -10.00/-2.40 gives a net of
            // -10.0, VAT of -2.4 and gross of -12.4.
            invoice.getInvoiceSummary().setTotalNetValue(round(invoice.getInvoiceSummary().getTotalNetValue()+rowL.getNetValue(), 2));
            invoice.getInvoiceSummary().setTotalVatAmount(round(invoice.getInvoiceSummary().getTotalVatAmount()+rowL.getVatAmount(), 2));
            invoice.getInvoiceSummary().setTotalGrossValue(round(invoice.getInvoiceSummary().getTotalNetValue()+invoice.getInvoiceSummary().getTotalVatAmount(), 2));


            
            for(IncomeClassificationType incL: rowL.getIncomeClassification()) {

                if(invoice.getInvoiceSummary().getIncomeClassification().size()>0) {
                    boolean found = false;

                    for(IncomeClassificationType incSum: invoice.getInvoiceSummary().getIncomeClassification()){
                        if(incSum.getClassificationCategory().equals(incL.getClassificationCategory())) {
                            incSum.setAmount(round(incSum.getAmount()+incL.getAmount(), 2));
                            found = true;
                        }

                    }

                    if(!found) {
                        IncomeClassificationType classificationType = new IncomeClassificationType();
                        classificationType.setId((byte)(invoice.getInvoiceSummary().getIncomeClassification().size()+1));
                        classificationType.setClassificationType(incL.getClassificationType());
                        classificationType.setClassificationCategory(incL.getClassificationCategory());
                        classificationType.setAmount(incL.getAmount());

                        invoice.getInvoiceSummary().getIncomeClassification().add(classificationType);
                    }

                }
                else {
                    IncomeClassificationType classificationType = new IncomeClassificationType();
                    classificationType.setId((byte)(invoice.getInvoiceSummary().getIncomeClassification().size()+1));
                    classificationType.setClassificationType(incL.getClassificationType());
                    classificationType.setClassificationCategory(incL.getClassificationCategory());
                    classificationType.setAmount(incL.getAmount());

                    invoice.getInvoiceSummary().getIncomeClassification().add(classificationType);
                }

            }


        }

        double invSum = invoice.getInvoiceSummary().getTotalNetValue();

        // The header values are positive and are negated after the subtraction: a netAmount of
        // 124.00 and taxesAmount of 24.00 give a docSum of -100.0, which is compared with the
        // negative line net sum.
        double docSum = round((erpInvoiceDoc.getHeader().netAmount.doubleValue() - erpInvoiceDoc.getHeader().taxesAmount.doubleValue())*-1, 2);

        double difference = invSum - docSum;

        // The same 0.05 tolerance as CreateInvoiceDocs applies, measured between two negative
        // sums.
        if (invSum!= docSum) {
            if (difference > (0.05) || difference < (-0.05))
                return null;
        }


        invoiceDocs.add(invoicesDoc);


        return invoiceDocs;
    }


    /**
     * Negated variant whose summary net, VAT and gross are set from the document header. It has no
     * tolerance check, so it always returns a one-element list. Rows carry the line number,
     * negated net and VAT, a VAT category and one classification, but no quantity or description.
     */
    public static List<InvoicesDoc> CreateVoidInvoiceDocs2(Document erpInvoiceDoc, String invoiceType) {

        List<InvoicesDoc> invoiceDocs = new ArrayList<InvoicesDoc>();

        InvoicesDoc invoicesDoc = new InvoicesDoc();

        AadeBookInvoiceType invoice = new AadeBookInvoiceType();
        invoicesDoc.invoice = new ArrayList<AadeBookInvoiceType>();
        invoicesDoc.invoice.add(invoice);
        invoice.invoiceSummary = new InvoiceSummaryType();


        invoice.issuer = new PartyType();
        invoice.issuer.setVatNumber(erpInvoiceDoc.getHeader().getShop().fiscalId);
        invoice.issuer.setCountry(CountryType.GR);
        invoice.issuer.setBranch(Settings.getMyDataBranch());

        invoice.counterpart = new PartyType();
        invoice.counterpart.setVatNumber(erpInvoiceDoc.getHeader().getCustomer().fiscalId);
        invoice.counterpart.setCountry(CountryType.GR);
        invoice.counterpart.setBranch(0);
        invoice.counterpart.address = new AddressType();
        invoice.counterpart.address.setCity(erpInvoiceDoc.getHeader().getCustomer().city);
        invoice.counterpart.address.setPostalCode(erpInvoiceDoc.getHeader().getCustomer().postalCode);

        invoice.invoiceHeader = new InvoiceHeaderType();
        invoice.invoiceHeader.setSeries(erpInvoiceDoc.getHeader().serie);
        invoice.invoiceHeader.setCurrency(CurrencyType.EUR);
        invoice.invoiceHeader.setAa(String.valueOf(erpInvoiceDoc.getHeader().number));
        invoice.invoiceHeader.setIssueDate(erpInvoiceDoc.getHeader().date);
        invoice.invoiceHeader.setInvoiceType(invoiceType);

        invoice.invoiceDetails = new InvoiceRowType[erpInvoiceDoc.getLines().size()];
        int i = 0;

        for (DocumentLine erpLine : erpInvoiceDoc.getLines()) {

            InvoiceRowType invoiceDetailEntry = new InvoiceRowType();

            invoiceDetailEntry.setLineNumber(erpLine.lineNumber);

            // The row net comes from the line's baseAmount, while the header-based summary uses
            // netAmount minus taxesAmount.
            invoiceDetailEntry.setNetValue(round(erpLine.baseAmount.doubleValue()*-1, 2));
            invoiceDetailEntry.setVatAmount(round(erpLine.taxesAmount.doubleValue()*-1, 2));

            double vatPercentage = erpLine.getTaxes().get(0).percentage;

            if (vatPercentage == 24) invoiceDetailEntry.setVatCategory(1);
            else if (vatPercentage == 13) invoiceDetailEntry.setVatCategory(2);
            else if (vatPercentage == 6) invoiceDetailEntry.setVatCategory(3);
            else if (vatPercentage == 17) invoiceDetailEntry.setVatCategory(4);
            else if (vatPercentage == 9) invoiceDetailEntry.setVatCategory(5);
            else if (vatPercentage == 4) invoiceDetailEntry.setVatCategory(6);
            else if (vatPercentage == 0) invoiceDetailEntry.setVatCategory(7);


            invoiceDetailEntry.incomeClassification = new ArrayList<IncomeClassificationType>();
            IncomeClassificationType invoicecl = new IncomeClassificationType();
            invoicecl.setClassificationCategory(IncomeClassificationCategoryType.fromValue(erpLine.designation));

            if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_1) {
                invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
            }
            else if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_2) {
                invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_001);
            }
            else if(invoicecl.getClassificationCategory()== IncomeClassificationCategoryType.CATEGORY_1_3) {
                invoicecl.setClassificationType(IncomeClassificationValueType.E_3_561_002);
            }
            // As for the row net value, negation happens before rounding, so a base amount of 0.125 gives -0.12.
            invoicecl.setAmount(round(erpLine.baseAmount.doubleValue()*-1, 2));
            invoicecl.setId((byte)1);
            invoiceDetailEntry.incomeClassification.add(invoicecl);


            invoice.getInvoiceSummary().setTotalNetValue(round(invoice.getInvoiceSummary().getTotalNetValue()+round(erpLine.netAmount.doubleValue()*-1, 2), 2));
            invoice.getInvoiceSummary().setTotalVatAmount(round(invoice.getInvoiceSummary().getTotalVatAmount()+round(erpLine.taxesAmount.doubleValue()*-1, 2), 2));
            invoice.getInvoiceSummary().setTotalGrossValue(round(invoice.getInvoiceSummary().getTotalGrossValue()+round((erpLine.netAmount.doubleValue()*-1)+erpLine.taxesAmount.doubleValue(), 2), 2));


            invoice.invoiceDetails[i] = invoiceDetailEntry;
            i++;
        }

        invoice.paymentMethods = new AadeBookInvoiceType.PaymentMethods();
        invoice.paymentMethods.paymentMethodDetails = new ArrayList<PaymentMethodDetailType>();
        // Payment amounts are negated the same way as in CreateVoidInvoiceDocs.
        for (DocumentPaymentMean fiscalPaymentMean : erpInvoiceDoc.getPaymentMeans()) {
            PaymentMethodDetailType paymentEntry = new PaymentMethodDetailType();
            paymentEntry.amount = fiscalPaymentMean.amount.multiply(BigDecimal.valueOf(-1));
            paymentEntry.type = fiscalPaymentMean.paymentMeanId;

            invoice.paymentMethods.paymentMethodDetails.add(paymentEntry);
        }


        // Summary totals are taken from the document header, replacing the line sums
        invoice.getInvoiceSummary().setTotalVatAmount(round(erpInvoiceDoc.getHeader().taxesAmount.doubleValue()*-1, 2));
        // A netAmount of 124.00 and taxesAmount of 24.00 give VAT -24.0, net -100.0 and gross
        // -124.0, so net plus VAT equals gross by construction.
        invoice.getInvoiceSummary().setTotalNetValue(round((erpInvoiceDoc.getHeader().netAmount.doubleValue()-erpInvoiceDoc.getHeader().taxesAmount.doubleValue())*-1, 2));
        invoice.getInvoiceSummary().setTotalGrossValue(round(erpInvoiceDoc.getHeader().netAmount.doubleValue()*-1, 2));



        // Only the classification sums are built from the rows here. Nothing compares their total
        // with the header-based net value, so the two can differ.
        for(InvoiceRowType rowL: invoice.getInvoiceDetails()) {

            for(IncomeClassificationType incL: rowL.getIncomeClassification()) {

                if(invoice.getInvoiceSummary().getIncomeClassification().size()>0) {
                    boolean found = false;

                    for(IncomeClassificationType incSum: invoice.getInvoiceSummary().getIncomeClassification()){
                        if(incSum.getClassificationCategory().equals(incL.getClassificationCategory())) {
                            incSum.setAmount(round(incSum.getAmount()+incL.getAmount(), 2));
                            found = true;
                        }

                    }

                    if(!found) {
                        IncomeClassificationType classificationType = new IncomeClassificationType();
                        classificationType.setId((byte)(invoice.getInvoiceSummary().getIncomeClassification().size()+1));
                        classificationType.setClassificationType(incL.getClassificationType());
                        classificationType.setClassificationCategory(incL.getClassificationCategory());
                        classificationType.setAmount(incL.getAmount());

                        invoice.getInvoiceSummary().getIncomeClassification().add(classificationType);
                    }

                }
                else {
                    IncomeClassificationType classificationType = new IncomeClassificationType();
                    classificationType.setId((byte)(invoice.getInvoiceSummary().getIncomeClassification().size()+1));
                    classificationType.setClassificationType(incL.getClassificationType());
                    classificationType.setClassificationCategory(incL.getClassificationCategory());
                    classificationType.setAmount(incL.getAmount());

                    invoice.getInvoiceSummary().getIncomeClassification().add(classificationType);
                }

            }


        }


        invoiceDocs.add(invoicesDoc);


        return invoiceDocs;
    }

    /**
     * Scales by 10^precision, rounds to the nearest long with Math.round (which sends halves
     * toward positive infinity), then scales back. For example, round(12.3456, 2) goes 1234.56 to
     * 1235 to 12.35, and round(-0.125, 2) goes -12.5 to -12 to -0.12. A negative precision throws
     * IllegalArgumentException, and precision 0 rounds to whole numbers.
     */
    public static double round(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, precision);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
