/*
 * Lets the user edit a list of payment-terminal settings, with one RecyclerView row for each
 * EftPosDeviceSettings item. Each ViewHolder finds its widgets once and attaches listeners once.
 * The listeners copy every edit straight back into the list item at the holder's current adapter
 * position. bind then fills the widgets from the item, and every setText or setChecked it makes
 * can fire those listeners, which write the same values back. The device-type spinner stores the
 * chosen PosDeviceType and shows or hides groups of fields for it. The row buttons run terminal
 * searches, pairing, reader binding or removal on a worker thread that the UI thread joins.
 * Workers return their results through adapter fields shared by all rows (terminals,
 * webEcrTerminals, errorMessage, edpsTerminalId), and these are read only after join, followed by
 * a dialog.
 */
package com.norteto.dask.cloud2ecr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.norteto.dask.cloud2ecr.EftPos.Edps.EdpsPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceFactory;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceType;
import com.norteto.dask.cloud2ecr.EftPos.SumUp.SumUpPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.SumUp.SumUpReader;
import com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware.VivaIsvMiddlewarePosDevice;
import com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware.VivaMiddlewarePosDevice;
import com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware.VivaMidlewareTerminal;
import com.norteto.dask.cloud2ecr.EftPos.EPayWebEcr.EPayWebEcrPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.util.List;

/**
 * Keeps the caller's list by reference, not a copy. Every edit, removal and type change made in a
 * row is therefore made on the same objects the caller holds, and getItemCount reflects removals
 * at once.
 */
public class PosDeviceSettingsAdapter extends RecyclerView.Adapter<PosDeviceSettingsAdapter.ViewHolder> {


    //region variables
    private List<EftPosDeviceSettings> posDeviceList;
    /**
     * Result of the latest Viva middleware or Viva ISV terminal search. The worker thread writes
     * it and the UI thread reads it only after join. It is shared by every row, so each search
     * replaces the previous result.
     */
    private List<VivaMidlewareTerminal> terminals;
    /**
     * Result of the latest web ECR terminal listing, from EpayWebEcr or a factory-built device.
     * The worker writes it and the UI thread reads it after join. Like terminals, one copy serves
     * all rows.
     */
    private List<WebEcrTerminal> webEcrTerminals;
    /**
     * The UI thread sets this to null just before each terminal search starts, and the worker
     * fills it on failure. The EDPS branch also writes it, but that branch decides success by
     * edpsTerminalId instead.
     */
    private String errorMessage;
    /**
     * Value returned by getSelectedPosition. It starts at -1, the same number RecyclerView uses
     * for NO_POSITION.
     */
    private int selectedPosition = -1;
    /**
     * Terminal id from the last EDPS pairing. It is reset to empty before each pairing, so an
     * empty value after join means pairing threw or returned an empty id.
     */
    private String edpsTerminalId = "";
    //endregion

    //region constructor
    public PosDeviceSettingsAdapter(List<EftPosDeviceSettings> posDeviceList) {
        // Stores the list itself. getItemCount and every listener index into it, so a null list
        // fails the first time the RecyclerView asks for the item count.
        this.posDeviceList = posDeviceList;
    }
    //endregion

