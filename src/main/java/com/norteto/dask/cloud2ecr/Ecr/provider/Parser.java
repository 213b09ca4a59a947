/*
 * Turns a point-of-sale Document into a SendRequest holding an invoice with issuer, counterpart,
 * header, detail lines, a summary total and payment methods. Parse handles sales and delivery
 * notes, ParseVoid handles voids with negated quantities and payments, and ParseOrder and
 * ParseCancelOrder handle order tickets. Each one walks the document lines, skips any line whose
 * id is nested as a modifier, folds modifier amounts into the parent, and splits each
 * VAT-inclusive amount into net and VAT with round. Parse then applies an amount discount, calls
 * alignTotalsWithHeader and then syncLevyUnderlyingValues, and reconciles payments against the
 * total. Settings supplies the branch and the terminal responses.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.HioposApi;
import com.norteto.dask.cloud2ecr.ICG.entities.CustomField;
import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.ICGDocumentType;
import com.norteto.dask.cloud2ecr.ICGSeries;
import com.norteto.dask.cloud2ecr.MyData.IncomeClassificationCategoryType;
import com.norteto.dask.cloud2ecr.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and the only field is the constant ALIGN_MAX_DIFF, so calls share no
 * instance state. They do read Settings, and the order methods write a generated orderTicketId
 * back into the Document they are given.
 */
public class Parser {

