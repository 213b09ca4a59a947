/*
 * Looks up a company by the number typed into the search field and hands the result back to the
 * activity that started this screen. The search button clears the shown fields, then a worker
 * thread posts a SOAP envelope to a remote service, reads the whole reply and walks it with an XML
 * pull parser into a fresh InvoiceCustomer. Views are then filled on the main thread. The customer
 * and error fields are shared by the click handlers, the worker thread and that UI runnable. OK
 * returns the customer as JSON under the extra "Customer" with RESULT_OK, and Cancel returns the
 * error text under "Error" with RESULT_CANCELED.
 */
package com.norteto.dask.cloud2ecr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.ICG.entities.CustomField;
import com.norteto.dask.cloud2ecr.ICG.entities.InvoiceCustomer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetCustomerActivity extends AppCompatActivity {

    Button   btnGetClient;
    TextView txtTitle;
    TextView txtName;
    TextView txtActivity;
    TextView txtAddress;
    TextView txtPostalCode;
    TextView txtArea;
    EditText txtVatNumber;
    TextView txtTaxNumber;
    Button   btnCanel;
    Button   btnOk;

    /**
     * Each search click replaces this with a new instance before the worker starts, so OK returns
     * whatever that search has filled in so far; it is null until the first search.
     */
    InvoiceCustomer customer;
    /**
     * Written on the worker thread from the reply's errorDescr element or from an exception
     * message, then read by the UI runnable and returned by Cancel.
     */
    String error = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_customer_layout);

        txtName         = (TextView) findViewById(R.id.txtName);
        txtTitle        = (TextView) findViewById(R.id.txtTitle);
        txtActivity     = (TextView) findViewById(R.id.txtActivity);
        txtAddress      = (TextView) findViewById(R.id.txtAddress);
        txtPostalCode   = (TextView) findViewById(R.id.txtPostalCode) ;
        txtArea         = (TextView) findViewById(R.id.txtArea);
        btnCanel        = (Button)   findViewById(R.id.btnCancel);
        btnOk           = (Button)   findViewById(R.id.txtOk);
        btnGetClient    = (Button)   findViewById(R.id.btnSearch);
        txtVatNumber    = (EditText) findViewById(R.id.txtTaxNumber);
        txtTaxNumber    = (TextView)   findViewById(R.id.txtVatNumber);

        // Search runs in two phases: view resets and input capture on the main thread, then
        // network and parsing on a separate thread.
        btnGetClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result views are emptied first so values from an earlier lookup are not left
                // on screen while the new request runs.
                txtActivity.setText("");
                txtPostalCode.setText("");
                txtTitle.setText("");
                txtName.setText("");
                txtArea.setText("");
                txtTaxNumber.setText("");
                txtAddress.setText("");

                // The number is captured in a final local before the input is cleared, so the
                // worker reads the value typed at click time.
                final String vat = txtVatNumber.getText().toString();
                txtVatNumber.setText("");

                customer = new InvoiceCustomer();

                // Android refuses network access on the main thread, so the request, the read and
                // the parse all run here.
                Thread t = new Thread(new Runnable() {
                    public void run() {

                        // An empty input ends the thread at once, with no request and no view
                        // change beyond the clearing above.
                        if (!vat.equals("")) {
                            // Escape markup characters so the VAT number cannot alter the SOAP request
                            String escapedVat = vat.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                            // Only afmCalledFor carries the typed value; the output elements are
                            // sent empty with xsi:nil and are filled in by the service's reply.
                            String xmlInput = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                    "<env:Envelope\n" +
                                    " xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
                                    " xmlns:ns=\"http://gr/gsis/rgwspublic/RgWsPublic.wsdl\"\n" +
                                    " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                                    " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
                                    " xmlns:ns1=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext1.0.xsd\">\n" +
                                    " <env:Header>\n" +
                                    " <ns1:Security>\n" +
                                    " <ns1:UsernameToken>\n" +
                                    " <ns1:Username>USERNAME_PLACEHOLDER</ns1:Username>\n" +
                                    " <ns1:Password>PASSWORD_PLACEHOLDER</ns1:Password>\n" +
                                    " </ns1:UsernameToken>\n" +
                                    " </ns1:Security>\n" +
                                    " </env:Header>\n" +
                                    " <env:Body>\n" +
                                    " <ns:rgWsPublicAfmMethod>\n" +
                                    " <RgWsPublicInputRt_in xsi:type=\"ns:RgWsPublicInputRtUser\">\n" +
                                    " <ns:afmCalledBy>CALLER_AFM_PLACEHOLDER</ns:afmCalledBy>\n" +
                                    " <ns:afmCalledFor>"+ escapedVat +"</ns:afmCalledFor>\n" +
                                    " </RgWsPublicInputRt_in>\n" +
                                    " <RgWsPublicBasicRt_out xsi:type=\"ns:RgWsPublicBasicRtUser\">\n" +
                                    " <ns:afm xsi:nil=\"true\"/>\n" +
                                    " <ns:stopDate xsi:nil=\"true\"/>\n" +
                                    " <ns:postalAddressNo xsi:nil=\"true\"/>\n" +
                                    " <ns:doyDescr xsi:nil=\"true\"/>\n" +
                                    " <ns:doy xsi:nil=\"true\"/>\n" +
                                    " <ns:onomasia xsi:nil=\"true\"/>\n" +
                                    " <ns:legalStatusDescr xsi:nil=\"true\"/>\n" +
                                    " <ns:registDate xsi:nil=\"true\"/>\n" +
                                    " <ns:deactivationFlag xsi:nil=\"true\"/>\n" +
                                    " <ns:deactivationFlagDescr xsi:nil=\"true\"/>\n" +
                                    " <ns:postalAddress xsi:nil=\"true\"/>\n" +
                                    " <ns:firmFlagDescr xsi:nil=\"true\"/>\n" +
                                    " <ns:commerTitle xsi:nil=\"true\"/>\n" +
                                    " <ns:postalAreaDescription xsi:nil=\"true\"/>\n" +
                                    " <ns:INiFlagDescr xsi:nil=\"true\"/>\n" +
                                    " <ns:postalZipCode xsi:nil=\"true\"/>\n" +
                                    " </RgWsPublicBasicRt_out>\n" +
                                    " <arrayOfRgWsPublicFirmActRt_out xsi:type=\"ns:RgWsPublicFirmActRtUserArray\"/>\n" +
                                    " <pCallSeqId_out xsi:type=\"xsd:decimal\">0</pCallSeqId_out>\n" +
                                    " <pErrorRec_out xsi:type=\"ns:GenWsErrorRtUser\">\n" +
                                    " <ns:errorDescr xsi:nil=\"true\"/>\n" +
                                    " <ns:errorCode xsi:nil=\"true\"/>\n" +
                                    " </pErrorRec_out>\n" +
                                    " </ns:rgWsPublicAfmMethod>\n" +
                                    " </env:Body>\n" +
                                    "</env:Envelope>";

                            try {
                                URL url = new URL("https://www1.gsis.gr/webtax2/wsgsis/RgWsPublic/RgWsPublicPort");

                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setDoOutput(true);
                                urlConnection.setDoInput(true);
                                urlConnection.setRequestProperty("Content-Length", Integer.toString(xmlInput.length()));
                                // The envelope goes out as the body of a POST with content type
                                // text/xml.
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setRequestProperty("Content-Type", "text/xml");

                                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                                // The body is encoded as UTF-8, matching the encoding declared in
                                // the envelope; closing the writer ends the request body.
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

                                writer.write(xmlInput);
                                writer.flush();
                                writer.close();
                                // Fetching the status code is what sends the request and waits for
                                // the reply; the returned code and message are not used.
                                urlConnection.getResponseCode();
                                urlConnection.getResponseMessage();
                                String line;
                                StringBuilder xmlResponse = new StringBuilder();

                                urlConnection.getInputStream();

                                // For an HTTP error status getInputStream throws an IOException,
                                // which lands in the catch below. The reply is rebuilt line by
                                // line, each followed by "\n".
                                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                while ((line = reader.readLine()) != null) {
                                    xmlResponse.append(line + "\n");
                                }
                                out.close();
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                                // With namespace awareness on, getName returns the local name, so
                                // a tag written as "ns:afm" matches "afm" below.
                                factory.setNamespaceAware(true);

                                XmlPullParser xmlPullParser = factory.newPullParser();

                                xmlPullParser.setInput(new ByteArrayInputStream(xmlResponse.toString().getBytes()), null);
                                // At a leaf element's END_TAG this holds that element's text. Each
                                // START_TAG empties it, so an empty element reads "" rather than
                                // the text of an earlier node.
                                String text = null;
                                int event = xmlPullParser.getEventType();
                                // ClientBranch with value "0" is added before any parsing, so it
                                // is always the first custom field.
                                CustomField branchField = new CustomField();
                                branchField.key = "ClientBranch";
                                branchField.value = "0";
                                customer.customerCustomFields.add(branchField);

                                while (event != XmlPullParser.END_DOCUMENT) {
                                    String name = xmlPullParser.getName();

                                    switch (event) {
                                        case XmlPullParser.START_TAG:
                                            text = "";
                                            break;

                                        case XmlPullParser.TEXT:
                                            try {
                                                text = xmlPullParser.getText();
                                            } catch(Exception e)
                                            {

                                            }break;

                                        // Tags are matched case-insensitively, and each value is
                                        // trimmed. A nil element such as an empty afm tag gives
                                        // "", because its START_TAG reset the text. Any exception
                                        // is swallowed, so one bad field does not stop the rest.
                                        case XmlPullParser.END_TAG:
                                            try {

                                                if (name.equalsIgnoreCase("afm")) {
                                                    customer.fiscalId = text.trim();
                                                }
                                                else if (name.equalsIgnoreCase("doyDescr")) {
                                                    customer.taxOffice = text.trim();
                                                    CustomField objCustomField = new CustomField();
                                                    objCustomField.key = "ClientTaxOffice";
                                                    objCustomField.value = text.trim();
                                                    customer.customerCustomFields.add(objCustomField);
                                                } else if (name.equalsIgnoreCase("onomasia")) {
                                                    customer.name = text.trim();
                                                } else if (name.equalsIgnoreCase("postalAddress")) {
                                                    customer.street = text.trim();
                                                } else if (name.equalsIgnoreCase("postalAreaDescription")) {
                                                    customer.city = text.trim();
                                                } else if (name.equalsIgnoreCase("commerTitle")) {
                                                    customer.title = text.trim();
                                                    CustomField objCustomField = new CustomField();
                                                    objCustomField.key = "ClientTitle";
                                                    objCustomField.value = text.trim();
                                                    customer.customerCustomFields.add(objCustomField);
                                                } else if (name.equalsIgnoreCase("postalAddressNo")) {
                                                    customer.addressNumber = text.trim();
                                                } else if (name.equalsIgnoreCase("postalZipCode")) {
                                                    customer.postalCode = text.trim();
                                                } else if (name.equalsIgnoreCase("firmActDescr")) {
                                                    customer.activities.add(text.trim());
                                                    if (customer.activities.size() == 1) {
                                                        CustomField objCustomField = new CustomField();
                                                        objCustomField.key = "ClientProfession";
                                                        objCustomField.value = text.trim();
                                                        customer.customerCustomFields.add(objCustomField);
                                                    }
                                                } else if (name.equalsIgnoreCase("pCallSeqId_out")) {
                                                    text = "";
                                                } else if (name.equalsIgnoreCase("errorDescr")) {
                                                    error = text.trim();
                                                }
                                            }
                                            catch (Exception e){
                                            }
                                            break;
                                    }
                                    event = xmlPullParser.next();
                                }
                                // On a service error only the message is shown, in the name field.
                                // The parsed values stay in customer but are not displayed.
                                // Views may only be changed on the main thread, so the result is
                                // applied there.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(error != null && !error.equals("") )
                                        {
                                            txtName.setText(error);
                                        }
                                        else
                                        {
                                            // Country, the invoice flag and the combined address
                                            // are set only when no error was reported. For
                                            // example, street "ΑΘΗΝΑΣ" and number "12" give
                                            // address "ΑΘΗΝΑΣ 12".
                                            customer.country = "Ελλάδα";
                                            customer.generateInvoice = true;
                                            customer.address = customer.street + " " + customer.addressNumber;
                                            txtAddress.setText(customer.address);
                                            txtArea.setText(customer.city);
                                            txtName.setText(customer.name);
                                            txtTitle.setText(customer.title);
                                            txtTaxNumber.setText(customer.fiscalId);
                                            txtPostalCode.setText(customer.postalCode);
                                            // Only the first activity is shown, and only when
                                            // there is one, since get(0) on an empty list would
                                            // throw.
                                            if(customer.activities.size() > 0)
                                                txtActivity.setText(customer.activities.get(0));

                                        }
                                    }
                                });
                            }
                            catch (Exception e) {
                                // When the request or the parse fails, the UI runnable is never
                                // posted, so the views stay empty. The message is kept for Cancel
                                // to return.
                                error = e.getMessage();
                                System.out.println(e.getMessage());
                            }
                        }
                    }

                });
                t.start();
            }
        });
        // Before any search the customer is still null, and Gson turns null into the text "null".
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                Gson gson = new Gson();
                intent.putExtra("Customer", gson.toJson(customer));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Cancel returns the last stored error text, which may be empty.
        btnCanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Error", error);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }
}