    //region overrides
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates one row with attachToRoot false, because the RecyclerView attaches and detaches
        // row views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pos_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only hands the item to bind. The widgets' listeners were added in the ViewHolder
        // constructor, so the values bind sets flow back into this same item through them.
        EftPosDeviceSettings currentItem = posDeviceList.get(position);
        holder.bind(currentItem);
    }
    //endregion

    //region public functions
    public int getSelectedPosition() {
        // Returns the stored field only. Nothing in this class moves it from its initial -1.
        return selectedPosition;
    }
    //endregion

    //region viewholder
    public class ViewHolder extends RecyclerView.ViewHolder {

        //region variables
        private Spinner deviceTypeSpinner;
        private EditText deviceIPTextView;
        private EditText devicePortTextView;
        private ImageView btnDeletePayment;
        private ImageView btnGetPreloaded;
        private ImageView btnFindTerminalID;
        private CheckBox ckbIsDemo;
        private EditText terminalIDTextView;
        private EditText vivaMerchantIdTextView;
        private ImageView btnExchangeApiCode;
        private EditText usernameTextView;
        private EditText passwordTextView;
        private EditText apiKeyTextView;
        private EditText authenticationCodeTextView;
        /**
         * These eight groups are shown or hidden only by the device-type spinner listener. bind
         * does not set visibility directly; it depends on the spinner reporting the restored
         * selection.
         */
        private LinearLayout pos_device_layout_IpPort;
        private LinearLayout pos_device_layout_UsernamePassword;
        private LinearLayout pos_device_layout_ApiKeyAuthenticationCode;
        private LinearLayout pos_device_layout_AuthenticationCode;
        private LinearLayout pos_device_layout_password;
        private SwitchMaterial swPrintReceipt;
        private LinearLayout pos_device_layout_print_receipt;
        private SwitchMaterial swVivaStayResultScreen;
        private LinearLayout pos_device_layout_vivaStayResultScreen;
        private LinearLayout pos_device_layout_vivaMerchantId;
        //endregion

        //region constructor
        public ViewHolder(View itemView) {
            // Listeners are attached once per holder and capture no item. Each one looks up
            // posDeviceList at getAdapterPosition when the event fires, so a recycled holder edits
            // whichever item it currently shows.
            super(itemView);
            pos_device_layout_IpPort = itemView.findViewById(R.id.pos_device_layout_IpPort);
            pos_device_layout_UsernamePassword = itemView.findViewById(R.id.pos_device_layout_UsernamePassword);
            pos_device_layout_ApiKeyAuthenticationCode = itemView.findViewById(R.id.pos_device_layout_ApiKeyAuthenticationCode);
            pos_device_layout_AuthenticationCode = itemView.findViewById(R.id.pos_device_layout_AuthenticationCode);
            pos_device_layout_password = itemView.findViewById(R.id.pos_device_layout_password);
            pos_device_layout_vivaStayResultScreen = itemView.findViewById(R.id.layoutVivaStayOnResultScreen);
            pos_device_layout_vivaMerchantId = itemView.findViewById(R.id.layoutVivaMerchantId);
            pos_device_layout_print_receipt = itemView.findViewById(R.id.layoutPrintReceipt);
            deviceTypeSpinner = itemView.findViewById(R.id.device_type);
            deviceIPTextView = itemView.findViewById(R.id.device_ip);
            devicePortTextView = itemView.findViewById(R.id.device_port);
            terminalIDTextView = itemView.findViewById(R.id.terminal_id);
            vivaMerchantIdTextView = itemView.findViewById(R.id.merchant_id);
            usernameTextView = itemView.findViewById(R.id.username);
            passwordTextView = itemView.findViewById(R.id.password);
            apiKeyTextView = itemView.findViewById(R.id.api_key);
            authenticationCodeTextView = itemView.findViewById(R.id.authentication_code);
            swPrintReceipt = itemView.findViewById(R.id.swPrintReceipt);
            swVivaStayResultScreen = itemView.findViewById(R.id.swVivaStayOnResultScreen);

            // Only MellonWebEcr reacts to this button. It drops the stored login response and
            // credentials and saves the settings. Every other device type ignores the click.
            btnExchangeApiCode = itemView.findViewById(R.id.download_button);
            btnExchangeApiCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than binding time, because holders
                    // are reused for different items as the list scrolls.
                    EftPosDeviceSettings deviceSettings = posDeviceList.get(getAdapterPosition());
                    switch (deviceSettings.DeviceType) {
                        case MellonWebEcr:
                            deviceSettings.webEcrLoginResponse = null;
                            deviceSettings.ApiKey = null;
                            deviceSettings.AuthenticationCode = null;
                            deviceSettings.TerminalID = null;
                            // Save runs before the fields are cleared on screen, so what it stores
                            // holds nulls for the four cleared values.
                            deviceSettings.Save();
                            // These three setText calls fire the row's TextWatchers. They then
                            // write empty strings into TerminalID, ApiKey and AuthenticationCode,
                            // so after Save the in-memory item holds "" where the code above set
                            // null.
                            terminalIDTextView.setText("");
                            apiKeyTextView.setText("");
                            authenticationCodeTextView.setText("");
                            break;
                    }
                }
            });

            ckbIsDemo = itemView.findViewById(R.id.ckbIsDemo);

            btnDeletePayment = itemView.findViewById(R.id.deletePayment_button);
            // Deletes the row. For SumUp it first tries to remove the paired reader through the
            // SumUp device. Every other type goes straight to the list removal.
            btnDeletePayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EftPosDeviceSettings posDeviceSettings = posDeviceList.get(getAdapterPosition());
                    switch (posDeviceSettings.DeviceType) {
                        case SumUp:
                            // A one-element array lets the anonymous Runnable hand its exception
                            // back. Locals captured by an inner class must be effectively final,
                            // but the array's slot can still change.
                            final Exception[] removeError = {null};
                            // removeReader runs on a separate thread, but the UI thread waits for
                            // it at join. The click does not return until the removal attempt
                            // finishes.
                            Thread removeReaderThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SumUpPosDevice sumUpPosDevice = new SumUpPosDevice(posDeviceSettings);
                                        sumUpPosDevice.removeReader();
                                    } catch (Exception ex) {
                                        removeError[0] = ex;
                                    }
                                }
                            });
                            removeReaderThread.start();
                            try {
                                // join makes the worker's write to removeError visible here,
                                // because Thread.join gives a happens-before edge from everything
                                // the joined thread did.
                                removeReaderThread.join();
                            } catch (InterruptedException ex) {
                                // An interrupt while waiting is rethrown unchecked. That leaves
                                // onClick before the list removal below, so the row stays.
                                throw new RuntimeException(ex);
                            }
                            // A failure only shows a dialog with the exception's message. Control
                            // then falls through to the removal, so the row is deleted whether or
                            // not the reader was removed.
                            if (removeError[0] != null) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                builder.setTitle("Αδυναμία σύνδεσης με SumUp");
                                builder.setMessage(removeError[0].getMessage());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                            break;
                    }

                    // Removes by the position read again now. notifyDataSetChanged then rebinds
                    // every visible row instead of animating a single removal.
                    posDeviceList.remove(getAdapterPosition());
                    notifyDataSetChanged();
                }
            });

            btnGetPreloaded = itemView.findViewById(R.id.getPreloaded_button);
            // For VivaMiddleWare only, asks the middleware to run GetPreloaded. Other types ignore
            // the button, and the result is not used here beyond success or failure.
            btnGetPreloaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EftPosDeviceSettings posDeviceSettings = posDeviceList.get(getAdapterPosition());
                    switch (posDeviceSettings.DeviceType) {
                        case VivaMiddleWare:
                            try {
                                // Same hand-off pattern as the SumUp removal. The worker stores
                                // its exception in the array slot and the UI thread reads it after
                                // join.
                                final Exception[] preloadError = {null};
                                Thread getPreloadedThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The device is constructed inside the worker but outside
                                        // the inner try. Only an exception from GetPreloaded
                                        // itself is stored in preloadError.
                                        VivaMiddlewarePosDevice vivaMiddlewarePosDevice = new VivaMiddlewarePosDevice(posDeviceSettings);
                                        try {
                                            vivaMiddlewarePosDevice.GetPreloaded();
                                        } catch (Exception ex) {
                                            preloadError[0] = ex;
                                        }
                                    }
                                });
                                getPreloadedThread.start();
                                // The catch below sees exceptions raised on this thread, such as
                                // InterruptedException from join. Exceptions from GetPreloaded
                                // are kept by the worker and rethrown here after join.
                                getPreloadedThread.join();
                                if (preloadError[0] != null) {
                                    throw preloadError[0];
                                }
                            } catch (Exception ex) {
                                // One dialog covers both an interrupted join and a rethrown
                                // GetPreloaded failure. It shows the exception's getMessage, which
                                // can be null for exceptions created without a message.
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                builder.setMessage(ex.getMessage());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }

                            break;
                    }
                }
            });

            btnFindTerminalID = itemView.findViewById(R.id.bindTerminal_button);
            // Fetches or pairs a terminal, depending on the row's device type, and puts its id
            // into the terminal field. Types without a case here, other than VivaApp2App with its
            // empty case, fall out of the switch without doing anything.
            btnFindTerminalID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EftPosDeviceSettings posDeviceSettings = posDeviceList.get(getAdapterPosition());


                    switch (posDeviceSettings.DeviceType) {
                        // Viva middleware search. The device is built on the UI thread,
                        // searchTerminals runs on the worker, and the user then picks one result
                        // in a single-choice dialog.
                        case VivaMiddleWare:
                            try {
                                VivaMiddlewarePosDevice vivaMiddlewarePosDevice = new VivaMiddlewarePosDevice(posDeviceSettings);

                                // Holds the chosen id so the dialog callback can write it. The
                                // value is needed only within that callback.
                                final String[] terminalId = {""};

                                Thread searchTerminalIDsThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Writes the shared terminals field. It is read below
                                            // only after join, so the UI thread sees the completed
                                            // list.
                                            terminals = vivaMiddlewarePosDevice.searchTerminals();
                                        } catch (Exception ex) {
                                            // Prefers a non-empty message and otherwise uses
                                            // toString. For example, a NullPointerException with
                                            // no message shows "java.lang.NullPointerException",
                                            // and with message "timeout" the dialog shows just
                                            // "timeout".
                                            errorMessage = ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : ex.toString();
                                        }
                                    }
                                });
                                // Cleared before start so that a message left by an earlier
                                // search, from any row, is not taken as this search's failure.
                                errorMessage = null;
                                searchTerminalIDsThread.start();
                                // Blocks the UI thread until searchTerminals returns or throws.
                                // Only after that are terminals and errorMessage read.
                                searchTerminalIDsThread.join();
                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                    builder.setMessage(errorMessage);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                    // Leaves onClick directly after showing the error, so no
                                    // terminal list is built from a failed search.
                                    return;
                                } else {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Επιλέξτε τερματικό");
                                    // Uses the platform single-choice row layout. Labels are added
                                    // in list order, so the index passed to the click callback
                                    // matches the terminal's place in terminals.
                                    android.widget.ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.select_dialog_singlechoice);

                                    for (VivaMidlewareTerminal t : terminals) {
                                        arrayAdapter.add(t.terminalId);
                                    }
                                    builder.setNegativeButton(
                                            "Ακύρωση",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    // Choosing an item closes the dialog and sets only the text
                                    // field. The terminalIDTextView watcher then copies the text
                                    // into TerminalID of the item at the holder's position.
                                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            terminalId[0] = arrayAdapter.getItem(which);
                                            terminalIDTextView.setText(terminalId[0]);
                                        }
                                    });

                                    builder.show();
                                }

                            } catch (Exception ex) {
                                // Interrupts and any other exception from this block are wrapped
                                // in RuntimeException and thrown out of the click handler instead
                                // of being shown in a dialog.
                                throw new RuntimeException(ex);
                            }
                            break;
                        // Same flow as VivaMiddleWare, but with the ISV middleware device. Its
                        // results go into the same shared terminals field.
                        case VivaIsvMiddleWare:
                            try {
                                VivaIsvMiddlewarePosDevice vivaIsvMiddlewarePosDevice = new VivaIsvMiddlewarePosDevice(posDeviceSettings);

                                final String[] terminalId = {""};

                                Thread searchTerminalIDsThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            terminals = vivaIsvMiddlewarePosDevice.searchTerminals();
                                        } catch (Exception ex) {
                                            errorMessage = ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : ex.toString();
                                        }
                                    }
                                });
                                errorMessage = null;
                                searchTerminalIDsThread.start();
                                searchTerminalIDsThread.join();
                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                    builder.setMessage(errorMessage);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                    return;
                                } else {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Επιλέξτε τερματικό");
                                    android.widget.ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.select_dialog_singlechoice);

                                    for (VivaMidlewareTerminal t : terminals) {
                                        arrayAdapter.add(t.terminalId);
                                    }
                                    builder.setNegativeButton(
                                            "Ακύρωση",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            terminalId[0] = arrayAdapter.getItem(which);
                                            terminalIDTextView.setText(terminalId[0]);
                                        }
                                    });

                                    builder.show();
                                }

                            } catch (Exception ex) {
                                // As in the VivaMiddleWare case, an exception that is not reported
                                // through errorMessage propagates as a RuntimeException.
                                throw new RuntimeException(ex);
                            }
                            break;
                        case EpayWebEcr:
                            // The device is constructed before the try, so an exception from its
                            // constructor is not caught by this branch's dialog.
                            EPayWebEcrPosDevice ePayWebEcrPosDevice = new EPayWebEcrPosDevice(posDeviceSettings);
                            try {
                                final String[] terminalId = {""};

                                Thread searchTerminalIDsThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Fills the shared webEcrTerminals field, which is
                                            // read only after join.
                                            webEcrTerminals = ePayWebEcrPosDevice.getTerminals();
                                        } catch (Exception ex) {
                                            errorMessage = ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : ex.toString();
                                        }
                                    }
                                });
                                errorMessage = null;
                                searchTerminalIDsThread.start();
                                searchTerminalIDsThread.join();
                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                    builder.setMessage(errorMessage);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                    return;
                                } else {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Επιλέξτε τερματικό");
                                    android.widget.ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.select_dialog_singlechoice);

                                    for (WebEcrTerminal t : webEcrTerminals) {
                                        // Each label joins the internal Id and the displayed
                                        // TerminalID with a colon. For example, Id 17 and
                                        // TerminalID "T100" give "17:T100".
                                        arrayAdapter.add(t.Id + ":" + t.TerminalID);
                                    }

                                    builder.setNegativeButton(
                                            "Ακύρωση",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            terminalId[0] = arrayAdapter.getItem(which);
                                            // Splits the label at colons: part 1 is shown and part
                                            // 0 is kept as the internal id. "17:T100" shows "T100"
                                            // and stores "17". A TerminalID that itself contains a
                                            // colon is shown only up to that colon.
                                            String displayTerminalId = terminalId[0].split(":")[1];
                                            String webEcrTerminalId = terminalId[0].split(":")[0];
                                            // The internal id is written straight onto the
                                            // settings object captured at click time. The visible
                                            // TerminalID reaches the item through the text field's
                                            // watcher.
                                            posDeviceSettings.WebEcrTerminalInternalID = webEcrTerminalId;
                                            terminalIDTextView.setText(displayTerminalId);
                                        }
                                    });

                                    builder.show();
                                }

                            } catch (Exception ex) {
                                // Unlike the Viva branches, an interrupted join or other exception
                                // here is shown in a dialog instead of being rethrown.
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                builder.setMessage(ex.getMessage());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }

                            break;

                        // All these web ECR types share one path. The concrete device comes from
                        // PosDeviceFactory, and the branch relies only on getTerminals from
                        // IPosDevice. The list, label format and colon split match the EpayWebEcr
                        // case.
                        case MellonWebEcr:
                        case WorldlineWebEcr:
                        case NbgWebEcr:
                        case CosmoteWebEcr:
                        case NexiWebEcr:
                        case NexiAndroidWebEcr:
                        case ProCreditWebEcr:
                        case JccWebEcr:
                        case AtticaWebEcr:
                        case PancretaWebEcr:
                        case ToraWebEcr:
                        case MyPosWebEcr:
                        case INSS:
                        case EdpsWebEcr:
                        case PbtWebEcr:
                            try {
                                // Built inside the try, so a factory failure lands in this
                                // branch's error dialog rather than escaping the click.
                                IPosDevice webEcrPosDevice = PosDeviceFactory.CreatePosDevice(posDeviceSettings);
                                final String[] terminalId = {""};

                                Thread searchTerminalIDsThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            webEcrTerminals = webEcrPosDevice.getTerminals();
                                        } catch (Exception ex) {
                                            errorMessage = ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : ex.toString();
                                        }
                                    }
                                });
                                errorMessage = null;
                                searchTerminalIDsThread.start();
                                searchTerminalIDsThread.join();
                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                    builder.setMessage(errorMessage);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                    return;
                                } else {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                    builder.setTitle("Επιλέξτε τερματικό");
                                    android.widget.ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.select_dialog_singlechoice);

                                    for (WebEcrTerminal t : webEcrTerminals) {
                                        arrayAdapter.add(t.Id + ":" + t.TerminalID);
                                    }

                                    builder.setNegativeButton(
                                            "Ακύρωση",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            terminalId[0] = arrayAdapter.getItem(which);
                                            String displayTerminalId = terminalId[0].split(":")[1];
                                            String webEcrTerminalId = terminalId[0].split(":")[0];
                                            posDeviceSettings.WebEcrTerminalInternalID = webEcrTerminalId;
                                            terminalIDTextView.setText(displayTerminalId);
                                        }
                                    });

                                    builder.show();
                                }

                            } catch (Exception ex) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                builder.setTitle("Αδυναμία σύνδεσης με τον server");
                                builder.setMessage(ex.getMessage());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }


                            break;
                        // EDPS pairing returns a single terminal id instead of a list, so no
                        // choice dialog is shown.
                        case EDPS:

                            EdpsPosDevice edpsPosDevice = new EdpsPosDevice(posDeviceSettings);
                            Thread getEdpsTerminalIdThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The result is kept in the adapter field shared by all
                                        // rows. If pair throws, the field stays empty.
                                        edpsTerminalId = edpsPosDevice.pair();
                                    } catch (Exception ex) {
                                        errorMessage = ex.getMessage();
                                    }
                                }
                            });
                            // Reset on the UI thread before start. A non-empty value after join
                            // can only come from this pairing, not an earlier one from any row.
                            edpsTerminalId = "";
                            getEdpsTerminalIdThread.start();
                            try {
                                getEdpsTerminalIdThread.join();
                            } catch (InterruptedException ex) {
                                // An interrupt is only printed. The empty-id check below then
                                // treats the pairing as failed and shows the error dialog.
                                ex.printStackTrace();
                            }
                            // An empty id from a successful pairing is handled the same way as an
                            // exception: the generic error dialog appears and no field changes.
                            if (!edpsTerminalId.isEmpty()) {
                                terminalIDTextView.setText(edpsTerminalId);
                                // setText above already fires the watcher that stores the id. This
                                // assignment writes the same value onto the object captured at
                                // click time.
                                posDeviceSettings.TerminalID = edpsTerminalId;
                            } else {
                                // Shows a fixed message rather than errorMessage, so the pairing
                                // exception's text is not displayed.
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                builder.setTitle("Σφάλμα");
                                builder.setMessage("Αποτυχία εύρεσης τερματικού. Παρακαλώ δοκιμάστε ξανά.");

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                            break;
                        case SumUp:
                            // Binding the SumUp reader does everything on the worker, including
                            // saving. Every widget and dialog update is posted to itemView,
                            // because views must be touched on the main thread.
                            Thread bindSumUpReaderThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SumUpPosDevice sumUpPosDevice = new SumUpPosDevice(posDeviceSettings);
                                        SumUpReader sumUpReader = sumUpPosDevice.bindReader();
                                        // A null reader means bindReader found no reader. The item
                                        // is left unchanged and a posted dialog asks the user to
                                        // check the terminal and network.
                                        if (sumUpReader != null) {
                                            posDeviceSettings.sumUpReader = sumUpReader;
                                            // The reader is stored and saved from the worker
                                            // thread before the id reaches the text field.
                                            posDeviceSettings.Save();
                                            itemView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Posted work runs after the UI thread's join
                                                    // returns and the click finishes. The watcher then
                                                    // writes the reader's identifier into TerminalID.
                                                    terminalIDTextView.setText(posDeviceSettings.sumUpReader.device.identifier);
                                                }
                                            });
                                        } else {
                                            itemView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                                    builder.setTitle("Αδυναμία σύνδεσης με SumUp");
                                                    builder.setMessage("Δεν βρέθηκε διαθέσιμο τερματικό SumUp. Παρακαλώ βεβαιωθείτε ότι το τερματικό είναι ενεργοποιημένο και συνδεδεμένο στο ίδιο δίκτυο με την συσκευή.");
                                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    builder.show();
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                        // Exceptions from the device constructor, bindReader or
                                        // Save are reported through a posted dialog with the
                                        // exception's message. Nothing propagates out of the
                                        // worker.
                                        itemView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                                builder.setTitle("Αδυναμία σύνδεσης με SumUp");
                                                builder.setMessage(ex.getMessage());
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.show();
                                            }
                                        });
                                    }
                                }
                            });

                            try {
                                bindSumUpReaderThread.start();
                                // join waits for the whole worker. Its view updates and dialogs
                                // are posted and run after join. This catch covers only start and
                                // join.
                                bindSumUpReaderThread.join();
                            } catch (Exception e) {
                                // Reached only if start or join throws. Failures inside the worker
                                // are already turned into posted dialogs.
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemView.getContext());
                                builder.setTitle("Αδυναμία σύνδεσης με SumUp");
                                builder.setMessage(e.getMessage());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }

                            break;

                        // Listed with no action, so pressing the button for VivaApp2App does
                        // nothing.
                        case VivaApp2App:

                            break;
                    }
                }
            });


            // Copies every change to the IP text into DeviceIP, including the change made by
            // bind's setText.
            deviceIPTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int position = getAdapterPosition();
                    // Skips the write when the holder has no adapter position, for example while
                    // its row is being removed or before it is bound.
                    if (position != RecyclerView.NO_POSITION) {
                        EftPosDeviceSettings currentItem = posDeviceList.get(position);
                        currentItem.DeviceIP = s.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            devicePortTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text that is not a valid int stores 0. That covers empty text, "80a" and
                    // values beyond int range such as "99999999999". "8080" stores 8080.
                    int port = 0;
                    try {
                        port = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                    }
                    posDeviceList.get(getAdapterPosition()).DevicePort = port;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // CompoundButton reports only real state changes. bind's setChecked fires this
            // listener only when the recycled checkbox held a different value, while user taps
            // fire it every time.
            ckbIsDemo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    posDeviceList.get(getAdapterPosition()).IsDemo = isChecked;
                }
            });

            // Same rule as the demo checkbox: bind's setChecked reaches here only if the state
            // changes.
            swPrintReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    posDeviceList.get(getAdapterPosition()).PrintReceipt = isChecked;
                }
            });

            // Stores the stay-on-result-screen choice, with the same change-only firing rule as
            // the other switches.
            swVivaStayResultScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    posDeviceList.get(getAdapterPosition()).StayInResultScreen = isChecked;
                }
            });

            // Besides typing, this watcher receives every programmatic id set elsewhere in the
            // holder: dialog picks, EDPS pairing, the posted SumUp identifier and the Mellon
            // clear. This is how those ids reach TerminalID.
            terminalIDTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    posDeviceList.get(getAdapterPosition()).TerminalID = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Stores the merchant id into ISV_MerchantId, including the value bind restores.
            vivaMerchantIdTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    posDeviceList.get(getAdapterPosition()).ISV_MerchantId = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Writes Username. Worldline shows only the username group, and that group holds this
            // field.
            usernameTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    posDeviceList.get(getAdapterPosition()).Username = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Writes Password. The Viva middleware types and the default case show the password
            // group; Worldline hides it.
            passwordTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    posDeviceList.get(getAdapterPosition()).Password = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Writes ApiKey. The Mellon clear sets it to null and then to "" through this watcher.
            apiKeyTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    posDeviceList.get(getAdapterPosition()).ApiKey = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Writes AuthenticationCode, following the same pattern as the other credential
            // watchers.
            authenticationCodeTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    posDeviceList.get(getAdapterPosition()).AuthenticationCode = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // A selection, by the user or from bind's setSelection, first stores the chosen type
            // on the item. It then sets the visibility of all eight field groups in one switch.
            deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    EftPosDeviceSettings deviceSettings = posDeviceList.get(getAdapterPosition());
                    // The cast holds because bind fills the spinner's adapter with
                    // PosDeviceType.values(), so every item is a PosDeviceType.
                    deviceSettings.DeviceType = (PosDeviceType) parent.getItemAtPosition(position);


                    switch (deviceSettings.DeviceType) {
                        case MellonWebEcr:
                        case SumUp:
                        case WorldlineWebEcr:
                        case NbgWebEcr:
                        case CosmoteWebEcr:
                        case NexiWebEcr:
                        case NexiAndroidWebEcr:
                        case ProCreditWebEcr:
                        case JccWebEcr:
                        case AtticaWebEcr:
                        case PancretaWebEcr:
                        case ToraWebEcr:
                        case MyPosWebEcr:
                        case EdpsWebEcr:
                        case PbtWebEcr:
                        case EpayWebEcr:
                            // Cloud web ECR types, and SumUp, show only the API key and
                            // authentication code groups. Every connection, Viva and receipt group
                            // is hidden.
                            pos_device_layout_IpPort.setVisibility(View.GONE);
                            pos_device_layout_UsernamePassword.setVisibility(View.GONE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.VISIBLE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.VISIBLE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.GONE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.GONE);
                            pos_device_layout_print_receipt.setVisibility(View.GONE);
                            break;
                        case VivaMiddleWare:
                        case VivaIsvMiddleWare:
                            // Viva middleware types use a username and password plus the two Viva
                            // options. IP, port and API credentials stay hidden.
                            pos_device_layout_IpPort.setVisibility(View.GONE);
                            pos_device_layout_UsernamePassword.setVisibility(View.VISIBLE);
                            pos_device_layout_password.setVisibility(View.VISIBLE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.VISIBLE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.VISIBLE);
                            pos_device_layout_print_receipt.setVisibility(View.GONE);
                            break;
                        case VivaLocal:
                            // VivaLocal connects by IP and port and also shows both Viva options.
                            pos_device_layout_IpPort.setVisibility(View.VISIBLE);
                            pos_device_layout_UsernamePassword.setVisibility(View.GONE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.VISIBLE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.VISIBLE);
                            pos_device_layout_print_receipt.setVisibility(View.GONE);
                            break;

                        case VivaApp2App:

                            // VivaApp2App shows only the two Viva options. Every connection and
                            // credential group is hidden.
                            pos_device_layout_IpPort.setVisibility(View.GONE);
                            pos_device_layout_UsernamePassword.setVisibility(View.GONE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.VISIBLE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.VISIBLE);
                            pos_device_layout_print_receipt.setVisibility(View.GONE);
                            break;

                        case EpayApp2App:
                        case EdpsApp2App:
                        case NbgApp2App:
                            // These app-to-app types show only the print-receipt switch.
                            pos_device_layout_IpPort.setVisibility(View.GONE);
                            pos_device_layout_UsernamePassword.setVisibility(View.GONE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.GONE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.GONE);
                            pos_device_layout_print_receipt.setVisibility(View.VISIBLE);

                            break;

                        case Worldline:
                            // Worldline shows the username-and-password group but hides the
                            // separate password layout. Username stays visible while that inner
                            // password part is gone.
                            pos_device_layout_IpPort.setVisibility(View.GONE);
                            pos_device_layout_UsernamePassword.setVisibility(View.VISIBLE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.GONE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.GONE);
                            pos_device_layout_print_receipt.setVisibility(View.GONE);
                            break;
                        case EDPS:

                            // EDPS uses IP and port plus the print-receipt switch. The terminal id
                            // comes from pairing through the bind-terminal button.
                            pos_device_layout_IpPort.setVisibility(View.VISIBLE);
                            pos_device_layout_UsernamePassword.setVisibility(View.GONE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.GONE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.GONE);
                            pos_device_layout_print_receipt.setVisibility(View.VISIBLE);
                            break;
                        case Cardlink:
                            // Cardlink shows only IP and port. The print-receipt switch is hidden.
                            pos_device_layout_IpPort.setVisibility(View.VISIBLE);
                            pos_device_layout_UsernamePassword.setVisibility(View.GONE);
                            pos_device_layout_password.setVisibility(View.GONE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.GONE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.GONE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.GONE);
                            pos_device_layout_print_receipt.setVisibility(View.GONE);
                            break;

                        // Types not listed, such as INSS, show the connection fields, the
                        // authentication code and the print-receipt switch, and hide the Viva
                        // layouts.
                        default:
                            // This is the last case, so reaching the switch's end needs no break.
                            pos_device_layout_IpPort.setVisibility(View.VISIBLE);
                            pos_device_layout_UsernamePassword.setVisibility(View.VISIBLE);
                            pos_device_layout_password.setVisibility(View.VISIBLE);
                            pos_device_layout_ApiKeyAuthenticationCode.setVisibility(View.VISIBLE);
                            pos_device_layout_AuthenticationCode.setVisibility(View.VISIBLE);
                            pos_device_layout_vivaStayResultScreen.setVisibility(View.GONE);
                            pos_device_layout_vivaMerchantId.setVisibility(View.GONE);
                            pos_device_layout_print_receipt.setVisibility(View.VISIBLE);
                    }
                }


                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        //endregion

        //region private functions
        private void getVivaMidlewareTerminalId() {

        }

        //endregion

        //region public functions
        public void bind(EftPosDeviceSettings posDeviceSettings) {
            // Fills the text fields and switches before the spinner. Each setText here fires its
            // watcher, so the values pass straight back into the same item.
            deviceIPTextView.setText(posDeviceSettings.DeviceIP);
            // The int port is shown as text, so 0 displays as "0". The port watcher then parses it
            // back to the same number.
            devicePortTextView.setText(String.valueOf(posDeviceSettings.DevicePort));
            ckbIsDemo.setChecked(posDeviceSettings.IsDemo);
            swPrintReceipt.setChecked(posDeviceSettings.PrintReceipt);
            swVivaStayResultScreen.setChecked(posDeviceSettings.StayInResultScreen);
            // TextView shows null as empty text. For a null TerminalID, or any null text field
            // below, the watcher then stores "" in its place.
            terminalIDTextView.setText(posDeviceSettings.TerminalID);
            vivaMerchantIdTextView.setText(posDeviceSettings.ISV_MerchantId);
            usernameTextView.setText(posDeviceSettings.Username);
            passwordTextView.setText(posDeviceSettings.Password);
            apiKeyTextView.setText(posDeviceSettings.ApiKey);
            authenticationCodeTextView.setText(posDeviceSettings.AuthenticationCode);


            // A fresh adapter over every PosDeviceType value is built on each bind. The closed
            // spinner uses R.layout.eftrow, and the open list uses the platform dropdown row.
            ArrayAdapter<PosDeviceType> adapter = new ArrayAdapter<>(itemView.getContext(), R.layout.eftrow, PosDeviceType.values());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deviceTypeSpinner.setAdapter(adapter);
            // Selects the item's type by its index in values(). The spinner then reports the
            // selection to onItemSelected, which stores the same type again and sets the field
            // groups' visibility for it.
            deviceTypeSpinner.setSelection(adapter.getPosition(posDeviceSettings.DeviceType));
        }
        //endregion
    }
    //endregion
    @Override
    public int getItemCount() {
        // Reads the live list size. After a delete removes an item, the next layout sees one fewer
        // row.
        return posDeviceList.size();
    }
}