    /**
     * Builds the full sale or delivery-note request. Header data is filled first, then each kept
     * document line becomes an invoiceDetails entry, then discounts and header alignment adjust
     * those entries. The payments are built last because they are compared with the final invoice
     * total. A line amount is treated as VAT-inclusive: 12.40 at 24% gives 12.40/1.24 = 10.00 net
     * and 2.40 VAT.
     */
    public static SendRequest Parse(Document document) {

        SendRequest sendRequest = new SendRequest();
        // The request id comes from documentId; String.valueOf turns it into text, so a null
        // reference becomes the four letters "null".
        sendRequest.externalSystemId = String.valueOf(document.getHeader().documentId);

        invoice invoice = new invoice();
        invoice.issuer = new issuer();

        // The issuer branch comes from app settings, not from the document, and is reused below as
        // the start branch of a delivery note.
        invoice.issuer.branch = Settings.getMyDataBranch();
        invoice.issuer.city = document.getHeader().getShop().city;
        invoice.issuer.country = "GR";
        invoice.issuer.vatNumber = document.getHeader().getShop().fiscalId;
        // The shop address is split by the two regex helpers, e.g. "Main Street 12A" gives street
        // "Main Street" and number "12A"; an address with no trailing number keeps its full text
        // as the street and gets number "0".
        invoice.issuer.street = extractStreetName(document.getHeader().getShop().address);
        invoice.issuer.streetNumber = extractStreetNumber(document.getHeader().getShop().address);
        invoice.issuer.postalCode = document.getHeader().getShop().postalCode;


        invoice.counterpart = new counterpart();

        // A customer with id 0 and no fiscal id is reported with a fixed VAT number and a fixed
        // name and no address fields. Any other customer must have a non-null countryIso, because
        // isEmpty is called on it.
        if(document.getHeader().getCustomer().customerId == 0 && document.getHeader().getCustomer().fiscalId == null ){
            invoice.counterpart.country = "GR";
            invoice.counterpart.vatNumber = "000000000";
            invoice.counterpart.name = "ΠΕΛΑΤΗΣ ΛΙΑΝΙΚΗΣ";

        } else {
            invoice.counterpart.country = "GR";
            if(!document.getHeader().getCustomer().countryIso.isEmpty()) {
                invoice.counterpart.country = document.getHeader().getCustomer().countryIso;
            }
            invoice.counterpart.vatNumber = document.getHeader().getCustomer().fiscalId;
            invoice.counterpart.name = document.getHeader().getCustomer().name;
            invoice.counterpart.street = extractStreetName(document.getHeader().getCustomer().address);
            invoice.counterpart.streetNumber = extractStreetNumber(document.getHeader().getCustomer().address);
            invoice.counterpart.city = document.getHeader().getCustomer().city;
            invoice.counterpart.postalCode = document.getHeader().getCustomer().postalCode;

            // A custom field keyed "ClientBranch" sets the counterpart branch. The loop does not
            // stop at a match, so the last matching field wins, and Integer.valueOf throws
            // NumberFormatException on a non-numeric value, which leaves Parse. This branch later
            // becomes completeShippingBranch, so this block must run before the delivery-note
            // header.
            if(document.getHeader().getCustomer().getCustomFields() != null && document.getHeader().getCustomer().getCustomFields().size() > 0){

                for(int i=0;i<document.getHeader().getCustomer().getCustomFields().size();i++){
                    if(document.getHeader().getCustomer().getCustomFields().get(i).key.equals("ClientBranch")){
                        invoice.counterpart.branch = Integer.valueOf(document.getHeader().getCustomer().getCustomFields().get(i).value);
                    }
                }
            }
        }


        invoice.invoiceHeader = new invoiceHeader();
        invoice.invoiceHeader.PointOfService = document.getHeader().getPointOfService();
        // Order tickets are linked as correlated invoices only when a non-empty point of service
        // is set; getOrderTickets must return a list, because size is called on it. Delivery-note
        // lines further down may add to the same list.
        if(invoice.invoiceHeader.PointOfService!= null && !invoice.invoiceHeader.PointOfService.isEmpty() && document.getOrderTickets().size() > 0){
            invoice.correlatedInvoices = new ArrayList<>();
            for (String item : document.getOrderTickets()) {
                correlatedInvoice correlatedInvoice = new correlatedInvoice();
                correlatedInvoice.externalSystemId = item;
                invoice.correlatedInvoices.add(correlatedInvoice);
            }
        }

        invoice.invoiceHeader.series = document.getHeader().serie;
        invoice.invoiceHeader.aa = document.getHeader().number;
        invoice.invoiceHeader.issueDateDate = document.getHeader().date;
        invoice.invoiceHeader.issueTimeDate = document.getHeader().time;


        // The issue timestamp joins the date part of one value and the time part of another with a
        // "T"; "HH" gives a 24-hour hour, so a time of 14:05:09 yields "<yyyy-MM-dd>T14:05:09".
        CharSequence Dateresult = DateFormat.format("yyyy-MM-dd", invoice.invoiceHeader.issueDateDate);
        CharSequence DateTime = DateFormat.format("HH:mm:ss", invoice.invoiceHeader.issueTimeDate);
        invoice.invoiceHeader.issueDate = Dateresult.toString() + "T" + DateTime.toString();

        // The document's calendar day is compared with today's in the device's default time zone.
        // When they differ, delayedProcessCode is set to series, a space, and number, e.g. series
        // "A" and number 15 give "A 15".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String documentDate = simpleDateFormat.format(document.getHeader().date);
        String nowDate = simpleDateFormat.format(Calendar.getInstance().getTime());
        if (!nowDate.equals(documentDate)) {
            invoice.delayedProcessCode = invoice.invoiceHeader.series + " " + invoice.invoiceHeader.aa;
        }


        invoice.invoiceHeader.currency = document.getHeader().currencyISOCode;

        invoice.invoiceHeader.invoiceType = document.getHeader().InvoiceType;
        // The header's own type string is kept and its UBL counterpart is derived by
        // getUblInvoiceType.
        invoice.invoiceHeader.invoiceTypeUbl = getUblInvoiceType(invoice.invoiceHeader.invoiceType);

        // Shipping data is added for a standalone delivery note, or for a sale whose customer has
        // the IsDeliveryNote custom field set to true; requiresCombinedDeliveryNote returns false
        // for standalone notes, so the two cases never overlap.
        boolean ShouldAddDeliveryNoteHeader = requiresCombinedDeliveryNote(document);
        if (document.isDeliveryNote || ShouldAddDeliveryNoteHeader) {
            invoice.invoiceHeader.movePurpose = document.getHeader().movePurpose;
            invoice.invoiceHeader.vehicleNumber = document.getHeader().vehicleNumber;
            invoice.invoiceHeader.dispatchDate = document.getHeader().dispatchDate;
            if(document.getHeader().movePurpose == 19){
                invoice.invoiceHeader.otherMovePurposeTitle = document.getHeader().otherMovePurposeTitle;
            }

            // The loading and delivery addresses are copied field by field from the header, with
            // no parsing, unlike the issuer and counterpart addresses.
            invoice.invoiceHeader.otherDeliveryNoteHeader = new OtherDeliveryNoteHeader();

            invoice.invoiceHeader.otherDeliveryNoteHeader.loadingAddress = new address();
            invoice.invoiceHeader.otherDeliveryNoteHeader.loadingAddress.street = document.getHeader().loadingStreet;
            invoice.invoiceHeader.otherDeliveryNoteHeader.loadingAddress.postalCode = document.getHeader().loadingPostalCode;
            invoice.invoiceHeader.otherDeliveryNoteHeader.loadingAddress.city = document.getHeader().loadingCity;
            invoice.invoiceHeader.otherDeliveryNoteHeader.loadingAddress.number = document.getHeader().loadingNumber;

            invoice.invoiceHeader.otherDeliveryNoteHeader.deliveryAddress = new address();
            invoice.invoiceHeader.otherDeliveryNoteHeader.deliveryAddress.street = document.getHeader().deliveryStreet;
            invoice.invoiceHeader.otherDeliveryNoteHeader.deliveryAddress.postalCode = document.getHeader().deliveryPostalCode;
            invoice.invoiceHeader.otherDeliveryNoteHeader.deliveryAddress.city = document.getHeader().deliveryCity;
            invoice.invoiceHeader.otherDeliveryNoteHeader.deliveryAddress.number = document.getHeader().deliveryNumber;

            invoice.invoiceHeader.otherDeliveryNoteHeader.startShippingBranch = Settings.getMyDataBranch();
            // The completion branch is the counterpart branch set from ClientBranch. For the fixed
            // retail customer, or a customer without that field, it keeps whatever default the
            // field holds.
            invoice.invoiceHeader.otherDeliveryNoteHeader.completeShippingBranch = invoice.counterpart.branch;

            // Standalone delivery notes carry no currency.
            if (document.isDeliveryNote) {
                invoice.invoiceHeader.currency = null;
            } else {
                // Combined invoice + delivery note: flag the header as carrying delivery data.
                invoice.invoiceHeader.isDeliveryNote = true;
            }
        }



        // The summary total starts at the field default and is increased per detail line below; it
        // is rounded to cents only after all adjustments.
        invoice.invoiceSummary = new invoiceSummary();

        // A discount with a positive percentage is applied to each line inside the loop. A
        // discount with zero percentage but a positive amountWithTaxes is spread over the lines
        // after the loop. A null discount skips both.
        Discount discount = document.getHeader().getDiscount();

        List<invoiceDetails> detailslist = new ArrayList<>();

        // Lines that must not participate in the discount redistribution
        // (system packaging lines).
        final Set<Integer> discountExcludedIndices = new HashSet<>();

        // Every line id that appears anywhere under another line's modifiers is collected first,
        // so a modifier that also appears in the flat line list is counted only once, through its
        // parent.
        Set<UUID> modifierLineIds = collectModifierLineIds(document.getLines());
        for (DocumentLine documentline : document.getLines()) {

            // A line whose name starts with either delivery-note prefix is not an invoice item.
            // Its remaining text is split on "-", e.g. "Delivery note A-12" gives "A" and "12",
            // and the GUID returned by GetDeliveryNoteGuid with the configured credentials becomes
            // a correlated invoice.
            if (documentline.name.startsWith("Δελτίο Αποστολής") || documentline.name.startsWith("Delivery note")) {
                try {
                    if (invoice.correlatedInvoices == null) {
                        invoice.correlatedInvoices = new ArrayList<>();
                    }
                    correlatedInvoice correlatedInvoice = new correlatedInvoice();
                    String OrderNumber = documentline.name.replace("Δελτίο Αποστολής", "").replace("Delivery note", "").trim();
                    String[] parts = OrderNumber.split("-");

                    correlatedInvoice.externalSystemId = HioposApi.GetDeliveryNoteGuid(Settings.getHioposApiUsername(), Settings.getHioposApiPassword(), parts[0].trim(), parts[1].trim());
                    invoice.correlatedInvoices.add(correlatedInvoice);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                continue;
            }


            // modifier lines are counted together with their parent line
            if (documentline.lineId != null && modifierLineIds.contains(documentline.lineId)) {
                continue;
            }

            // Only the line price and the prices of its direct modifiers are added here; deeper
            // modifiers do not count toward this zero-price test. price must be non-null, because
            // doubleValue is called on it.
            double PriceAmount = documentline.price.doubleValue();
            if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                for (DocumentLine modifierLine : documentline.getModifiers()) {
                    if (modifierLine.price != null) {
                        PriceAmount += modifierLine.price.doubleValue();
                    }
                }
            }
            if (document.getHeader().documentTypeId == 2 && PriceAmount == 0) { // zero-priced lines are skipped for document type 2
                continue;
            }

            invoiceDetails invoiceDetails = new invoiceDetails();


            invoiceDetails.lineNumber = documentline.lineNumber;

            invoiceDetails.quantity = documentline.units;

            invoiceDetails.entityName = documentline.name;
            invoiceDetails.lineComments = documentline.name;

            // Only the first tax entry is read, so getTaxes must hold at least one. A rate outside
            // the seven listed leaves vatCategory at its default and vatCategoryUbl null. A 0%
            // rate also copies the exemption codes from that tax.
            double vatpercent = documentline.getTaxes().get(0).percentage;
            if (vatpercent == 24) {
                invoiceDetails.vatCategory = 1;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 13) {
                invoiceDetails.vatCategory = 2;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 6) {
                invoiceDetails.vatCategory = 3;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 17) {
                invoiceDetails.vatCategory = 4;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 9) {
                invoiceDetails.vatCategory = 5;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 4) {
                invoiceDetails.vatCategory = 6;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 0) {
                invoiceDetails.vatCategory = 7;
                invoiceDetails.vatCategoryUbl = "E";
                invoiceDetails.vatExemption = documentline.getTaxes().get(0).vatExcemption;
                invoiceDetails.vatExemptionUbl = documentline.getTaxes().get(0).vatExcemptionUbl;
            }

            // A standalone delivery note carries quantities only: net, VAT and percent are zero,
            // so it adds nothing to the total.
            if (document.isDeliveryNote) {
                invoiceDetails.netValue = 0.0;
                invoiceDetails.vatAmount = 0.0;
                invoiceDetails.vatPercent = 0.0;
            } else {
                // A percentage discount reduces each line except packaging lines (lineType 5). The
                // base is the line netAmount plus the netAmount of its modifiers, up to three
                // levels deep, each rounded to cents. Example: 10.00 plus a 2.40 modifier gives
                // 12.40; a 10% discount leaves 11.16, VAT 11.16 - 11.16/1.24 = 2.16, and net 9.00.
                if (discount != null && discount.percentage > 0.0 && !isSystemPackagingLine(documentline)) {
                    double TotalBeforeDiscount = round(documentline.netAmount.doubleValue(), 2);
                    if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                        for (DocumentLine modifierLine : documentline.getModifiers()) {
                            if (modifierLine.netAmount != null) {
                                TotalBeforeDiscount += round(modifierLine.netAmount.doubleValue(), 2);
                            }
                            if (modifierLine.getModifiers() != null && modifierLine.getModifiers().size() > 0) {
                                for (DocumentLine secondModifierLine : modifierLine.getModifiers()) { // support max 3 levels
                                    if (secondModifierLine.netAmount != null) {
                                        TotalBeforeDiscount += round(secondModifierLine.netAmount.doubleValue(), 2);
                                    }
                                    if (secondModifierLine.getModifiers() != null && secondModifierLine.getModifiers().size() > 0) {
                                        for (DocumentLine thirdModifierLine : secondModifierLine.getModifiers()) { // support max 3 levels
                                            if (thirdModifierLine.netAmount != null) {
                                                TotalBeforeDiscount += round(thirdModifierLine.netAmount.doubleValue(), 2);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // Net is taken as the rounded total minus the rounded VAT rather than computed
                    // on its own, so net plus VAT always equals the discounted total to the cent.
                    double CurrentDiscount = TotalBeforeDiscount * discount.percentage / 100;
                    double TotalAfterDiscount = round(TotalBeforeDiscount - CurrentDiscount, 2);

                    invoiceDetails.vatAmount = round(TotalAfterDiscount - (TotalAfterDiscount / (1 + (vatpercent / 100))), 2);
                    invoiceDetails.netValue = TotalAfterDiscount - invoiceDetails.vatAmount;
                    invoiceDetails.netValue = round(invoiceDetails.netValue, 2);
                } else {
                    // The undiscounted path sums the same three modifier levels, and here the
                    // deeper levels are visited even when a modifier has no netAmount of its own.
                    double TotalBeforeDiscount = round(documentline.netAmount.doubleValue(), 2);
                    if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                        for (DocumentLine modifierLine : documentline.getModifiers()) {
                            if (modifierLine.netAmount != null) {
                                TotalBeforeDiscount += round(modifierLine.netAmount.doubleValue(), 2);
                            }
                            if (modifierLine.getModifiers() != null && modifierLine.getModifiers().size() > 0) {
                                for (DocumentLine secondModifierLine : modifierLine.getModifiers()) { // support max 3 levels
                                    if (secondModifierLine.netAmount != null) {
                                        TotalBeforeDiscount += round(secondModifierLine.netAmount.doubleValue(), 2);
                                    }
                                    if (secondModifierLine.getModifiers() != null && secondModifierLine.getModifiers().size() > 0) {
                                        for (DocumentLine thirdModifierLine : secondModifierLine.getModifiers()) { // support max 3 levels
                                            if (thirdModifierLine.netAmount != null) {
                                                TotalBeforeDiscount += round(thirdModifierLine.netAmount.doubleValue(), 2);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    invoiceDetails.vatAmount = round(TotalBeforeDiscount - (TotalBeforeDiscount / (1 + (vatpercent / 100))), 2);
                    invoiceDetails.netValue = TotalBeforeDiscount - invoiceDetails.vatAmount;
                    invoiceDetails.netValue = round(invoiceDetails.netValue, 2);
                }

                // vatPercent is set only here, so lines of standalone delivery notes keep 0 while
                // their vatCategory still reflects the tax rate.
                invoiceDetails.vatPercent = vatpercent;
            }

            // measureInitials must be non-null, because equals is called on it. Both "kg" and "mg"
            // map to unit 2/"KGM", and any unlisted unit falls back to 1/"H87", the same as "uds".
            if (documentline.measureInitials.equals("uds")) {
                invoiceDetails.measurementUnit = 1;
                invoiceDetails.measurementUnitUbl = "H87";
            } else if (documentline.measureInitials.equals("kg")) {
                invoiceDetails.measurementUnit = 2;
                invoiceDetails.measurementUnitUbl = "KGM";
            } else if (documentline.measureInitials.equals("mg")) {
                invoiceDetails.measurementUnit = 2;
                invoiceDetails.measurementUnitUbl = "KGM";
            } else if (documentline.measureInitials.equals("lt")) {
                invoiceDetails.measurementUnit = 3;
                invoiceDetails.measurementUnitUbl = "LTR";
            } else if (documentline.measureInitials.equals("mtr")) {
                invoiceDetails.measurementUnit = 4;
                invoiceDetails.measurementUnitUbl = "MTR";
            } else if (documentline.measureInitials.equals("pcs")) {
                invoiceDetails.measurementUnit = 5;
                invoiceDetails.measurementUnitUbl = "MTK";
            } else if (documentline.measureInitials.equals("MTQ")) {
                invoiceDetails.measurementUnit = 6;
                invoiceDetails.measurementUnitUbl = "MTQ";
            } else if (documentline.measureInitials.equals("EA")) {
                invoiceDetails.measurementUnit = 7;
                invoiceDetails.measurementUnitUbl = "EA";
            } else {
                invoiceDetails.measurementUnit = 1;
                invoiceDetails.measurementUnitUbl = "H87";
            }

            // Delivery-note lines get category "category3" and no type, and the income
            // classification below is skipped for them.
            if (document.isDeliveryNote) {
                invoiceDetails.classificationType = null;
                invoiceDetails.classificationCategory = "category3";
            } else {

                // The classification type depends on the document type resolved from
                // documentTypeId. Any type not listed keeps classificationType null, and the
                // category is still chosen from the line designation below.
                switch (ICGSeries.GetDocumentType(document.getHeader().documentTypeId)) {
                    case Receipt:   //Λιανικής
                        invoiceDetails.classificationType = "E3_561_003";
                        break;
                    case ServiceReceipt:   //Παροχής Υπηρεσιών
                        invoiceDetails.classificationType = "E3_561_003";
                        break;
                    case VoidReceipt:
                        invoiceDetails.classificationType = "E3_561_003";
                        break;
                    case Invoice:   //Τιμολόγιο
                        invoiceDetails.classificationType = "E3_561_001";
                        break;
                    case CancelInvoice:
                        invoiceDetails.classificationType = "E3_561_001";
                        break;
                    case SelfReceipt:   //ΛιανικήςΠελάτη
                        invoiceDetails.classificationType = "E3_595";
                        break;
                    default:
                        break;
                }

                IncomeClassificationCategoryType incomeClassificationCategoryType = IncomeClassificationCategoryType.fromValue(documentline.designation);

                // A self-receipt document overrides both fields for every line, whatever its
                // designation. For other types, a designation outside the three listed categories
                // leaves classificationCategory null.
                if(ICGSeries.GetDocumentType(document.getHeader().documentTypeId) == ICGDocumentType.SelfReceipt){
                    invoiceDetails.classificationCategory = "category1_6";
                    invoiceDetails.classificationType = "E3_595";
                } else {
                    switch (incomeClassificationCategoryType) {
                        case CATEGORY_1_1:
                            invoiceDetails.classificationCategory = "category1_1";
                            break;
                        case CATEGORY_1_2:
                            invoiceDetails.classificationCategory = "category1_2";
                            break;
                        case CATEGORY_1_3:
                            invoiceDetails.classificationCategory = "category1_3";
                            break;
                        default:
                            break;
                    }
                }

                // A levy line is marked with recType 2 and given taxInfo, its tax category coming
                // from levyTaxCategory, and its classification is cleared. underlyingValue is
                // refreshed after discounts and alignment by syncLevyUnderlyingValues, because
                // those steps can change netValue.
                if (isEnvironmentalLevy(documentline)) {
                    invoiceDetails.recType = 2;
                    invoiceDetails.taxInfo = new taxInfo();
                    invoiceDetails.taxInfo.taxCategory = levyTaxCategory(documentline);
                    invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                    invoiceDetails.taxInfo.underlyingValue = invoiceDetails.netValue;

                    invoiceDetails.classificationCategory = null;
                    invoiceDetails.classificationType = null;
                }



                // These two text checks run after the designation and levy steps, so a matching
                // classification overrides those values; neither text is one of the levy texts, so
                // a line can match only one of them.
                if (documentline.classification != null && documentline.classification.equals("Λοιπά συνήθη έσοδα")) {
                    invoiceDetails.classificationCategory = "category1_5";
                    invoiceDetails.classificationType = "E3_562";
                }

                if (documentline.classification != null && documentline.classification.equals("Λοιπά Πληροφοριακά Στοιχεία Εσόδων")) {
                    invoiceDetails.classificationCategory = "category1_95";
                    invoiceDetails.classificationType = null;
                }

            }
            // The running total adds each line's net plus VAT without rounding; the sum is rounded
            // once at the end, after the discount and alignment steps have changed it.
            invoice.invoiceSummary.totalValue = invoice.invoiceSummary.totalValue + (invoiceDetails.netValue + invoiceDetails.vatAmount);

            // Packaging lines are excluded from the discount redistribution
            if (isSystemPackagingLine(documentline)) {
                // The index is taken before add, so it equals the position the packaging line will
                // occupy in detailslist.
                discountExcludedIndices.add(detailslist.size());
            }
            detailslist.add(invoiceDetails);

        }

        // An amount discount, used when the percentage is exactly zero, is spread over lines with
        // positive net that are not packaging lines, in proportion to their net value. Example:
        // 3.00 over nets 10.00 and 20.00 gives shares 1.00 and 2.00, with the last share taken as
        // the remainder.
        if (discount != null && discount.percentage == 0.0 && discount.amountWithTaxes != null && discount.amountWithTaxes.doubleValue() > 0.0) {
            List<Integer> eligibleIndices = new ArrayList<>();
            double eligibleTotal = 0.0;

            for (int i = 0; i < detailslist.size(); i++) {
                if (detailslist.get(i).netValue > 0 && !discountExcludedIndices.contains(i)) {
                    eligibleIndices.add(i);
                    eligibleTotal += detailslist.get(i).netValue;
                }
            }

            double discountTotal = round(discount.amountWithTaxes.doubleValue(), 2);
            double allocatedDiscount = 0.0;

            for (int i = 0; i < eligibleIndices.size(); i++) {
                invoiceDetails detail = detailslist.get(eligibleIndices.get(i));
                // Each share is VAT-inclusive and is split with the line's own rate: a 1.00 share
                // at 24% becomes round(1.00/1.24) = 0.81 off the net and 0.19 off the VAT.
                double vatMultiplier = detail.vatPercent / 100.0;

                // Last item gets the remainder to avoid rounding drift
                double lineShare;
                // The last eligible line takes the total minus what earlier lines received, so the
                // shares add up exactly to discountTotal despite the per-share rounding.
                if (i == eligibleIndices.size() - 1) {
                    lineShare = round(discountTotal - allocatedDiscount, 2);
                } else {
                    lineShare = round(discountTotal * (detail.netValue / eligibleTotal), 2);
                }

                double lineDiscountNet = round(lineShare / (1 + vatMultiplier), 2);
                double lineDiscountVat = round(lineShare - lineDiscountNet, 2);

                detail.netValue = round(detail.netValue - lineDiscountNet, 2);
                detail.vatAmount = round(detail.vatAmount - lineDiscountVat, 2);

                allocatedDiscount += lineShare;
            }

            // The header total is lowered by the full discount, even when no line was eligible and
            // no share was applied.
            invoice.invoiceSummary.totalValue = round(invoice.invoiceSummary.totalValue - discountTotal, 2);
        }

        // Align the line totals with the header amount within the allowed difference.
        if (discount != null && (discount.percentage > 0.0 || (discount.amountWithTaxes != null && discount.amountWithTaxes.doubleValue() > 0.0))) {
            alignTotalsWithHeader(document, invoice, detailslist, discountExcludedIndices);
        }
        // This must follow the discount and alignment steps so that each levy line's
        // underlyingValue matches its final netValue.
        syncLevyUnderlyingValues(detailslist);

        invoice.invoiceSummary.totalValue = round(invoice.invoiceSummary.totalValue, 2);

        // The list is copied to the array in order, so line order matches the order of the kept
        // document lines.
        invoice.invoiceDetails = new invoiceDetails[detailslist.size()];
        int i = 0;
        for (invoiceDetails invoiceDetails1 : detailslist) {
            invoice.invoiceDetails[i] = invoiceDetails1;
            i++;
        }

        invoice.paymentMethods = new ArrayList<>();

        // sum all payment methods, skip in delivery notes
        double sumPayments = 0.0;
        // Delivery notes get an empty payment list and a payment sum of 0, which matches their
        // zero total.
        if (!document.isDeliveryNote) {
            // A document without payment means still sends one type-3 payment of 0.0; sumPayments
            // stays 0, so any nonzero total reaches the reconciliation below.
            if (document.getPaymentMeans() == null || document.getPaymentMeans().size() == 0) {
                paymentMethods p = new paymentMethods();
                p.amount = 0.0;
                p.type = 3;
                p.tipAmount = 0.0;
                invoice.paymentMethods.add(p);
            } else {
                for (DocumentPaymentMean documentPaymentMean : document.getPaymentMeans()) {
                    // Zero-amount payment means are left out entirely and do not count toward
                    // sumPayments.
                    if (documentPaymentMean.amount.doubleValue() == 0) continue;

                    paymentMethods p = new paymentMethods();
                    p.amount = round(documentPaymentMean.amount.doubleValue(), 2);
                    // The flags are checked in a fixed order, so a mean flagged both as credit and
                    // as deposit gets type 5.
                    if (documentPaymentMean.isCreditPayment) {
                        p.type = 5;
                    } else if (documentPaymentMean.isDepositPayment) {
                        p.type = 6;
                    } else if (documentPaymentMean.isOfflineCardPayment) {
                        p.type = 7;
                    } else {
                        p.type = 3;
                    }
                    if (documentPaymentMean.tipAmount != null) {
                        p.tipAmount = documentPaymentMean.tipAmount.doubleValue();
                    }

                    // For a terminal-linked payment, the last terminal response decides the type:
                    // 8 when its PaymentType is 1, otherwise 7, and its signature and transaction
                    // id are copied. The amount is taken unrounded. Without a stored response the
                    // type is 7 and there is no transaction id.
                    if (documentPaymentMean.connectWithEft) {
                        PosTransactionResponse pos = Settings.getLastPosTransactionResponse();
                        if (pos != null)
                        {
                            if (pos.PaymentType == 1) {
                                p.type = 8;
                            } else {
                                p.type = 7;
                            }

                            p.signature = pos.ProviderSignature;
                            // A signature on the payment mean replaces the response signature with
                            // the one stored in Settings; the mean's own signature value is not
                            // sent.
                            if (documentPaymentMean.signature != null) {
                                p.signature = Settings.getLastProviderSignature();
                            }

                            p.transactionId = pos.AadeTransactionId;
                            p.amount = documentPaymentMean.amount.doubleValue();
                        }
                        else
                        {
                            p.type = 7;
                            p.amount = documentPaymentMean.amount.doubleValue();
                        }
                    }
                    sumPayments += p.amount;

                    invoice.paymentMethods.add(p);
                }
            }
        }

        // if total is different from sum of payment methods,
        // a small difference is added to the last payment, a larger one is only logged
        if (sumPayments != invoice.invoiceSummary.totalValue){

            if (Math.abs(sumPayments - invoice.invoiceSummary.totalValue) > ALIGN_MAX_DIFF
                    || Math.abs(invoice.invoiceSummary.totalValue - sumPayments) > ALIGN_MAX_DIFF) {
                AppLogger.error("Total payment amount ("
                        + sumPayments + ") does not match invoice total value (" + invoice.invoiceSummary.totalValue + "). "
                        + "Adjusting last payment method.");
            } else if (invoice.paymentMethods.size() > 0) {

                paymentMethods p = invoice.paymentMethods.get(invoice.paymentMethods.size()-1);

                if(p.type != 7){
                    double amount = round(invoice.invoiceSummary.totalValue - sumPayments,2);
                    p.amount += amount;
                } else {
                    if(p.transactionId == null || p.transactionId.isEmpty()) {
                        double amount = round(invoice.invoiceSummary.totalValue - sumPayments, 2);
                        p.amount += amount;
                    }
                }

            }
        }

        // The invoice is wrapped in invoiceBase and attached as the request source; the Gson
        // instance is not used to build the result.
        invoiceBase invoiceBase = new invoiceBase();
        invoiceBase.invoice = invoice;

        Gson gson = new Gson();

        sendRequest.source = invoiceBase;

        return sendRequest;

    }


    /**
     * Returns false for a standalone delivery note, so Parse never adds the combined-note flag to
     * one. Otherwise the first custom field keyed "IsDeliveryNote" decides through
     * Boolean.parseBoolean, which accepts "true" in any letter case and treats any other text, or
     * null, as false. A missing customer or field list gives false.
     */
    public static boolean requiresCombinedDeliveryNote(Document document) {

        if (document.isDeliveryNote) {
            return false;
        }
        Customer customer = document.getHeader().getCustomer();
        if (customer != null && customer.getCustomFields() != null) {
            for (CustomField customField : customer.getCustomFields()) {
                if (customField.key.equals("IsDeliveryNote")) {
                    return Boolean.parseBoolean(customField.value);
                }
            }
        }
        return false;
    }


    /**
     * Returns true in exactly the two cases in which Parse fills the delivery-note header.
     */
    public static boolean requiresShippingInfo(Document document) {
        return document.isDeliveryNote || requiresCombinedDeliveryNote(document);
    }

    /**
     * Returns the trailing digits of the trimmed address together with any letters that follow
     * them, e.g. "Oak Road 7 b" gives "7 b". Returns "0" for a null or empty address or when no
     * digits are found, so callers never receive null.
     */
    public static String extractStreetNumber(String address) {
        if (address == null || address.isEmpty()) return "0";

        String trimmed = address.trim();

        // Look for the number at the end: "Street Name 12" or "Street Name 12A"
        Pattern pattern = Pattern.compile("(\\d+\\s*[A-Za-zΑ-Ωα-ω]*)$");
        Matcher matcher = pattern.matcher(trimmed);
        String result = null;

        if (matcher.find()) {
            result = matcher.group(1).trim();
        }

        if (result == null || result.isEmpty()) {
            return "0";
        }

        return result;
    }

    /**
     * Returns the trimmed address with the trailing number part removed, e.g. "Main Street 12A"
     * gives "Main Street". It returns null for a null or empty address, the whole trimmed text
     * when no number ends it, and an empty string when the address is only a number such as "12".
     */
    public static String extractStreetName(String address) {
        if (address == null || address.isEmpty()) return null;

        String trimmed = address.trim();

        // Find the number-at-the-end pattern and split there
        Pattern pattern = Pattern.compile("\\s*\\d+\\s*[A-Za-zΑ-Ωα-ω]*$");
        Matcher matcher = pattern.matcher(trimmed);

        if (matcher.find()) {
            String streetName = trimmed.substring(0, matcher.start()).trim();
            return streetName;
        }

        return trimmed;
    }


    /**
     * Builds the request for a void. It shares Parse's header setup but omits delivery-note data,
     * correlated invoices, the amount discount, alignment and payment reconciliation. Every amount
     * is forced positive, the quantity is negated, and payments are negated.
     */
    public static SendRequest ParseVoid(Document document) {

        SendRequest sendRequest = new SendRequest();
        sendRequest.externalSystemId = String.valueOf(document.getHeader().documentId);

        invoice invoice = new invoice();
        invoice.issuer = new issuer();

        invoice.issuer.branch = Settings.getMyDataBranch();
        invoice.issuer.city = document.getHeader().getShop().city;
        invoice.issuer.country = "GR";
        invoice.issuer.vatNumber = document.getHeader().getShop().fiscalId;

        invoice.counterpart = new counterpart();

        if(document.getHeader().getCustomer().customerId == 0 && document.getHeader().getCustomer().fiscalId == null ){
            invoice.counterpart.country = "GR";
            invoice.counterpart.vatNumber = "000000000";
            invoice.counterpart.name = "ΠΕΛΑΤΗΣ ΛΙΑΝΙΚΗΣ";

        } else {
            invoice.counterpart.country = "GR";
            if(!document.getHeader().getCustomer().countryIso.isEmpty()) {
                invoice.counterpart.country = document.getHeader().getCustomer().countryIso;
            }
            invoice.counterpart.vatNumber = document.getHeader().getCustomer().fiscalId;
            invoice.counterpart.name = document.getHeader().getCustomer().name;
            invoice.counterpart.street = extractStreetName(document.getHeader().getCustomer().address);
            invoice.counterpart.streetNumber = extractStreetNumber(document.getHeader().getCustomer().address);
            invoice.counterpart.city = document.getHeader().getCustomer().city;
            invoice.counterpart.postalCode = document.getHeader().getCustomer().postalCode;

            if(document.getHeader().getCustomer().getCustomFields() != null && document.getHeader().getCustomer().getCustomFields().size() > 0){

                for(int i=0;i<document.getHeader().getCustomer().getCustomFields().size();i++){
                    if(document.getHeader().getCustomer().getCustomFields().get(i).key.equals("ClientBranch")){
                        invoice.counterpart.branch = Integer.valueOf(document.getHeader().getCustomer().getCustomFields().get(i).value);
                    }
                }
            }
        }


        invoice.invoiceHeader = new invoiceHeader();
        invoice.invoiceHeader.series = document.getHeader().serie;
        invoice.invoiceHeader.aa = document.getHeader().number;
        invoice.invoiceHeader.issueDateDate = document.getHeader().date;
        invoice.invoiceHeader.issueTimeDate = document.getHeader().time;


        CharSequence Dateresult = DateFormat.format("yyyy-MM-dd", invoice.invoiceHeader.issueDateDate);
        CharSequence DateTime = DateFormat.format("HH:mm:ss", invoice.invoiceHeader.issueTimeDate);
        invoice.invoiceHeader.issueDate = Dateresult.toString() + "T" + DateTime.toString();

        invoice.invoiceHeader.currency = document.getHeader().currencyISOCode;


        invoice.invoiceHeader.invoiceType = document.getHeader().InvoiceType;
        invoice.invoiceHeader.invoiceTypeUbl = getUblInvoiceType(invoice.invoiceHeader.invoiceType);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String documentDate = simpleDateFormat.format(document.getHeader().date);
        String nowDate = simpleDateFormat.format(Calendar.getInstance().getTime());
        if (!nowDate.equals(documentDate)) {
            invoice.delayedProcessCode = invoice.invoiceHeader.series + " " + invoice.invoiceHeader.aa;
        }


        invoice.invoiceSummary = new invoiceSummary();

        Discount discount = document.getHeader().getDiscount();

        List<invoiceDetails> detailslist = new ArrayList<>();

        Set<UUID> modifierLineIds = collectModifierLineIds(document.getLines());
        for (DocumentLine documentline : document.getLines()) {

            if (documentline.lineId != null && modifierLineIds.contains(documentline.lineId)) continue;

            invoiceDetails invoiceDetails = new invoiceDetails();


            invoiceDetails.lineNumber = documentline.lineNumber;

            // Negation is unconditional: 2 units become -2.0, and a line already at -2 becomes
            // 2.0.
            invoiceDetails.quantity = documentline.units * -1.0;

            invoiceDetails.entityName = documentline.name;

            double vatpercent = documentline.getTaxes().get(0).percentage;
            if (vatpercent == 24) {
                invoiceDetails.vatCategory = 1;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 13) {
                invoiceDetails.vatCategory = 2;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 6) {
                invoiceDetails.vatCategory = 3;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 17) {
                invoiceDetails.vatCategory = 4;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 9) {
                invoiceDetails.vatCategory = 5;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 4) {
                invoiceDetails.vatCategory = 6;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 0) {
                invoiceDetails.vatCategory = 7;
                invoiceDetails.vatCategoryUbl = "E";
                invoiceDetails.vatExemption = documentline.getTaxes().get(0).vatExcemption;
                invoiceDetails.vatExemptionUbl = documentline.getTaxes().get(0).vatExcemptionUbl;
            }

            // Each component is made positive before summing, so a voided line of -12.40 is
            // treated as 12.40, giving 2.40 VAT at 24% and 10.00 net. In this discounted branch,
            // second- and third-level modifiers are read only when the first-level modifier has a
            // netAmount.
            if (discount != null && discount.percentage > 0.0 && !isSystemPackagingLine(documentline)) {
                double TotalBeforeDiscount = round(documentline.netAmount.doubleValue(), 2);
                if(TotalBeforeDiscount<0){
                    TotalBeforeDiscount*=-1;
                }
                if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                    for (DocumentLine modifierLine : documentline.getModifiers()) {
                        if (modifierLine.netAmount != null) {
                            double netAmount = modifierLine.netAmount.doubleValue();
                            if(netAmount<0){
                                netAmount*=-1;
                            }
                            TotalBeforeDiscount += round(netAmount, 2);
                            if (modifierLine.getModifiers() != null && modifierLine.getModifiers().size() > 0) {
                                for (DocumentLine secondModifierLine : modifierLine.getModifiers()) { // support max 3 levels
                                    if (secondModifierLine.netAmount != null) {
                                        double secondNetAmount = secondModifierLine.netAmount.doubleValue();
                                        if(secondNetAmount<0){
                                            secondNetAmount*=-1;
                                        }
                                        TotalBeforeDiscount += round(secondNetAmount, 2);
                                    }
                                    if (secondModifierLine.getModifiers() != null && secondModifierLine.getModifiers().size() > 0) {
                                        for (DocumentLine thirdModifierLine : secondModifierLine.getModifiers()) { // support max 3 levels
                                            if (thirdModifierLine.netAmount != null) {
                                                double thirdNetAmount = thirdModifierLine.netAmount.doubleValue();
                                                if(thirdNetAmount<0){
                                                    thirdNetAmount*=-1;
                                                }
                                                TotalBeforeDiscount += round(thirdNetAmount, 2);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                // The total is already a sum of non-negative parts, so it can only be negative
                // when a rounded part is; this check keeps the split below working on a positive
                // base.
                if(TotalBeforeDiscount<0){
                    TotalBeforeDiscount*=-1;
                }
                double CurrentDiscount = TotalBeforeDiscount * discount.percentage / 100;
                double TotalAfterDiscount = round(TotalBeforeDiscount - CurrentDiscount, 2);

                invoiceDetails.vatAmount = round(TotalAfterDiscount - (TotalAfterDiscount / (1 + (vatpercent / 100))), 2);
                if (invoiceDetails.vatAmount < 0) {
                    invoiceDetails.vatAmount = invoiceDetails.vatAmount * -1;
                }
                invoiceDetails.netValue = TotalAfterDiscount - invoiceDetails.vatAmount;
                invoiceDetails.netValue = round(invoiceDetails.netValue, 2);
            } else {
                double TotalBeforeDiscount = round(documentline.netAmount.doubleValue(), 2);
                if(TotalBeforeDiscount<0){
                    TotalBeforeDiscount*=-1;
                }
                if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                    for (DocumentLine modifierLine : documentline.getModifiers()) {
                        if (modifierLine.netAmount != null) {
                            double netAmount = modifierLine.netAmount.doubleValue();
                            if(netAmount<0){
                                netAmount*=-1;
                            }
                            TotalBeforeDiscount += round(netAmount, 2);
                        }
                        if (modifierLine.getModifiers() != null && modifierLine.getModifiers().size() > 0) {
                            for (DocumentLine secondModifierLine : modifierLine.getModifiers()) { // support max 3 levels
                                if (secondModifierLine.netAmount != null) {
                                    double netAmount = secondModifierLine.netAmount.doubleValue();
                                    if(netAmount<0){
                                        netAmount*=-1;
                                    }
                                    TotalBeforeDiscount += round(netAmount, 2);
                                }
                                if (secondModifierLine.getModifiers() != null && secondModifierLine.getModifiers().size() > 0) {
                                    for (DocumentLine thirdModifierLine : secondModifierLine.getModifiers()) { // support max 3 levels
                                        if (thirdModifierLine.netAmount != null) {
                                            double netAmount = thirdModifierLine.netAmount.doubleValue();
                                            if(netAmount<0){
                                                netAmount*=-1;
                                            }
                                            TotalBeforeDiscount += round(netAmount, 2);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                if(TotalBeforeDiscount<0){
                    TotalBeforeDiscount*=-1;
                }
                invoiceDetails.vatAmount = round(TotalBeforeDiscount - (TotalBeforeDiscount / (1 + (vatpercent / 100))), 2);

                if(invoiceDetails.vatAmount<0){
                    invoiceDetails.vatAmount=invoiceDetails.vatAmount *-1;
                }
                invoiceDetails.netValue = TotalBeforeDiscount - invoiceDetails.vatAmount;
                invoiceDetails.netValue = round(invoiceDetails.netValue, 2);
            }
            // Unlike Parse, every void line gets its vatPercent, since no delivery-note case
            // exists here.
            invoiceDetails.vatPercent = vatpercent;

            if (documentline.measureInitials.equals("uds")) {
                invoiceDetails.measurementUnit = 1;
                invoiceDetails.measurementUnitUbl = "H87";
            } else if (documentline.measureInitials.equals("kg")) {
                invoiceDetails.measurementUnit = 2;
                invoiceDetails.measurementUnitUbl = "KGM";
            } else if (documentline.measureInitials.equals("mg")) {
                invoiceDetails.measurementUnit = 2;
                invoiceDetails.measurementUnitUbl = "KGM";
            } else if (documentline.measureInitials.equals("lt")) {
                invoiceDetails.measurementUnit = 3;
                invoiceDetails.measurementUnitUbl = "LTR";
            } else if (documentline.measureInitials.equals("mtr")) {
                invoiceDetails.measurementUnit = 4;
                invoiceDetails.measurementUnitUbl = "MTR";
            } else if (documentline.measureInitials.equals("pcs")) {
                invoiceDetails.measurementUnit = 5;
                invoiceDetails.measurementUnitUbl = "MTK";
            } else if (documentline.measureInitials.equals("MTQ")) {
                invoiceDetails.measurementUnit = 6;
                invoiceDetails.measurementUnitUbl = "MTQ";
            } else if (documentline.measureInitials.equals("EA")) {
                invoiceDetails.measurementUnit = 7;
                invoiceDetails.measurementUnitUbl = "EA";
            } else {
                invoiceDetails.measurementUnit = 1;
                invoiceDetails.measurementUnitUbl = "H87";
            }

            // ServiceReceipt is not listed here, so for that type only the designation-based
            // category is set and classificationType stays null.
            switch (ICGSeries.GetDocumentType(document.getHeader().documentTypeId)) {
                case Receipt:   //Λιανικής
                    invoiceDetails.classificationType = "E3_561_003";
                    break;
                case VoidReceipt:
                    invoiceDetails.classificationType = "E3_561_003";
                    break;
                case Invoice:   //Τιμολόγιο
                    invoiceDetails.classificationType = "E3_561_001";
                    break;
                case CancelInvoice:
                    invoiceDetails.classificationType = "E3_561_001";
                    break;
                case SelfReceipt:   //ΛιανικήςΠελάτη
                    invoiceDetails.classificationType = "E3_595";
                    break;
                default:
                    break;
            }

            IncomeClassificationCategoryType incomeClassificationCategoryType = IncomeClassificationCategoryType.fromValue(documentline.designation);
            if(ICGSeries.GetDocumentType(document.getHeader().documentTypeId) == ICGDocumentType.SelfReceipt){
                invoiceDetails.classificationCategory = "category1_6";
                invoiceDetails.classificationType = "E3_595";
            } else {
                switch (incomeClassificationCategoryType) {
                    case CATEGORY_1_1:
                        invoiceDetails.classificationCategory = "category1_1";
                        break;
                    case CATEGORY_1_2:
                        invoiceDetails.classificationCategory = "category1_2";
                        break;
                    case CATEGORY_1_3:
                        invoiceDetails.classificationCategory = "category1_3";
                        break;
                    default:
                        break;
                }
            }

            // The levy detection matches Parse, but the underlyingValue set here is final, because
            // no later step changes netValue in a void.
            if (isEnvironmentalLevy(documentline)) {
                invoiceDetails.recType = 2;
                invoiceDetails.taxInfo = new taxInfo();
                invoiceDetails.taxInfo.taxCategory = levyTaxCategory(documentline);
                invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                invoiceDetails.taxInfo.underlyingValue = invoiceDetails.netValue;

                invoiceDetails.classificationCategory = null;
                invoiceDetails.classificationType = null;
            }

            invoice.invoiceSummary.totalValue = invoice.invoiceSummary.totalValue + (invoiceDetails.netValue + invoiceDetails.vatAmount);

            detailslist.add(invoiceDetails);

        }

        invoice.invoiceSummary.totalValue = round(invoice.invoiceSummary.totalValue, 2);

        invoice.invoiceDetails = new invoiceDetails[detailslist.size()];
        int i = 0;
        for (invoiceDetails invoiceDetails1 : detailslist) {
            invoice.invoiceDetails[i] = invoiceDetails1;
            i++;
        }

        invoice.paymentMethods = new ArrayList<>();
        // getPaymentMeans must return a list, because it is iterated without a null check.
        // Zero-amount means are skipped, and the rest are negated after rounding.
        for (DocumentPaymentMean documentPaymentMean : document.getPaymentMeans()) {

            if(documentPaymentMean.amount.doubleValue() == 0){
                continue;
            }

            paymentMethods p = new paymentMethods();
            p.amount = round(documentPaymentMean.amount.doubleValue(),2) * -1; //original value is positive (100), then we need to make it negative (-100)
            if(documentPaymentMean.isCreditPayment) {
                p.type = 5;
            } else if(documentPaymentMean.isDepositPayment) {
                p.type = 6;
            } else if(documentPaymentMean.isOfflineCardPayment) {
                p.type = 7;
            } else {
                p.type = 3;
            }
            // A terminal-linked payment uses the terminal response list. When it holds more than
            // one entry, the first is removed from that list and the next is used, so [a, b] sends
            // b and leaves [b]. The type is always 7 here, the amount is negated unrounded, and
            // terminal id and code are copied.
            if(documentPaymentMean.connectWithEft) {
                List<PosTransactionResponse> posStack = Settings.getPosTransactionResponses();
                if(posStack != null && posStack.size() > 0) {
                    if (posStack.size() > 1) {
                        posStack.remove(0);
                    }
                    PosTransactionResponse pos = posStack.get(0);

                    p.type = 7;

                    p.signature = pos.ProviderSignature;
                    if(documentPaymentMean.signature != null) {
                        p.signature = Settings.getLastProviderSignature();
                    }
                    p.transactionId = pos.AadeTransactionId;
                    p.amount = documentPaymentMean.amount.doubleValue() * -1;
                    p.terminalId = pos.TerminalId;
                    p.nspCode = pos.NspCode;
                }
            }
            invoice.paymentMethods.add(p);
        }

        invoiceBase invoiceBase = new invoiceBase();
        invoiceBase.invoice = invoice;

        Gson gson = new Gson();

        sendRequest.source = invoiceBase;

        return sendRequest;


    }


    /**
     * Builds the request for an order ticket. Lines keep positive amounts, a negative quantity is
     * turned positive and marked with recType 7, and every line has the same unit and
     * classification. No discount is applied, and payments are sent as absolute values without
     * reconciliation.
     */
    public static SendRequest ParseOrder(Document document) {

        SendRequest sendRequest = new SendRequest();
        sendRequest.externalSystemId = String.valueOf(document.getHeader().orderTicketId);

        // A null orderTicketId becomes the text "null" through String.valueOf, so both that text
        // and an empty id trigger a random UUID. The UUID is also stored back in the header, so
        // later calls with the same Document reuse it.
        if (sendRequest.externalSystemId.equals("null") || sendRequest.externalSystemId.isEmpty()) {
            document.getHeader().orderTicketId = UUID.randomUUID().toString();
            sendRequest.externalSystemId = document.getHeader().orderTicketId;
        }

        invoice invoice = new invoice();
        invoice.issuer = new issuer();

        invoice.issuer.branch = Settings.getMyDataBranch();
        invoice.issuer.city = document.getHeader().getShop().city;
        invoice.issuer.country = "GR";
        invoice.issuer.vatNumber = document.getHeader().getShop().fiscalId;


        invoice.counterpart = new counterpart();

        // For the fixed retail customer the VAT number is an empty string here, and no
        // ClientBranch custom field is read for order tickets.
        if(document.getHeader().getCustomer().customerId == 0 && document.getHeader().getCustomer().fiscalId == null ){
            invoice.counterpart.country = "GR";
            invoice.counterpart.vatNumber = "";
            invoice.counterpart.name = "ΠΕΛΑΤΗΣ ΛΙΑΝΙΚΗΣ";

        } else {
            invoice.counterpart.country = "GR";
            if(!document.getHeader().getCustomer().countryIso.isEmpty()) {
                invoice.counterpart.country = document.getHeader().getCustomer().countryIso;
            }
            invoice.counterpart.vatNumber = document.getHeader().getCustomer().fiscalId;
            invoice.counterpart.name = document.getHeader().getCustomer().name;
            invoice.counterpart.street = extractStreetName(document.getHeader().getCustomer().address);
            invoice.counterpart.streetNumber = extractStreetNumber(document.getHeader().getCustomer().address);
            invoice.counterpart.city = document.getHeader().getCustomer().city;
            invoice.counterpart.postalCode = document.getHeader().getCustomer().postalCode;
        }

        invoice.invoiceHeader = new invoiceHeader();
        invoice.invoiceHeader.series = document.getHeader().serie;
        invoice.invoiceHeader.aa = document.getHeader().number;
        invoice.invoiceHeader.issueDateDate = document.getHeader().date;
        invoice.invoiceHeader.issueTimeDate = document.getHeader().time;
        invoice.invoiceHeader.PointOfService = document.getHeader().getPointOfService();

        CharSequence Dateresult = DateFormat.format("yyyy-MM-dd", invoice.invoiceHeader.issueDateDate);
        CharSequence DateTime = DateFormat.format("HH:mm:ss", invoice.invoiceHeader.issueTimeDate);
        invoice.invoiceHeader.issueDate = Dateresult.toString() + "T" + DateTime.toString();

        invoice.invoiceHeader.currency = document.getHeader().currencyISOCode;


        invoice.invoiceHeader.invoiceType = document.getHeader().InvoiceType;
        invoice.invoiceHeader.invoiceTypeUbl = getUblInvoiceType(invoice.invoiceHeader.invoiceType);


        invoice.invoiceSummary = new invoiceSummary();

        Discount discount = document.getHeader().getDiscount();

        List<invoiceDetails> detailslist = new ArrayList<>();

        Set<UUID> modifierLineIds = collectModifierLineIds(document.getLines());
        for (DocumentLine documentline : document.getLines()) {

            if (documentline.lineId != null && modifierLineIds.contains(documentline.lineId)) continue;

            invoiceDetails invoiceDetails = new invoiceDetails();


            invoiceDetails.lineNumber = documentline.lineNumber;

            // Units of zero also take the else branch, so a zero-quantity line gets quantity -0.0
            // and recType 7.
            if (documentline.units > 0) {
                invoiceDetails.quantity = documentline.units;
            } else {
                invoiceDetails.quantity = documentline.units * -1.0;
                invoiceDetails.recType = 7;
            }

            invoiceDetails.entityName = documentline.name;

            double vatpercent = documentline.getTaxes().get(0).percentage;
            if (vatpercent == 24) {
                invoiceDetails.vatCategory = 1;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 13) {
                invoiceDetails.vatCategory = 2;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 6) {
                invoiceDetails.vatCategory = 3;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 17) {
                invoiceDetails.vatCategory = 4;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 9) {
                invoiceDetails.vatCategory = 5;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 4) {
                invoiceDetails.vatCategory = 6;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 0) {
                invoiceDetails.vatCategory = 7;
                invoiceDetails.vatCategoryUbl = "E";
                invoiceDetails.vatExemption = documentline.getTaxes().get(0).vatExcemption;
                invoiceDetails.vatExemptionUbl = documentline.getTaxes().get(0).vatExcemptionUbl;
            }

            double TotalBeforeDiscount;
            // grossAmount is preferred, with netAmount as the fallback and 0.0 when both are null.
            // Modifiers always add their netAmount, up to three levels deep.
            if(documentline.grossAmount !=null) {
                TotalBeforeDiscount = round(documentline.grossAmount.doubleValue(), 2);
            } else if (documentline.netAmount != null) {
                TotalBeforeDiscount = round(documentline.netAmount.doubleValue(), 2);
            }
            else {
                TotalBeforeDiscount = 0.0;
            }
            if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                for (DocumentLine modifierLine : documentline.getModifiers()) {
                    if (modifierLine.netAmount != null) {
                        TotalBeforeDiscount += round(modifierLine.netAmount.doubleValue(), 2);
                    }
                    if (modifierLine.getModifiers() != null && modifierLine.getModifiers().size() > 0) {
                        for (DocumentLine secondModifierLine : modifierLine.getModifiers()) { // support max 3 levels
                            if (secondModifierLine.netAmount != null) {
                                TotalBeforeDiscount += round(secondModifierLine.netAmount.doubleValue(), 2);
                            }
                            if (secondModifierLine.getModifiers() != null && secondModifierLine.getModifiers().size() > 0) {
                                for (DocumentLine thirdModifierLine : secondModifierLine.getModifiers()) { // support max 3 levels
                                    if (thirdModifierLine.netAmount != null) {
                                        TotalBeforeDiscount += round(thirdModifierLine.netAmount.doubleValue(), 2);
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // The sign is dropped only after the modifiers are summed, e.g. -12.40 plus -2.48
            // gives -14.88, which becomes 14.88 before the net and VAT split.
            if (TotalBeforeDiscount < 0) {
                TotalBeforeDiscount *= -1;
            }
            invoiceDetails.vatAmount = round(TotalBeforeDiscount - (TotalBeforeDiscount / (1 + (vatpercent / 100))), 2);
            if (invoiceDetails.vatAmount < 0) {
                invoiceDetails.vatAmount *= -1;
            }
            invoiceDetails.netValue = TotalBeforeDiscount - invoiceDetails.vatAmount;
            invoiceDetails.netValue = round(invoiceDetails.netValue,2);
            invoiceDetails.vatPercent = vatpercent;

            // order lines use a fixed measurement unit
            invoiceDetails.measurementUnit=1;
            invoiceDetails.measurementUnitUbl = "H87";



            // order lines share the same classification
            invoiceDetails.classificationType="";
            invoiceDetails.classificationCategory="category1_95";
            // Levies are matched only by these exact classification texts, not through
            // isEnvironmentalLevy, so an unclassified packaging line stays an ordinary line here.
            // Two spellings of the contribution text both give tax category 16.
            if (documentline.classification != null && documentline.classification.equals("Περιβαλλοντικό τέλος")) {
                    invoiceDetails.recType = 2;
                    invoiceDetails.taxInfo = new taxInfo();
                    invoiceDetails.taxInfo.taxCategory = 8;
                    invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                    invoiceDetails.taxInfo.underlyingValue=invoiceDetails.netValue;
                    invoiceDetails.classificationCategory=null;
                    invoiceDetails.classificationType=null;
            }

            if (documentline.classification != null && documentline.classification.equals("Εισφορά προστασίας περιβάλλοντος")) {
                invoiceDetails.recType = 2;
                invoiceDetails.taxInfo = new taxInfo();
                invoiceDetails.taxInfo.taxCategory = 16;
                invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                invoiceDetails.taxInfo.underlyingValue = invoiceDetails.netValue;
                invoiceDetails.classificationCategory=null;
                invoiceDetails.classificationType=null;
            }

            if (documentline.classification != null && documentline.classification.equals("Εισφορά προστασίας περβάλλοντος")) {
                invoiceDetails.recType = 2;
                invoiceDetails.taxInfo = new taxInfo();
                invoiceDetails.taxInfo.taxCategory = 16;
                invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                invoiceDetails.taxInfo.underlyingValue = invoiceDetails.netValue;
                invoiceDetails.classificationCategory=null;
                invoiceDetails.classificationType=null;
            }



            // Each addition is rounded at once, so the total stays on whole cents throughout.
            invoice.invoiceSummary.totalValue = round(invoice.invoiceSummary.totalValue + (invoiceDetails.netValue + invoiceDetails.vatAmount),2);

            detailslist.add(invoiceDetails);

        }

        invoice.invoiceDetails = new invoiceDetails[detailslist.size()];
        int i = 0;
        for (invoiceDetails invoiceDetails1 : detailslist) {
            invoice.invoiceDetails[i] = invoiceDetails1;
            i++;
        }

        invoice.invoiceSummary.totalValue = round(invoice.invoiceSummary.totalValue,2);
        invoice.paymentMethods = new ArrayList<>();
        // Unlike Parse and ParseVoid, zero-amount payment means are kept and every amount is made
        // positive. With a terminal response the type becomes 7 and the list is shortened as in
        // ParseVoid.
        for (DocumentPaymentMean documentPaymentMean : document.getPaymentMeans()) {

            paymentMethods p = new paymentMethods();
            p.amount = round(documentPaymentMean.amount.doubleValue(),2);

            if(documentPaymentMean.amount.doubleValue() < 0){
                p.amount = p.amount * -1;
            }

            if(documentPaymentMean.isCreditPayment) {
                p.type = 5;
            } else if(documentPaymentMean.isDepositPayment) {
                p.type = 6;
            } else if(documentPaymentMean.isOfflineCardPayment) {
                p.type = 7;
            } else {
                p.type = 3;
            }
            if(documentPaymentMean.connectWithEft) {
                List<PosTransactionResponse> posStack = Settings.getPosTransactionResponses();
                if(posStack != null && posStack.size() > 0) {
                    if (posStack.size() > 1) {
                        posStack.remove(0);
                    }
                    PosTransactionResponse pos = posStack.get(0);

                    p.type = 7;

                    p.signature = pos.ProviderSignature;
                    if(documentPaymentMean.signature != null) {
                        p.signature = Settings.getLastProviderSignature();
                    }
                    p.transactionId = pos.AadeTransactionId;
                    p.amount = documentPaymentMean.amount.doubleValue();
                    if(p.amount < 0){
                        p.amount = p.amount * -1;
                    }
                    p.terminalId = pos.TerminalId;
                    p.nspCode = pos.NspCode;
                }
            }
            invoice.paymentMethods.add(p);
        }

        invoiceBase invoiceBase = new invoiceBase();
        invoiceBase.invoice = invoice;

        Gson gson = new Gson();

        sendRequest.source = invoiceBase;

        return sendRequest;


    }

    /**
     * Same line handling as ParseOrder, plus CancelConnected = 1 and links to every order ticket,
     * whatever the point of service. The invoice total is then replaced by the header discount
     * amount.
     */
    public static SendRequest ParseCancelOrder(Document document) {

        SendRequest sendRequest = new SendRequest();
        sendRequest.externalSystemId = String.valueOf(document.getHeader().orderTicketId);

        if (sendRequest.externalSystemId.equals("null") || sendRequest.externalSystemId.isEmpty()) {
            document.getHeader().orderTicketId = UUID.randomUUID().toString();
            sendRequest.externalSystemId = document.getHeader().orderTicketId;
        }

        invoice invoice = new invoice();
        invoice.issuer = new issuer();

        invoice.issuer.branch = Settings.getMyDataBranch();
        invoice.issuer.city = document.getHeader().getShop().city;
        invoice.issuer.country = "GR";
        invoice.issuer.vatNumber = document.getHeader().getShop().fiscalId;


        invoice.counterpart = new counterpart();

        if(document.getHeader().getCustomer().customerId == 0 && document.getHeader().getCustomer().fiscalId == null ){
            invoice.counterpart.country = "GR";
            invoice.counterpart.vatNumber = "";
            invoice.counterpart.name = "ΠΕΛΑΤΗΣ ΛΙΑΝΙΚΗΣ";

        } else {
            invoice.counterpart.country = "GR";
            if(!document.getHeader().getCustomer().countryIso.isEmpty()) {
                invoice.counterpart.country = document.getHeader().getCustomer().countryIso;
            }
            invoice.counterpart.vatNumber = document.getHeader().getCustomer().fiscalId;
            invoice.counterpart.name = document.getHeader().getCustomer().name;
            invoice.counterpart.street = extractStreetName(document.getHeader().getCustomer().address);
            invoice.counterpart.streetNumber = extractStreetNumber(document.getHeader().getCustomer().address);
            invoice.counterpart.city = document.getHeader().getCustomer().city;
            invoice.counterpart.postalCode = document.getHeader().getCustomer().postalCode;
        }

        invoice.invoiceHeader = new invoiceHeader();
        invoice.invoiceHeader.CancelConnected = 1;
        invoice.invoiceHeader.series = document.getHeader().serie;
        invoice.invoiceHeader.aa = document.getHeader().number;
        invoice.invoiceHeader.issueDateDate = document.getHeader().date;
        invoice.invoiceHeader.issueTimeDate = document.getHeader().time;
        invoice.invoiceHeader.PointOfService = document.getHeader().getPointOfService();

        CharSequence Dateresult = DateFormat.format("yyyy-MM-dd", invoice.invoiceHeader.issueDateDate);
        CharSequence DateTime = DateFormat.format("HH:mm:ss", invoice.invoiceHeader.issueTimeDate);
        invoice.invoiceHeader.issueDate = Dateresult.toString() + "T" + DateTime.toString();

        invoice.invoiceHeader.currency = document.getHeader().currencyISOCode;


        invoice.invoiceHeader.invoiceType = document.getHeader().InvoiceType;
        invoice.invoiceHeader.invoiceTypeUbl = getUblInvoiceType(invoice.invoiceHeader.invoiceType);

        // correlate the cancellation with the original order tickets
        if(document.getOrderTickets().size() > 0){
            invoice.correlatedInvoices = new ArrayList<>();
            for (String item: document.getOrderTickets()) {
                correlatedInvoice correlatedInvoice = new correlatedInvoice();
                correlatedInvoice.externalSystemId = item;
                invoice.correlatedInvoices.add(correlatedInvoice);
            }
        }

        invoice.invoiceSummary = new invoiceSummary();

        Discount discount = document.getHeader().getDiscount();

        List<invoiceDetails> detailslist = new ArrayList<>();

        Set<UUID> modifierLineIds = collectModifierLineIds(document.getLines());
        for (DocumentLine documentline : document.getLines()) {

            if (documentline.lineId != null && modifierLineIds.contains(documentline.lineId)) continue;

            invoiceDetails invoiceDetails = new invoiceDetails();


            invoiceDetails.lineNumber = documentline.lineNumber;

            if (documentline.units > 0) {
                invoiceDetails.quantity = documentline.units;
            } else {
                invoiceDetails.quantity = documentline.units * -1.0;
                invoiceDetails.recType = 7;
            }

            invoiceDetails.entityName = documentline.name;

            double vatpercent = documentline.getTaxes().get(0).percentage;
            if (vatpercent == 24) {
                invoiceDetails.vatCategory = 1;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 13) {
                invoiceDetails.vatCategory = 2;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 6) {
                invoiceDetails.vatCategory = 3;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 17) {
                invoiceDetails.vatCategory = 4;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 9) {
                invoiceDetails.vatCategory = 5;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 4) {
                invoiceDetails.vatCategory = 6;
                invoiceDetails.vatCategoryUbl = "S";
            } else if (vatpercent == 0) {
                invoiceDetails.vatCategory = 7;
                invoiceDetails.vatCategoryUbl = "E";
                invoiceDetails.vatExemption = documentline.getTaxes().get(0).vatExcemption;
                invoiceDetails.vatExemptionUbl = documentline.getTaxes().get(0).vatExcemptionUbl;
            }
            double TotalBeforeDiscount;
            if(documentline.grossAmount !=null) {
                TotalBeforeDiscount = round(documentline.grossAmount.doubleValue(), 2);
            } else if (documentline.netAmount != null) {
                TotalBeforeDiscount = round(documentline.netAmount.doubleValue(), 2);
            }
            else {
                TotalBeforeDiscount = 0.0;
            }
            if (documentline.getModifiers() != null && documentline.getModifiers().size() > 0) {
                    for (DocumentLine modifierLine : documentline.getModifiers()) {
                        if (modifierLine.netAmount != null) {
                            TotalBeforeDiscount += round(modifierLine.netAmount.doubleValue(), 2);
                        }
                        if (modifierLine.getModifiers() != null && modifierLine.getModifiers().size() > 0) {
                            for (DocumentLine secondModifierLine : modifierLine.getModifiers()) { // support max 3 levels
                                if (secondModifierLine.netAmount != null) {
                                    TotalBeforeDiscount += round(secondModifierLine.netAmount.doubleValue(), 2);
                                }
                                if (secondModifierLine.getModifiers() != null && secondModifierLine.getModifiers().size() > 0) {
                                    for (DocumentLine thirdModifierLine : secondModifierLine.getModifiers()) { // support max 3 levels
                                        if (thirdModifierLine.netAmount != null) {
                                            TotalBeforeDiscount += round(thirdModifierLine.netAmount.doubleValue(), 2);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

            if (TotalBeforeDiscount < 0) {
                TotalBeforeDiscount *= -1;
            }
            invoiceDetails.vatAmount = round(TotalBeforeDiscount - (TotalBeforeDiscount / (1 + (vatpercent / 100))), 2);
            if (invoiceDetails.vatAmount < 0) {
                invoiceDetails.vatAmount *= -1;
            }
            invoiceDetails.netValue = TotalBeforeDiscount - invoiceDetails.vatAmount;
            invoiceDetails.netValue = round(invoiceDetails.netValue,2);
            invoiceDetails.vatPercent = vatpercent;


            // order lines use a fixed measurement unit
            invoiceDetails.measurementUnit=1;
            invoiceDetails.measurementUnitUbl = "H87";



            // order lines share the same classification
            invoiceDetails.classificationType="";
            invoiceDetails.classificationCategory="category1_95";
            if (documentline.classification != null && documentline.classification.equals("Περιβαλλοντικό τέλος")) {
                invoiceDetails.recType = 2;
                invoiceDetails.taxInfo = new taxInfo();
                invoiceDetails.taxInfo.taxCategory = 8;
                invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                invoiceDetails.taxInfo.underlyingValue=invoiceDetails.netValue;
                invoiceDetails.classificationCategory=null;
                invoiceDetails.classificationType=null;
            }

            if (documentline.classification != null && documentline.classification.equals("Εισφορά προστασίας περιβάλλοντος")) {
                invoiceDetails.recType = 2;
                invoiceDetails.taxInfo = new taxInfo();
                invoiceDetails.taxInfo.taxCategory = 16;
                invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                invoiceDetails.taxInfo.underlyingValue = invoiceDetails.netValue;
                invoiceDetails.classificationCategory=null;
                invoiceDetails.classificationType=null;
            }

            if (documentline.classification != null && documentline.classification.equals("Εισφορά προστασίας περβάλλοντος")) {
                invoiceDetails.recType = 2;
                invoiceDetails.taxInfo = new taxInfo();
                invoiceDetails.taxInfo.taxCategory = 16;
                invoiceDetails.taxInfo.taxCategoryUbl = "AEV";
                invoiceDetails.taxInfo.underlyingValue = invoiceDetails.netValue;
                invoiceDetails.classificationCategory=null;
                invoiceDetails.classificationType=null;
            }


            invoice.invoiceSummary.totalValue = round(invoice.invoiceSummary.totalValue + (invoiceDetails.netValue + invoiceDetails.vatAmount),2);

            detailslist.add(invoiceDetails);

        }

        invoice.invoiceDetails = new invoiceDetails[detailslist.size()];
        int i = 0;
        for (invoiceDetails invoiceDetails1 : detailslist) {
            invoice.invoiceDetails[i] = invoiceDetails1;
            i++;
        }

        // The line-based total is discarded and replaced by the header discount's amountWithTaxes
        // rounded to cents, so the header must carry a discount with that amount set.
        invoice.invoiceSummary.totalValue = round(document.getHeader().getDiscount().amountWithTaxes.doubleValue(), 2);
        invoice.paymentMethods = new ArrayList<>();
        for (DocumentPaymentMean documentPaymentMean : document.getPaymentMeans()) {

            paymentMethods p = new paymentMethods();
            p.amount = round(documentPaymentMean.amount.doubleValue(),2);

            if(documentPaymentMean.amount.doubleValue() < 0){
                p.amount = p.amount * -1;
            }

            if(documentPaymentMean.isCreditPayment) {
                p.type = 5;
            } else if(documentPaymentMean.isDepositPayment) {
                p.type = 6;
            } else if(documentPaymentMean.isOfflineCardPayment) {
                p.type = 7;
            } else {
                p.type = 3;
            }
            if(documentPaymentMean.connectWithEft) {
                List<PosTransactionResponse> posStack = Settings.getPosTransactionResponses();
                if(posStack != null && posStack.size() > 0) {
                    if (posStack.size() > 1) {
                        posStack.remove(0);
                    }
                    PosTransactionResponse pos = posStack.get(0);

                    p.type = 7;

                    p.signature = pos.ProviderSignature;
                    if(documentPaymentMean.signature != null) {
                        p.signature = Settings.getLastProviderSignature();
                    }
                    p.transactionId = pos.AadeTransactionId;
                    p.amount = documentPaymentMean.amount.doubleValue();
                    if(p.amount < 0){
                        p.amount = p.amount * -1;
                    }
                    p.terminalId = pos.TerminalId;
                    p.nspCode = pos.NspCode;
                }
            }
            invoice.paymentMethods.add(p);
        }

        invoiceBase invoiceBase = new invoiceBase();
        invoiceBase.invoice = invoice;

        sendRequest.source = invoiceBase;

        return sendRequest;


    }
    /**
     * Maps the header invoice-type string to a UBL type code; any type not listed gets "380", and
     * a null type makes the String switch throw NullPointerException.
     */
    private static String getUblInvoiceType(String type) {
        String ublInvoiceType;

        switch (type) {
            case "1.1":
                ublInvoiceType = "380";
                break;
            case "1.2":
                ublInvoiceType = "380";
                break;
            case "2.1":
                ublInvoiceType = "380";
                break;
            case "2.2":
                ublInvoiceType = "380";
                break;
            case "5.1":
                ublInvoiceType = "381";
                break;
            case "5.2":
                ublInvoiceType = "381";
                break;
            case "6.1":
                ublInvoiceType = "389";
                break;
            case "6.2":
                ublInvoiceType = "389";
                break;
            case "8.1":
                ublInvoiceType = "394";
                break;
            case "11.4":
                ublInvoiceType = "381";
                break;

            default:
                ublInvoiceType = "380";
                break;
        }

        return ublInvoiceType;
    }
    /**
     * Scales by 10^places, rounds with Math.round, and scales back. Halves round toward positive
     * infinity: round(0.125, 2) gives 0.13, but round(-0.125, 2) gives -0.12. Binary doubles can
     * defeat the half, e.g. 1.005*100 is just below 100.5, so round(1.005, 2) gives 1.0. A
     * negative places throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    // Ανεκτικό διαφορικό των 5 λεπτών μεταξύ αθροίσματος αναλυτικών γραμμών και top-level totalValue.
    // Πάνω από αυτό το όριο δεν γίνεται διόρθωση.
    private static final double ALIGN_MAX_DIFF = 0.05;

    // Matches the sum of the detail lines with the header net amount. A difference within
    // ALIGN_MAX_DIFF is absorbed by the line with the largest gross value (excluded lines skipped)
    // and the invoice total is set to the header amount; a larger difference is only logged.
    private static void alignTotalsWithHeader(Document document, invoice invoice, List<invoiceDetails> detailslist,
                                              Set<Integer> discountExcludedIndices) {

        // A delivery note, a missing header or header netAmount, or an empty detail list leaves
        // everything unchanged.
        if (document == null || document.isDeliveryNote
                || document.getHeader() == null || document.getHeader().netAmount == null
                || detailslist == null || detailslist.isEmpty()) {
            return;
        }

        // The header netAmount is compared with each line's net plus VAT, so it is used as the
        // VAT-inclusive document total.
        double headerNetAmount = round(document.getHeader().netAmount.doubleValue(), 2);

        // A zero or negative header amount is never aligned.
        if (headerNetAmount <= 0) {
            return;
        }

        double lineTotal = 0.0;
        for (invoiceDetails detail : detailslist) {
            lineTotal += detail.netValue + detail.vatAmount;
        }
        lineTotal = round(lineTotal, 2);

        // Both sides are already rounded to cents, so an exact match gives exactly 0.0 here.
        double difference = round(headerNetAmount - lineTotal, 2);

        if (difference == 0.0) {
            return;
        }

        // The limit is exclusive: a difference of exactly 0.05 is still corrected, and 0.06 is
        // only logged.
        if (Math.abs(difference) > ALIGN_MAX_DIFF) {
            AppLogger.error("alignTotalsWithHeader: απόκλιση "
                    + difference + " μεγαλύτερη του ορίου (" + ALIGN_MAX_DIFF
                    + ") — υπολογισμένο σύνολο " + lineTotal
                    + ", header.netAmount " + headerNetAmount
                    + ". ΔΕΝ διορθώνεται, το παραστατικό φεύγει ως έχει.");
            return;
        }

        // pick the line with the largest positive gross value
        int targetIndex = -1;
        // Excluded packaging lines and non-positive lines are never chosen. With equal gross
        // values the first such line is kept, because the comparison is strict.
        double largestGross = 0.0;
        for (int index = 0; index < detailslist.size(); index++) {
            if (discountExcludedIndices == null || !discountExcludedIndices.contains(index)) {
                invoiceDetails detail = detailslist.get(index);
                double gross = round(detail.netValue + detail.vatAmount, 2);
                if (!(gross <= 0) && gross > largestGross) {
                    largestGross = gross;
                    targetIndex = index;
                }
            }
        }

        // No line qualifies when every line is excluded or non-positive.
        if (targetIndex < 0) {
            AppLogger.error("alignTotalsWithHeader: απόκλιση " + difference
                    + " αλλά δεν βρέθηκε κατάλληλη γραμμή για διόρθωση.");
            return;
        }

        // Example: header 24.80 against lines summing 24.78 gives a difference of 0.02, so a
        // largest line of 14.88 becomes 14.90. A correction that would bring the line to zero or
        // below is refused.
        double correctedGross = round(largestGross + difference, 2);
        if (correctedGross <= 0) {
            AppLogger.error("alignTotalsWithHeader: η διόρθωση " + difference
                    + " θα μηδένιζε τη γραμμή " + targetIndex + " — παραλείπεται.");
            return;
        }

        invoiceDetails targetDetail = detailslist.get(targetIndex);
        // The corrected gross is split again at the line's own rate: 14.90 at 24% gives VAT
        // round(14.90 - 12.016) = 2.88 and net 12.02.
        targetDetail.vatAmount = round(correctedGross - (correctedGross / (1 + (targetDetail.vatPercent / 100))), 2);
        targetDetail.netValue = round(correctedGross - targetDetail.vatAmount, 2);
        // The total is set to the header amount rather than summed again; the final round in Parse
        // leaves this cent value unchanged.
        invoice.invoiceSummary.totalValue = headerNetAmount;

        // The index is made 1-based only for the log message; it is not used after this point.
        targetIndex += 1;
        AppLogger.debug("alignTotalsWithHeader: διόρθωση " + difference
                + " στη γραμμή " + targetIndex + " (" + targetDetail.entityName + ")"
                + " — σύνολο " + lineTotal + " -> " + headerNetAmount);

    }

    private static boolean isSystemPackagingLine(DocumentLine documentline) {
        // Packaging lines are identified only by lineType 5; a null line is not one.
        return documentline != null && documentline.lineType == 5;
    }

    /**
     * Used by Parse and ParseVoid, while the order methods test the texts themselves. A packaging
     * line with no classification counts as a levy, and otherwise only the three exact
     * classification texts do.
     */
    private static boolean isEnvironmentalLevy(DocumentLine documentline) {
        if (documentline == null)
            return false;
        // Packaging lines without a classification count as levies
        if (documentline.lineType == 5
                && (documentline.classification == null || documentline.classification.isEmpty())) {
            return true;
        }
        if (documentline.classification == null)
            return false;

        return documentline.classification.equals("Περιβαλλοντικό τέλος")
                || documentline.classification.equals("Εισφορά προστασίας περιβάλλοντος")
                || documentline.classification.equals("Εισφορά προστασίας περβάλλοντος");
    }

    /**
     * Only the first levy text gives category 8; every other line, including unclassified
     * packaging lines and both contribution spellings, gives 16.
     */
    private static int levyTaxCategory(DocumentLine documentline) {
        if (documentline != null && documentline.classification != null
                && documentline.classification.equals("Περιβαλλοντικό τέλος")) {
            return 8;
        }

        return 16;
    }

    private static boolean isLevyDetail(invoiceDetails detail) {
        // recType is a boxed value and may be null, so it is checked before the comparison with 2,
        // the marker set on levy lines.
        return detail != null && detail.recType != null && detail.recType == 2;
    }

    /**
     * Copies each levy line's final netValue into its taxInfo, so the underlying value still
     * matches after discounts and alignment have changed the net.
     */
    private static void syncLevyUnderlyingValues(List<invoiceDetails> detailslist) {
        if (detailslist == null)
            return;

        for (invoiceDetails detail : detailslist) {
            if (isLevyDetail(detail) && detail.taxInfo != null) {
                detail.taxInfo.underlyingValue = detail.netValue;
            }
        }
    }

    /**
     * Collects the ids of every line found at any depth under another line's modifiers. A
     * top-level line's own id is added only when it also appears nested, so a null list returns an
     * empty set and skips nothing.
     */
    private static Set<UUID> collectModifierLineIds(List<DocumentLine> lines) {
        Set<UUID> modifierIds = new HashSet<>();
        if (lines == null)
            return modifierIds;

        for (DocumentLine line : lines) {
            collectModifierLineIdsRecursive(line, modifierIds);
        }

        return modifierIds;
    }

    /**
     * Recurses without a depth limit, so modifiers deeper than the three levels summed for amounts
     * are still marked as nested; modifiers without a lineId are walked but not recorded.
     */
    private static void collectModifierLineIdsRecursive(DocumentLine line, Set<UUID> modifierIds) {
        if (line == null || line.getModifiers() == null)
            return;

        for (DocumentLine modifierLine : line.getModifiers()) {
            if (modifierLine.lineId != null) {
                modifierIds.add(modifierLine.lineId);
            }

            collectModifierLineIdsRecursive(modifierLine, modifierIds);
        }
    }

}
