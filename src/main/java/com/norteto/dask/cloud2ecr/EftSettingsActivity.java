/*
 * Edits the list of EFT POS device settings shown in a RecyclerView, and can import that list from
 * a networked Windows application. onCreate loads the stored list into posDeviceList, which the
 * adapter shares. The add and remove buttons change only that in-memory list until Save stores it
 * and closes the screen, while Cancel drops the edits. The import button opens an IP dialog, then
 * a worker thread sends one request line to port 9099 and reads one JSON line back. It maps each
 * entry, saves the result at once and rebuilds the adapter on the UI thread.
 */
package com.norteto.dask.cloud2ecr;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceType;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WindowsEftSetting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EftSettingsActivity extends AppCompatActivity {

    /**
     * Holds this Activity so the anonymous click listeners, where this means the listener, can
     * pass it to UpdateHelper.
     */
    private EftSettingsActivity activity;
    private RecyclerView recyclerView;
    private PosDeviceSettingsAdapter adapter;
    /**
     * Shared by reference with the adapter, so in-place changes plus notifyDataSetChanged refresh
     * the rows; updateSettingsUI swaps in a new list and adapter together.
     */
    private List<EftPosDeviceSettings> posDeviceList;
    private TextView txtHeader;
    /**
     * Volatile because the worker thread assigns it and onDestroy reads it on the main thread.
     */
    private volatile Socket settingsSocket;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor is created before any button can reach Settings.saveSettings.
        Settings.editor = MainActivity.Preferences.edit();
        activity = this;

        setContentView(R.layout.activity_eft_settings);

        txtHeader = (TextView) findViewById(R.id.headerTitle);
        txtHeader.setText("Ρυθμίσεις EFT POS ver.: 1.1.6");

        ImageView btnAdd = (ImageView) findViewById(R.id.btn_add);
        ImageView btnRemove = (ImageView) findViewById(R.id.btn_remove);
        ImageView btnSave = (ImageView) findViewById(R.id.btn_save);
        ImageView btnCancel = (ImageView) findViewById(R.id.btn_cancel);
        ImageView btnClearEftTransactions = (ImageView) findViewById(R.id.btnClearEftTransactions);
        ImageView btnUpdateEft = (ImageView) findViewById(R.id.btn_update_eft);
        ImageView btnGetSettings = (ImageView) findViewById(R.id.btnGetSettings);

        // Importing from the Windows application is offered only in the ICG build mode.
        if (!MainActivity.IsForIcg) {
            btnGetSettings.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // A null result means nothing is stored yet; an empty list keeps the adapter and the add
        // button working.
        posDeviceList = Settings.getEftPosDevicesSettings();
        if (posDeviceList == null) {
            posDeviceList = new ArrayList<EftPosDeviceSettings>();
        }
        adapter = new PosDeviceSettingsAdapter(posDeviceList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                posDeviceList.add(new EftPosDeviceSettings());
                adapter.notifyDataSetChanged();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing through the iterator avoids the ConcurrentModificationException a
                // for-each removal would throw. It drops every selected row, so selecting rows 1
                // and 3 of 4 leaves 2 rows.
                Iterator<EftPosDeviceSettings> iter = posDeviceList.iterator();
                while (iter.hasNext()) {
                    EftPosDeviceSettings index = iter.next();
                    if (index.isSelected())
                        iter.remove();
                }
                adapter.notifyDataSetChanged();
            }
        });

        btnClearEftTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored transaction responses and the provider signature and saves
                // them at once, whether or not Save is pressed later.
                List<PosTransactionResponse> posTransactionResponses = Settings.getPosTransactionResponses();
                if (posTransactionResponses != null) {
                    posTransactionResponses.clear();
                    Settings.setPosTransactionResponses(posTransactionResponses);
                }
                Settings.setLastProviderSignature("");
                Settings.saveSettings();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place on-screen device edits are stored; Cancel and back
                // navigation leave the stored list as it was.
                Settings.setEftPosDevicesSettings(posDeviceList);
                Settings.saveSettings();
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnUpdateEft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UpdateHelper.downloadAndInstall(activity, true);
                } catch (Exception e) {
                    // Failures are only logged, so the user sees nothing.
                    e.printStackTrace();
                }
            }
        });

        btnGetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showIpDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Reads the volatile field once so the null check and close act on the same socket.
        // Closing it makes a blocked readLine in the worker throw.
        Socket socket = settingsSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Shows a dialog for the user to input an IP address.
     */
    private void showIpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Σύνδεση με EftPosCon");

        // The entered text is passed on unchecked; an address that can't be reached ends in the
        // worker's catch and its error toast.
        final EditText input = new EditText(this);
        input.setHint("π.χ. 192.168.1.100");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("Σύνδεση", (dialog, which) -> {
            String ipAddress = input.getText().toString();
            getSettingsFromWindows(ipAddress, 9099);
        });
        builder.setNegativeButton("Άκυρο", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Connects to the specified IP and port to get settings from a Windows application.
     *
     * @param ipAddress The IP address to connect to.
     * @param port      The port to connect to.
     */
    private void getSettingsFromWindows(String ipAddress, int port) {
        // The socket work runs on its own thread because Android forbids network calls on the main
        // thread.
        new Thread(() -> {
            try (Socket socket = new Socket(ipAddress, port)) {
                // Published so onDestroy can close the connection while this thread is still
                // waiting.
                settingsSocket = socket;
                // Autoflush makes println send the request immediately, without an explicit flush.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                out.println("GetSettings");

                // The protocol expects the whole reply on a single line; null means the peer
                // closed without answering.
                String response = in.readLine();

                if (response == null || response.isEmpty()) {
                    runOnUiThread(() -> Toast.makeText(this, "Σφάλμα σύνδεσης", Toast.LENGTH_SHORT).show());
                    return;
                }
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<WindowsEftSetting> type,
                // which Gson needs to build WindowsEftSetting elements.
                Type listType = new TypeToken<List<WindowsEftSetting>>() {
                }.getType();
                List<WindowsEftSetting> receivedSettings = gson.fromJson(response, listType);

                // A null or empty list leaves the stored settings untouched and shows no message.
                if (receivedSettings != null && receivedSettings.size() > 0) {
                    List<EftPosDeviceSettings> newSettingsList = new ArrayList<>();
                    for (WindowsEftSetting eftSetting : receivedSettings) {
                        EftPosDeviceSettings ds = new EftPosDeviceSettings();
                        ds.HioposID = eftSetting.ID;
                        ds.PaymentName = eftSetting.Keyword;
                        ds.DeviceIP = eftSetting.IpAddress;
                        ds.DevicePort = eftSetting.Port;
                        // An unknown type string yields a null DeviceType. A null string makes the
                        // switch throw a NullPointerException, which ends in the connection-error
                        // toast.
                        ds.DeviceType = ParseFromWindowsType(eftSetting.Type);
                        ds.IsDefault = eftSetting.Default;
                        ds.TerminalID = eftSetting.TerminalId;
                        ds.ApiKey = eftSetting.WebEcrApiKey;
                        ds.AuthenticationCode = eftSetting.WebEcrAuthenticationCode;

                        newSettingsList.add(ds);
                    }

                    // Replaces the stored list wholesale and saves right away. Any unsaved rows on
                    // screen are lost when updateSettingsUI reloads.
                    Settings.setEftPosDevicesSettings(newSettingsList);
                    Settings.saveSettings();

                    runOnUiThread(() -> {

                        updateSettingsUI();
                    });
                }

                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Also reached on JSON parse errors and on a socket closed by onDestroy, so every
                // failure shows the same message.
                runOnUiThread(() -> Toast.makeText(this, "Σφάλμα σύνδεσης", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }


    /**
     * Maps a Windows type string to the corresponding PosDeviceType enum value.
     *
     * @param windowsType The type string from the Windows application.
     * @return The corresponding PosDeviceType or null if no match is found.
     */
    private PosDeviceType ParseFromWindowsType(String windowsType) {
        // Matching is exact and case-sensitive. Both EDPSJson and EDPS map to EDPS, and VivaCloud
        // maps to VivaMiddleWare.
        switch (windowsType) {
            case "NbgWebEcr":
                return PosDeviceType.NbgWebEcr;
            case "PbtWebEcr":
                return PosDeviceType.PbtWebEcr;
            case "MyPosWebEcr":
                return PosDeviceType.MyPosWebEcr;
            case "AtticaWebEcr":
                return PosDeviceType.AtticaWebEcr;
            case "PancretaWebEcr":
                return PosDeviceType.PancretaWebEcr;
            case "ProCreditWebEcr":
                return PosDeviceType.ProCreditWebEcr;
            case "NexiWebEcr":
                return PosDeviceType.NexiWebEcr;
            case "NexiAndroidWebEcr":
                return PosDeviceType.NexiAndroidWebEcr;
            case "WorldlineWebEcr":
                return PosDeviceType.WorldlineWebEcr;
            case "MellonWebEcr":
                return PosDeviceType.MellonWebEcr;
            case "ToraWebEcr":
                return PosDeviceType.ToraWebEcr;
            case "EpayWebEcr":
                return PosDeviceType.EpayWebEcr;
            case "VivaCloud":
                return PosDeviceType.VivaMiddleWare;
            case "VivaLocal":
                return PosDeviceType.VivaLocal;
            case "CosmoteWebEcr":
                return PosDeviceType.CosmoteWebEcr;
            case "Cardlink":
                return PosDeviceType.Cardlink;
            case "Worldline":
                return PosDeviceType.Worldline;
            case "JccWebEcr":
                return PosDeviceType.JccWebEcr;
            case "EDPSJson":
                return PosDeviceType.EDPS;
            case "EDPS":
                return PosDeviceType.EDPS;
            default:
                return null;
        }
    }

    private void updateSettingsUI() {
        // Reloads from storage and builds a new adapter, because the old adapter still points at
        // the replaced list.
        posDeviceList = Settings.getEftPosDevicesSettings();
        if (posDeviceList == null) {
            posDeviceList = new ArrayList<EftPosDeviceSettings>();
        }
        adapter = new PosDeviceSettingsAdapter(posDeviceList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

}
