package com.norteto.dask.cloud2ecr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.CardlinkStandIn;
import stubs.EftPosConStandIn;
import stubs.WebEcrStandIn;

/** The EFT terminals screen (Cloud2EFT.SHOW_SETUP_SCREEN) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EftSettingsActivityTest {

    @Before
    public void preferences() {
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
    }

    @Test
    public void webEcrTerminalIsFoundAndSaved() throws Exception {
        WebEcrStandIn.start();
        EftPosDeviceSettings device = new EftPosDeviceSettings();
        device.DeviceType = PosDeviceType.MellonWebEcr;
        device.AuthenticationCode = "AC7";
        List<EftPosDeviceSettings> devices = new ArrayList<>();
        devices.add(device);
        Settings.setEftPosDevicesSettings(devices);
        Settings.saveSettings();

        EftSettingsActivity screen = Robolectric.buildActivity(EftSettingsActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(0).findViewById(R.id.bindTerminal_button).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        screen.findViewById(R.id.btn_save).performClick();

        EftPosDeviceSettings saved = Settings.getEftPosDevicesSettings().get(0);
        assertEquals("TAC7", saved.TerminalID);
        assertEquals("key-AC7", saved.ApiKey);
        assertEquals(String.valueOf(Math.abs("AC7".hashCode() % 1000)), saved.WebEcrTerminalInternalID);
    }

    @Test
    public void windowsProgramSettingsReplaceTheTerminals() throws Exception {
        EftPosConStandIn.start();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        EftSettingsActivity fromLauncher = Robolectric.buildActivity(EftSettingsActivity.class).setup().get();
        assertEquals(View.GONE, fromLauncher.findViewById(R.id.btnGetSettings).getVisibility());

        MainActivity pos = Robolectric.buildActivity(MainActivity.class, new Intent(ICGActions.EFT_SHOW_SETUP_SCREEN)).setup().get();
        EftSettingsActivity screen = Robolectric.buildActivity(EftSettingsActivity.class, shadowOf(pos).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnGetSettings).getVisibility());
        screen.findViewById(R.id.btnGetSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        long end = System.currentTimeMillis() + 10_000;
        while (Settings.getEftPosDevicesSettings() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        EftPosDeviceSettings imported = Settings.getEftPosDevicesSettings().get(0);
        assertEquals(PosDeviceType.Cardlink, imported.DeviceType);
        assertEquals(CardlinkStandIn.PORT, imported.DevicePort);
        assertEquals("12345678", imported.TerminalID);
    }
}
