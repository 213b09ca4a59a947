/*
 * Backs a list of printers, one row each, showing the printer's name and type with edit and remove
 * buttons. Both buttons act on the list passed to the constructor. Remove deletes the entry, and
 * edit opens a dialog that writes changes straight into the Printer object on Save. In both cases
 * notifyDataSetChanged redraws the rows. Changes stay in that list only; nothing here stores them
 * elsewhere.
 */
package com.norteto.dask.cloud2ecr;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norteto.dask.cloud2ecr.Ecr.Printer;

import java.util.List;

public class PrinterAdapter extends ArrayAdapter<Printer> {
    /**
     * The same list reference is handed to super, so getView reads, and the remove button changes,
     * the data the adapter displays.
     */
    private List<Printer> printers;


    public PrinterAdapter(Context context, List<Printer> printers) {
        super(context, R.layout.printer_list_item, printers);
        this.printers = printers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the list item layout
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.printer_list_item, parent, false);

        Printer printer = printers.get(position);
        TextView printerName = convertView.findViewById(R.id.text_printer_name);
        Button editPrinter = convertView.findViewById(R.id.button_edit_printer);
        Button removePrinter = convertView.findViewById(R.id.button_remove_printer);

        printerName.setText(printer.getName() + " (" + printer.getType() + ")");


        // position is captured when the row is bound. After a removal, notifyDataSetChanged
        // rebinds the rows, so later clicks see shifted positions. For example, removing index 1
        // of 3 moves the former index 2 to index 1.
        removePrinter.setOnClickListener(v -> {
            printers.remove(position);
            this.notifyDataSetChanged();
        });

        editPrinter.setOnClickListener(view -> {
            // This takes the object held in the list itself, so Save below changes the listed
            // printer in place.
            Printer printerToEdit = printers.get(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Edit Printer");

            // Passing parent supplies layout params, while false keeps the dialog view from being
            // attached to the list.
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_printer, parent, false);
            builder.setView(dialogView);

            // Initialize all input fields
            EditText nameInput = dialogView.findViewById(R.id.input_printer_name);
            EditText keywordInput = dialogView.findViewById(R.id.input_printer_keyword);
            Spinner typeSpinner = dialogView.findViewById(R.id.spinner_printer_type);
            Spinner paperWidthSpinner = dialogView.findViewById(R.id.spinner_printer_width);
            Spinner bluetoothDevicesSpinner = dialogView.findViewById(R.id.spinner_bluetooth_devices);
            Button searchButton = dialogView.findViewById(R.id.button_search_bluetooth);
            CheckBox isDefaultCheckBox = dialogView.findViewById(R.id.checkbox_default_printer);
            EditText IPNumber = dialogView.findViewById(R.id.intput_printer_ip);

            // Set existing values
            nameInput.setText(printerToEdit.getName());
            keywordInput.setText(printerToEdit.getKeyword());
            isDefaultCheckBox.setChecked(printerToEdit.isDefault());
            IPNumber.setText(printerToEdit.getAddress());

            // Set up type spinner
            ArrayAdapter<Printer.PrinterType> typeAdapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_spinner_item,
                    Printer.PrinterType.values());
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
            // getPosition searches PrinterType.values() in declaration order, so the spinner opens
            // on the printer's current type.
            typeSpinner.setSelection(typeAdapter.getPosition(printerToEdit.getType()));

            // Only two paper widths, 57 and 80, are offered. getPosition matches by
            // Integer.equals, so a stored width of 80 selects index 1.
            ArrayAdapter<Integer> paperWidthAdapter = new ArrayAdapter<Integer>(getContext(),
                    android.R.layout.simple_spinner_item,
                    new Integer[]{57, 80});
            paperWidthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            paperWidthSpinner.setAdapter(paperWidthAdapter);
            paperWidthSpinner.setSelection(paperWidthAdapter.getPosition(printerToEdit.getPaperWidth()));

            // Save copies all six fields back, even unchanged ones. The casts hold because each
            // spinner's adapter holds only PrinterType or Integer items.
            builder.setPositiveButton("Save", (dialog, which) -> {
                // Save the edited values to the printer object
                printerToEdit.setName(nameInput.getText().toString());
                printerToEdit.setKeyword(keywordInput.getText().toString());
                printerToEdit.setType((Printer.PrinterType) typeSpinner.getSelectedItem());
                printerToEdit.setPaperWidth((Integer) paperWidthSpinner.getSelectedItem());
                printerToEdit.setDefault(isDefaultCheckBox.isChecked());
                printerToEdit.setAddress(IPNumber.getText().toString());

                notifyDataSetChanged();
            });

            // Fields are copied only on Save, so Cancel leaves printerToEdit exactly as it was.
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dialog.cancel();
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        });

        return convertView;
    }
}
