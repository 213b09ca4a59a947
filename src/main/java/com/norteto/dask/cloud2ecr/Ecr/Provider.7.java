package com.norteto.dask.cloud2ecr.Ecr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ParochosBalance;
import com.norteto.dask.cloud2ecr.Ecr.provider.Parser;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.PrepaidPaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.ShippingInfo;
import com.norteto.dask.cloud2ecr.Ecr.provider.SubmitPaymentRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SubmitPaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.address;
import com.norteto.dask.cloud2ecr.Ecr.provider.getPost;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.ICGEftTransactionRequest;
import com.norteto.dask.cloud2ecr.R;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class Provider extends Ecr {
    private LoginResponse loginResponse;

    /**
     * Any failure is only logged, and null is returned.
     */
    public List<ParochosBalance> GetParochosBalance() throws InterruptedException, IOException {
        try {
            OpenConnection();
            ProviderService proxy = new ProviderService();
            return proxy.GetParochosBalance(loginResponse.url1,loginResponse.jwt);
        }
        catch (Exception e)
        {
            AppLogger.error("GetParochosBalance Error: "+e.getMessage());
        }
        return null;
    }
    /**
     * Does not log in. It relies on loginResponse from an earlier call, and a null session throws
     * a NullPointerException to the caller, since nothing here catches it.
     */
    public PaymentResponse CancelPaymentToken(String token, String cancelCode) throws InterruptedException, IOException
    {
            ProviderService proxy = new ProviderService();
            PaymentResponse result = proxy.CancelPayment(token,cancelCode,loginResponse.url1,loginResponse.jwt);
            if (result != null )
            {
                if ( result.errorCode != null)
                    throw new IOException(result.errorMessage);
                else
                    return result;
            }
            throw new IOException("Error");
    }


    @Override
    public PaymentResponse GetSignatureToken(Document doc, String terminalId, String nspCode, String amount) throws InterruptedException, IOException {
        try
        {
            PaymentRequest request = new PaymentRequest();
            request.externalSystemId =  doc.getHeader().documentId.toString();
            request.companyBranch = String.valueOf(Settings.getMyDataBranch());
            // amount is in hundredths, so "1250" becomes 12.5. Null or empty gives 0. Non-numeric
            // text throws, and the catch below turns that into an IOException.
            request.paymentAmount = (amount != null && !amount.isEmpty() ? Double.parseDouble(amount) /100 : 0);
            // A number of 0 counts as "no number", and the document id is used instead.
            request.invoiceAA = doc.getHeader().number != 0 ? String.valueOf(doc.getHeader().number) :  doc.getHeader().documentId.toString();
            request.invoiceIssueDate = new SimpleDateFormat("yyyy-MM-dd").format(doc.getHeader().date);
            request.invoiceSeries = (doc.getHeader().serie != null && !doc.getHeader().serie.isEmpty() ? doc.getHeader().serie : "A" );
            request.terminalId = terminalId;
            String controlMark = "";
            if(doc.getHeader().controlCode != null && !doc.getHeader().controlCode.isEmpty())
            {
                // Only the part before the first '-' is used, so "123-X" gives mark 123. If that
                // part is not numeric, mark is left unset and the parse error is ignored.
                String[] parts = doc.getHeader().controlCode.split("-");
                controlMark = parts[0].trim();
                try
                {
                    request.mark = Long.valueOf(controlMark);
                } catch (Exception ex)
                {}
            }

            request.issuerVatNumber = doc.getHeader().getShop().fiscalId;

            // netAmount is treated as the gross total and tax is subtracted from it. Signs are
            // dropped so returns are sent as positive values: netAmount -124 and taxes -24 give
            // net 100, vat 24, total 124.
            double netValue = doc.getHeader().netAmount.doubleValue() - doc.getHeader().taxesAmount.doubleValue();
            if(netValue < 0)
                netValue = netValue *-1;
            request.netValue = round(netValue, 2);
            double taxertValue = doc.getHeader().taxesAmount.doubleValue();
            if(taxertValue < 0)
                taxertValue = taxertValue *-1;
            request.vatAmount = round(taxertValue, 2);
            request.nspCode = nspCode;
            double actualPaymentAmount = doc.getHeader().netAmount.doubleValue();
            if(actualPaymentAmount < 0)
                actualPaymentAmount = actualPaymentAmount *-1;
            request.totalValue = round(actualPaymentAmount, 2);

            // A documentTypeId not listed here leaves invoiceType unset.
            switch(doc.getHeader().documentTypeId)
            {
                case 49:
                    request.invoiceType = "11.2";
                    break;
                case 3:
                    request.invoiceType = doc.getHeader().InvoiceType;
                    break;
                case 2:
                    request.invoiceType = "1.1";
                    break;
                case 0:
                case 1:
                    request.invoiceType = "11.1";
                    break;
            }

            // Logs in only when there is no session yet; the balance, prepaid and submit methods
            // log in on every call.
            if (loginResponse == null)
                OpenConnection();
            ProviderService proxy = new ProviderService();
            AppLogger.debug("Parochos GetSignatureToken request",request);
            PaymentResponse result = proxy.Payment(request,loginResponse.url1,loginResponse.jwt);
            AppLogger.debug("Parochos GetSignatureToken response",result);
            if (result != null )
            {
                // Any non-null errorCode is raised with the service's message, and a null result
                // is raised as "Error". The catch re-wraps everything as an IOException that
                // carries only the message.
                if ( result.errorCode != null)
                    throw new IOException(result.errorMessage);
                else
                    return result;
            }
            throw new IOException("Error");
        }
        catch (Exception e)
        {
            AppLogger.error("GetSignatureToken Error: "+e.getMessage());
            throw new IOException( e.getMessage());
        }
    }

    /**
     * Unlike GetSignatureToken, amounts are sent unrounded, the issue date is today rather than a
     * document date, and only the first FormasPagoGrecia entry is used. An empty list throws,
     * which is reported as an IOException.
     */
    public PaymentResponse GetICGSignatureToken(ICGEftTransactionRequest doc, String amount) throws InterruptedException, IOException {
        try
        {
            PaymentRequest request = new PaymentRequest();
            request.externalSystemId =  doc.externalSystemId;
            request.companyBranch = doc.CompanyBranch;
            request.paymentAmount = (amount != null && !amount.isEmpty() ? Double.parseDouble(amount) /100 : 0);
            request.invoiceAA = doc.number;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            request.invoiceIssueDate = sdf.format(new Date());
            request.invoiceSeries = doc.serie ;
            request.terminalId = doc.FormasPagoGrecia.get(0).TerminalId;

            request.issuerVatNumber = doc.issuerVatNumber;

            double netValue = doc.netValue;
            if(netValue < 0)
                netValue = netValue *-1;
            request.netValue = netValue;
            double taxertValue = doc.vatAmount ;
            if(taxertValue < 0)
                taxertValue = taxertValue *-1;
            request.vatAmount = taxertValue;
            request.nspCode = doc.FormasPagoGrecia.get(0).NspCode;
            double actualPaymentAmount = doc.totalValue;
            if(actualPaymentAmount < 0)
                actualPaymentAmount = actualPaymentAmount *-1;
            request.totalValue = actualPaymentAmount;

            request.invoiceType = doc.InvoiceType;

            // The credentials on the request are used only when no session exists; an existing
            // session is reused as is.
            if (loginResponse == null)
                OpenICGConnection(doc.userParocho,doc.passwordParocho,doc.apiKeyParocho);
            ProviderService proxy = new ProviderService();
            PaymentResponse result = proxy.Payment(request,loginResponse.url1,loginResponse.jwt);
            if (result != null )
            {
                if ( result.errorCode != null)
                    throw new IOException(result.errorMessage);
                else
                    return result;
            }
            throw new IOException("Error");
        }
        catch (Exception e)
        {
            AppLogger.error("GetICGSignatureToken Error: "+e.getMessage());
            throw new IOException( e.getMessage());
        }
    }

    public PrepaidPaymentResponse GetPrepaidTransactions(String externalSystemId) throws InterruptedException, IOException {
        try {
            OpenConnection();
            ProviderService proxy = new ProviderService();
            PrepaidPaymentResponse response = proxy.GetPrepaidTransactions(externalSystemId,loginResponse.url1,loginResponse.jwt);
            getPost getPublishData = new getPost();
            getPublishData.externalSystemId = externalSystemId;
            // A second request fetches the signing mark. A null reply or a missing signing throws,
            // which lands in the catch below.
            response.mark = new ProviderService().Get(getPublishData,loginResponse.url1,loginResponse.jwt).signing.mark;
            return response;
        }
        catch (Exception e)
        {
            // Failures are reported only through ErrorMessage and a null return.
            ErrorMessage = e.getMessage();
        }
        return null;
    }

    public SubmitPaymentResponse SubmitPayment(SubmitPaymentRequest request) throws InterruptedException, IOException {
        try {
            OpenConnection();
            ProviderService proxy = new ProviderService();
            SubmitPaymentResponse response = proxy.SubmitPayment(request,loginResponse.url1,loginResponse.jwt);
            return response;
        }
        catch (Exception e)
        {
            // As above: the caller must check for null and read ErrorMessage.
            ErrorMessage = e.getMessage();
        }
        return null;
    }

    /**
     * Null or empty s1 yields s2, which may itself be null.
     */
    private static String firstNonEmpty(String s1, String s2) {
        return (s1 == null || s1.isEmpty()) ? s2 : s1;
    }

    @Override
    public boolean MakeSubtotal(Document doc, int priceDecPts, int qtyDecPts, int taxDecPts) throws InterruptedException, IOException {
        // Always reports success without sending anything.
        return true;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        // Always false, as does OpenCashDrawer below.
        return false;
    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    // Shows the delivery-note dialog on the main thread and blocks until the user closes it.
    public ShippingInfo getShippingInfoBlocking(Context context, Document doc) {
        // A one-slot array because the lambdas can only capture effectively final locals. It is
        // written on the main thread and read after await, and the latch's countDown/await pair
        // makes the write visible here.
        final ShippingInfo[] result = new ShippingInfo[1];
        final CountDownLatch latch = new CountDownLatch(1);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Must not be called on the main thread: the dialog is posted to the main looper, and
        // awaiting the latch there would block that looper so the dialog never shows and the latch
        // is never released.
        mainHandler.post(() -> {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.delivery_note_dialog, null);

            TextInputEditText editDate = view.findViewById(R.id.editDate);
            TextInputEditText editVehicleNumber = view.findViewById(R.id.editVehicleNumber);
            AutoCompleteTextView spinnerPurpose = view.findViewById(R.id.spinnerPurpose);
            TextInputLayout layoutOtherMovePurposeTitle = view.findViewById(R.id.layoutOtherMovePurposeTitle);
            TextInputEditText editOtherMovePurposeTitle = view.findViewById(R.id.editOtherMovePurposeTitle);
            TextInputEditText editLoadingStreet = view.findViewById(R.id.editLoadingStreet);
            TextInputEditText editLoadingNumber = view.findViewById(R.id.editLoadingNumber);
            TextInputEditText editLoadingPostalCode = view.findViewById(R.id.editLoadingPostalCode);
            TextInputEditText editLoadingCity = view.findViewById(R.id.editLoadingCity);
            TextInputEditText editDeliveryStreet = view.findViewById(R.id.editDeliveryStreet);
            TextInputEditText editDeliveryNumber = view.findViewById(R.id.editDeliveryNumber);
            TextInputEditText editDeliveryPostalCode = view.findViewById(R.id.editDeliveryPostalCode);
            TextInputEditText editDeliveryCity = view.findViewById(R.id.editDeliveryCity);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_list_item_1,
                    MOVE_PURPOSES
            );

            spinnerPurpose.setAdapter(adapter);

            // Auto-fill loading address from doc.getHeader().getShop()
            if (doc.getHeader().getShop() != null) {
                String shopAddress = doc.getHeader().getShop().address;
                // Values already stored on the document header win; the shop address is parsed
                // only as a fallback. The customer block below follows the same rule.
                editLoadingStreet.setText(firstNonEmpty(doc.getHeader().loadingStreet,Parser.extractStreetName(shopAddress)));
                editLoadingNumber.setText(firstNonEmpty(doc.getHeader().loadingNumber,Parser.extractStreetNumber(shopAddress)));
                editLoadingPostalCode.setText(firstNonEmpty(doc.getHeader().loadingPostalCode,doc.getHeader().getShop().postalCode));
                editLoadingCity.setText(firstNonEmpty(doc.getHeader().loadingCity,doc.getHeader().getShop().city));
            }

            // Auto-fill delivery address from GetCustomer()
            if (doc.getHeader().getCustomer() != null) {
                String customerAddress = doc.getHeader().getCustomer().address;
                editDeliveryStreet.setText(firstNonEmpty(doc.getHeader().deliveryStreet,Parser.extractStreetName(customerAddress)));
                editDeliveryNumber.setText(firstNonEmpty(doc.getHeader().deliveryNumber,Parser.extractStreetNumber(customerAddress)));
                editDeliveryPostalCode.setText(firstNonEmpty(doc.getHeader().deliveryPostalCode,doc.getHeader().getCustomer().postalCode));
                editDeliveryCity.setText(firstNonEmpty(doc.getHeader().deliveryCity,doc.getHeader().getCustomer().city));
            }
            if(doc.getHeader().vehicleNumber != null)
                editVehicleNumber.setText( doc.getHeader().vehicleNumber);

            spinnerPurpose.setOnItemClickListener((parent, v, position, id) -> {
                String selected = MOVE_PURPOSES[position];

                // The selection is read from MOVE_PURPOSES by position. Entries starting with "19"
                // reveal the free-text title, matching buildShippingInfoText, which prints that
                // title only for purpose 19. The title's text is returned even while the field is
                // hidden.
                if (selected.startsWith("19")) {
                    layoutOtherMovePurposeTitle.setVisibility(View.VISIBLE);
                } else {
                    layoutOtherMovePurposeTitle.setVisibility(View.GONE);
                }
            });

            Calendar calendar = Calendar.getInstance();
            // Same display pattern that formatDispatchDate produces, so the dialog and the printed
            // text show dates alike.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            editDate.setText(sdf.format(calendar.getTime()));

            editDate.setOnClickListener(v -> {
                Calendar chosen = Calendar.getInstance();

                DatePickerDialog datePicker = new DatePickerDialog(
                        context,
                        (view1, year, month, day) -> {
                            chosen.set(Calendar.YEAR, year);
                            chosen.set(Calendar.MONTH, month);
                            chosen.set(Calendar.DAY_OF_MONTH, day);

                            TimePickerDialog timePicker = new TimePickerDialog(
                                    context,
                                    (view2, hour, minute) -> {
                                        chosen.set(Calendar.HOUR_OF_DAY, hour);
                                        chosen.set(Calendar.MINUTE, minute);
                                        chosen.set(Calendar.SECOND, 0);
                                        // The shared calendar only changes once a time is picked.
                                        // If the time picker is dismissed after a date is chosen,
                                        // the earlier value and the earlier text stay.
                                        calendar.setTime(chosen.getTime());
                                        editDate.setText(sdf.format(chosen.getTime()));
                                    },
                                    chosen.get(Calendar.HOUR_OF_DAY),
                                    chosen.get(Calendar.MINUTE),
                                    true
                            );
                            timePicker.show();
                        },
                        chosen.get(Calendar.YEAR),
                        chosen.get(Calendar.MONTH),
                        chosen.get(Calendar.DAY_OF_MONTH)
                );
                datePicker.show();
            });

            // Not cancelable, so back or an outside touch cannot close the dialog without a
            // button. Each button counts the latch down exactly once; any other way of closing
            // would leave the caller waiting forever.
            new AlertDialog.Builder(context)
                    .setTitle("Στοιχεία Αποστολής")
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // Must match the input pattern in formatDispatchDate. XXX writes the
                        // default zone's offset, for example +02:00.
                        SimpleDateFormat paroChoSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
                        String formattedDate = paroChoSdf.format(calendar.getTime());

                        result[0] = new ShippingInfo(
                                formattedDate,
                                editVehicleNumber.getText().toString().trim(),
                                spinnerPurpose.getText().toString().trim(),
                                editOtherMovePurposeTitle.getText().toString().trim(),
                                editLoadingStreet.getText().toString().trim(),
                                editLoadingNumber.getText().toString().trim(),
                                editLoadingPostalCode.getText().toString().trim(),
                                editLoadingCity.getText().toString().trim(),
                                editDeliveryStreet.getText().toString().trim(),
                                editDeliveryNumber.getText().toString().trim(),
                                editDeliveryPostalCode.getText().toString().trim(),
                                editDeliveryCity.getText().toString().trim()
                        );

                        latch.countDown();
                    })
                    .setNegativeButton("Ακύρωση", (dialog, which) -> {
                        result[0] = null;
                        latch.countDown();
                    })
                    .show();
        });

        try {
            // If interrupted, this returns whatever result holds at that moment, which is null
            // while the dialog is still open.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Builds the Greek shipping block one line per field, leaving out lines whose value is empty.
     * A null header or any exception gives an empty string.
     */
    private String buildShippingInfoText(SendRequest sendRequest) {
        try {
            invoiceHeader h = sendRequest.source.invoice.invoiceHeader;

            if (h == null)
                return "";

            StringBuilder sb = new StringBuilder();

            sb.append("Σκοπός Διακίνησης: ").append(getMovePurpose(h.movePurpose)).append("\n");

            // The free-text reason is only meaningful for purpose 19.
            if (h.movePurpose == 19 && h.otherMovePurposeTitle != null && !h.otherMovePurposeTitle.isEmpty()) {
                sb.append("Λοιπή Αιτία: ").append(h.otherMovePurposeTitle).append("\n");
            }

            if (h.vehicleNumber != null && !h.vehicleNumber.isEmpty()) {
                sb.append("Αρ. Κυκλοφορίας: ").append(h.vehicleNumber).append("\n");
            }

            String formattedDate = formatDispatchDate(h.dispatchDate);

            if (!formattedDate.isEmpty()) {
                sb.append("Ημ/νία Αποστολής: ").append(formattedDate).append("\n");
            }

            // Addresses are printed only when the other-delivery-note header is present.
            if (h.otherDeliveryNoteHeader != null) {
                String loadingAddress = formatAddress(h.otherDeliveryNoteHeader.loadingAddress);
                String deliveryAddress = formatAddress(h.otherDeliveryNoteHeader.deliveryAddress);

                if (!loadingAddress.isEmpty()) {
                    sb.append("Τόπος Φόρτωσης: ").append(loadingAddress).append("\n");
                }
                if (!deliveryAddress.isEmpty()) {
                    sb.append("Τόπος Παράδοσης: ").append(deliveryAddress).append("\n");
                }
            }

            return sb.toString();

        } catch (Exception ex) {
            AppLogger.error("buildShippingInfoText error", ex);
            return "";
        }
    }

    /**
     * Joins the non-empty parts only: street "Main", number "5", postal "10431", city "Athens"
     * give "Main 5, 10431 Athens"; city alone gives "Athens"; no parts gives "".
     */
    private String formatAddress(address addr)
    {
        if(addr == null)
            return "";

        StringBuilder sb = new StringBuilder();
        if (addr.street != null && !addr.street.isEmpty()) {
            sb.append(addr.street);
        }

        if (addr.number != null && !addr.number.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(addr.number);
        }

        StringBuilder locality = new StringBuilder();
        if (addr.postalCode != null && !addr.postalCode.isEmpty()) {
            locality.append(addr.postalCode);
        }

        if (addr.city != null && !addr.city.isEmpty()) {
            if (locality.length() > 0) {
                locality.append(" ");
            }
            locality.append(addr.city);
        }

        if (locality.length() > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(locality);
        }

        return sb.toString().trim();
    }

    /**
     * Text that does not parse is returned unchanged, so it is still printed.
     */
    private String formatDispatchDate(String paroChoDate) {
        if (paroChoDate == null || paroChoDate.isEmpty()) {
            return "";
        }

        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
            Date date = in.parse(paroChoDate);

            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            return out.format(date);

        } catch (Exception e) {
            return paroChoDate;
        }
    }

    /**
     * Codes 1–19 only. Any other code returns "", and the purpose line then ends right after its
     * label.
     */
    private String getMovePurpose(int code) {
        switch (code) {
            case 1: return "Πώληση";
            case 2: return "Πώληση για Λογαριασμό Τρίτων";
            case 3: return "Δειγματισμός";
            case 4: return "Έκθεση";
            case 5: return "Επιστροφή";
            case 6: return "Φύλαξη";
            case 7: return "Επεξεργασία Συναρμολόγηση";
            case 8: return "Μεταξύ Εγκαταστάσεων Οντότητας";
            case 9: return "Αγορά";
            case 10: return "Εφοδιασμός πλοίων και αεροσκαφών";
            case 11: return "Δωρεάν διάθεση";
            case 12: return "Εγγύηση";
            case 13: return "Χρησιδανεισμός";
            case 14: return "Αποθήκευση σε Τρίτους";
            case 15: return "Επιστροφή από Φύλαξη";
            case 16: return "Ανακύκλωση";
            case 17: return "Καταστροφή άχρηστου υλικού";
            case 18: return "Διακίνηση Παγίων (Ενδοδιακίνηση)";
            case 19: return "Λοιπές Διακινήσεις";
        }
        return "";
    }

        @Override
    protected void CloseConnection() {

    }

    @Override
    public void Destroy() {

    }
}
