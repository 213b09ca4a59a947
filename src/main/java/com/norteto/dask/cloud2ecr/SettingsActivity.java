/*
 * Reads every value from Settings into the form's fields when the screen is created, keeps the
 * printer list in a field shared with PrinterAdapter, and on Save writes each field back through
 * its Settings setter before closing. Settings.editor is replaced with a new editor from
 * MainActivity.Preferences on each creation, before any other work. Printer rows are redrawn from
 * the adapter whenever it reports a change. Additions through the dialog go into the same list
 * object that save passes to Settings.setPrinters.
 */
package com.norteto.dask.cloud2ecr;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.norteto.dask.cloud2ecr.Ecr.EcrType;
import com.norteto.dask.cloud2ecr.Ecr.Printer;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerCatalogsDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup screen opened by SHOW_SETUP_SCREEN: edits the settings the jobs read and the printer
 * list, and opens the other setup screens. Nothing is stored until Save.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Kept as a field because save reads its selected EcrType.
     */
    private Spinner spnEcrType;
    /**
     * The same list object is handed to PrinterAdapter and later to Settings.setPrinters, so
     * changes made through either reach the stored value.
     */
    private List<Printer> printers;
    /**
     * Supplies the printer row views, and its change notifications trigger showPrinters.
     */
    private PrinterAdapter printerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new editor is placed in Settings before the form is filled, so the setters called
        // later by save go through it.
        Settings.editor = MainActivity.Preferences.edit();
        setContentView(R.layout.activity_settings);

        spnEcrType = findViewById(R.id.spnEcrType);
        // The spinner items are the EcrType constants in declaration order, and each shows its
        // toString text.
        ArrayAdapter<EcrType> ecrTypeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, EcrType.values());
        ecrTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnEcrType.setAdapter(ecrTypeAdapter);
        // Preselects the stored type by finding it among the adapter's items with equals.
        spnEcrType.setSelection(ecrTypeAdapter.getPosition(Settings.getEcrType()));

        text(R.id.txtEcrIP, Settings.getEcrIP());
        // A port of 0 shows as an empty field, and number turns an empty field back into 0, so an
        // unset port stays 0 after a save; 5000 would show as "5000".
        text(R.id.txtEcrPort, Settings.getEcrPort() == 0 ? "" : String.valueOf(Settings.getEcrPort()));
        check(R.id.chkSignboxOutOfOrder, Settings.getSignboxOutOfOrder());
        check(R.id.chkOutOfOrderInCaseOfError, Settings.getOutOfOrderInCaseOfError());
        text(R.id.txtOutOfOrderMessage, Settings.getOutOfOrderMessage());
        check(R.id.chkCheckServiceType, Settings.getCheckServiceType());
        check(R.id.chkPrintX, Settings.getPrintX());
        check(R.id.chkPrintZ, Settings.getPrintZ());
        check(R.id.chkPrintOrderTicket, Settings.getPrintOrderTicket());
        check(R.id.chkPrintBillOnTableClose, Settings.getPrintBillOnTableClose());
        check(R.id.chkCloud2EcrPrintReceipt, Settings.getCloud2EcrPrintReceipt());
        text(R.id.txtBillPrinterIp, Settings.getBillPrinterIp());
        text(R.id.txtPrinterIP, Settings.getPrinterIP());
        text(R.id.txtQrServer, Settings.getQrServer());
        text(R.id.txtRbsFileOutputFolder, Settings.getRbsFileOutputFolder());
        text(R.id.txtRbsFileUsername, Settings.getRbsFileUsername());
        text(R.id.txtRbsFilePassword, Settings.getRbsFilePassword());
        text(R.id.txtProviderEMail, Settings.getProviderEMail());
        text(R.id.txtProviderPassword, Settings.getProviderPassword());
        text(R.id.txtProviderApi, Settings.getProviderApi());
        check(R.id.chkUseParochosDev, Settings.getUseParochosDev());
        check(R.id.chkUseMyData, Settings.getUseMyData());
        text(R.id.txtMyDataURL, Settings.getMyDataURL());
        text(R.id.txtMyDataUser, Settings.getMyDataUser());
        text(R.id.txtMyDataApiKey, Settings.getMyDataApiKey());
        // Unlike the port, a branch of 0 is shown as "0" rather than blank; number reads either
        // form back as 0.
        text(R.id.txtMyDataBranch, String.valueOf(Settings.getMyDataBranch()));
        check(R.id.chkUseDeveloperMyData, Settings.getUseDeveloperMyData());
        text(R.id.txtHioposApiUsername, Settings.getHioposApiUsername());
        text(R.id.txtHioposApiPassword, Settings.getHioposApiPassword());
        text(R.id.txtCompanyId, Settings.getCompanyId());
        check(R.id.chkUseFilesForXml, Settings.getUseFilesForXml());
        check(R.id.chkConnectWithHotelizer, Settings.getConnectWithHotelizer());
        text(R.id.txtHotelizerUsername, Settings.getHotelizerUsername());
        text(R.id.txtHotelizerPassword, Settings.getHotelizerPassword());
        check(R.id.chkConnectWithStiq, Settings.getConnectWithStiq());

        // The printer rows are drawn by PrinterAdapter into a plain layout, as a ListView inside
        // the ScrollView would show one row only. Edit and remove change the list in place.
        printers = Settings.getPrinters();
        // A missing stored list becomes an empty one, so the add dialog and save never meet null
        // and Save then stores an empty list.
        if (printers == null) {
            printers = new ArrayList<>();
        }
        LinearLayout printersLayout = findViewById(R.id.printersLayout);
        printerAdapter = new PrinterAdapter(this, printers);
        // Every notifyDataSetChanged on the adapter redraws all rows through showPrinters.
        printerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showPrinters(printersLayout);
            }
        });
        // Draws the rows for the first time, because the observer fires only on later changes.
        showPrinters(printersLayout);

        ((Button) findViewById(R.id.btnAddPrinter)).setOnClickListener(v -> showAddPrinterDialog());

        ((Button) findViewById(R.id.btnHotelizerCatalogs)).setOnClickListener(v ->
                HotelizerCatalogsDialogFragment.newInstance(value(R.id.txtHotelizerUsername), value(R.id.txtHotelizerPassword))
                        .show(getSupportFragmentManager(), "HotelizerCatalogs"));
        ((Button) findViewById(R.id.btnResendHotelizer)).setOnClickListener(v ->
                startActivity(new Intent(this, ResendHotelizerActivity.class)));
        ((Button) findViewById(R.id.btnEftSettings)).setOnClickListener(v ->
                startActivity(new Intent(this, EftSettingsActivity.class)));
        ((Button) findViewById(R.id.btnDocuments)).setOnClickListener(v ->
                startActivity(new Intent(this, DocumentsActivity.class)));

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(v -> {
            // The values are written before the screen closes; if save throws, for example on
            // non-numeric port text, finish is not reached.
            save();
            finish();
        });
    }

    /**
     * Writes each field back through its Settings setter in the same order onCreate read them. It
     * then stores the printer list and calls saveSettings only after every setter has run.
     */
    private void save() {
        // The type is stored by its name(), not by its spinner position.
        Settings.setEcrType(((EcrType) spnEcrType.getSelectedItem()).name());
        Settings.setEcrIP(value(R.id.txtEcrIP));
        // number gives 0 for a blank field and throws NumberFormatException for text such as
        // "80a".
        Settings.setEcrPort(number(R.id.txtEcrPort));
        Settings.setSignboxOutOfOrder(checked(R.id.chkSignboxOutOfOrder));
        Settings.setOutOfOrderInCaseOfError(checked(R.id.chkOutOfOrderInCaseOfError));
        Settings.setOutOfOrderMessage(value(R.id.txtOutOfOrderMessage));
        Settings.setCheckServiceType(checked(R.id.chkCheckServiceType));
        Settings.setPrintX(checked(R.id.chkPrintX));
        Settings.setPrintZ(checked(R.id.chkPrintZ));
        Settings.setPrintOrderTicket(checked(R.id.chkPrintOrderTicket));
        Settings.setPrintBillOnTableClose(checked(R.id.chkPrintBillOnTableClose));
        Settings.setCloud2EcrPrintReceipt(checked(R.id.chkCloud2EcrPrintReceipt));
        Settings.setBillPrinterIp(value(R.id.txtBillPrinterIp));
        Settings.setPrinterIP(value(R.id.txtPrinterIP));
        Settings.setQrServer(value(R.id.txtQrServer));
        Settings.setRbsFileOutputFolder(value(R.id.txtRbsFileOutputFolder));
        Settings.setRbsFileUsername(value(R.id.txtRbsFileUsername));
        Settings.setRbsFilePassword(value(R.id.txtRbsFilePassword));
        Settings.setProviderEMail(value(R.id.txtProviderEMail));
        Settings.setProviderPassword(value(R.id.txtProviderPassword));
        Settings.setProviderApi(value(R.id.txtProviderApi));
        Settings.setUseParochosDev(checked(R.id.chkUseParochosDev));
        Settings.setUseMyData(checked(R.id.chkUseMyData));
        Settings.setMyDataURL(value(R.id.txtMyDataURL));
        Settings.setMyDataUser(value(R.id.txtMyDataUser));
        Settings.setMyDataApiKey(value(R.id.txtMyDataApiKey));
        Settings.setMyDataBranch(number(R.id.txtMyDataBranch));
        Settings.setUseDeveloperMyData(checked(R.id.chkUseDeveloperMyData));
        Settings.setHioposApiUsername(value(R.id.txtHioposApiUsername));
        Settings.setHioposApiPassword(value(R.id.txtHioposApiPassword));
        Settings.setCompanyId(value(R.id.txtCompanyId));
        Settings.setUseFilesForXml(checked(R.id.chkUseFilesForXml));
        Settings.setConnectWithHotelizer(checked(R.id.chkConnectWithHotelizer));
        Settings.setHotelizerUsername(value(R.id.txtHotelizerUsername));
        Settings.setHotelizerPassword(value(R.id.txtHotelizerPassword));
        Settings.setConnectWithStiq(checked(R.id.chkConnectWithStiq));
        // Passes the same list object that the adapter and the add dialog have changed.
        Settings.setPrinters(printers);
        Settings.saveSettings();
    }

    /**
     * Rebuilds the layout from scratch: it removes every row, then asks the adapter for a new view
     * at each position, passing null as convertView so no view is reused. With three printers,
     * three rows are added in list order.
     */
    private void showPrinters(LinearLayout printersLayout) {
        printersLayout.removeAllViews();
        for (int i = 0; i < printerAdapter.getCount(); i++) {
            printersLayout.addView(printerAdapter.getView(i, null, printersLayout));
        }
    }

    /**
     * Same dialog as PrinterAdapter's edit, for a new printer.
     */
    private void showAddPrinterDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_printer, null);
        EditText nameInput = dialogView.findViewById(R.id.input_printer_name);
        EditText keywordInput = dialogView.findViewById(R.id.input_printer_keyword);
        EditText addressInput = dialogView.findViewById(R.id.intput_printer_ip);
        Spinner typeSpinner = dialogView.findViewById(R.id.spinner_printer_type);
        Spinner paperWidthSpinner = dialogView.findViewById(R.id.spinner_printer_width);
        CheckBox isDefaultCheckBox = dialogView.findViewById(R.id.checkbox_default_printer);

        // The type choices are the PrinterType constants, NETWORK then BLUETOOTH; the spinner
        // starts on the first, so a type is always selected.
        ArrayAdapter<Printer.PrinterType> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, Printer.PrinterType.values());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        // Offers only 57 and 80, boxed as Integer so the selected item casts straight to Printer's
        // Integer field.
        ArrayAdapter<Integer> paperWidthAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, new Integer[]{57, 80});
        paperWidthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paperWidthSpinner.setAdapter(paperWidthAdapter);

        // The printer is built only when the dialog's Save is pressed; Cancel leaves the list
        // untouched.
        new AlertDialog.Builder(this)
                .setTitle("Προσθήκη εκτυπωτή")
                .setView(dialogView)
                .setPositiveButton("Save", (dialog, which) -> {
                    Printer printer = new Printer();
                    printer.setName(nameInput.getText().toString());
                    printer.setKeyword(keywordInput.getText().toString());
                    printer.setAddress(addressInput.getText().toString());
                    printer.setType((Printer.PrinterType) typeSpinner.getSelectedItem());
                    printer.setPaperWidth((Integer) paperWidthSpinner.getSelectedItem());
                    // Only this printer's flag is set, and the printers already in the list keep
                    // theirs.
                    printer.setDefault(isDefaultCheckBox.isChecked());
                    // The printer joins the list that save stores, and the notification below
                    // redraws the rows through the observer.
                    printers.add(printer);
                    printerAdapter.notifyDataSetChanged();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Fills the EditText with the given id; a null value shows as an empty field.
     */
    private void text(int id, String value) {
        ((EditText) findViewById(id)).setText(value);
    }

    /**
     * Sets the CheckBox with the given id to the stored flag.
     */
    private void check(int id, boolean value) {
        ((CheckBox) findViewById(id)).setChecked(value);
    }

    /**
     * Returns the text exactly as typed, without trimming; only number trims.
     */
    private String value(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) findViewById(id)).isChecked();
    }

    /**
     * Trims first, so " 12 " gives 12 and a blank field gives 0; any other non-numeric text throws
     * NumberFormatException.
     */
    private int number(int id) {
        String value = value(id).trim();
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
