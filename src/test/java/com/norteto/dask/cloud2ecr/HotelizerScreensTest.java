/*
 * Exercises ResendHotelizerActivity and the Hotelizer catalogs dialog of SettingsActivity under
 * Robolectric. Before each test, credentials are saved through Settings into the default shared
 * preferences, and HotelizerStandIn and HioposStandIn are started. The resend test gives
 * HioposStandIn two documents dated the same day and picks that day as both ends of the range.
 * Load, select-all and send then run against exactly those two documents. HotelJobsTest.invoice
 * and waitFor are reused here.
 */
package com.norteto.dask.cloud2ecr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import stubs.HioposStandIn;
import stubs.HotelizerStandIn;

/** The Hotelizer screens: resending Hiopos documents of a date range, and the catalogs dialog. */
@RunWith(RobolectricTestRunner.class)
public class HotelizerScreensTest {

    @Before
    public void settings() throws Exception {
        // Preferences must be bound before Settings.editor is taken from it, since every setter
        // writes through that editor.
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
        Settings.setHioposApiUsername("pos@thalassa.example");
        Settings.setHioposApiPassword("hiopos-pass");
        Settings.setHotelizerUsername("pos@thalassa.example");
        Settings.setHotelizerPassword("hotelizer-pass");
        Settings.saveSettings();
        HotelizerStandIn.start();
        HioposStandIn.start();
    }

    /** Two documents of the day: the one with a line Hotelizer has no service for is not selected. */
    @Test
    public void resendLoadsTheDocumentsOfTheDatesAndSendsTheSelected() throws Exception {
        // The invoice date 12-16-2026 becomes 01-05-2031, the day pickDate chooses for both ends
        // of the range.
        String day = HotelJobsTest.invoice().replace("12-16-2026", "01-05-2031");
        HioposStandIn.add(day);
        // The second document gets a new SaleId through a regex and a 6% rate instead of 13%, so
        // one of its lines has no matching service.
        HioposStandIn.add(day.replaceAll("<HeaderField Key=\"SaleId\">[^<]*", "<HeaderField Key=\"SaleId\">" + UUID.randomUUID())
                .replace("<LineTaxField Key=\"Percentage\">13.0000", "<LineTaxField Key=\"Percentage\">6.0000"));
        ResendHotelizerActivity screen = Robolectric.buildActivity(ResendHotelizerActivity.class).setup().get();
        TextView info = screen.findViewById(R.id.tvInfo);
        pickDate(screen.findViewById(R.id.btnFrom));
        pickDate(screen.findViewById(R.id.btnTo));

        screen.findViewById(R.id.btnLoad).performClick();
        // The info text starts with "Βρέθηκαν" only once loading has finished, and both documents
        // must be counted.
        HotelJobsTest.waitFor(() -> info.getText().toString().startsWith("Βρέθηκαν"));
        assertEquals("Βρέθηκαν: 2 παραστατικά ", info.getText().toString());

        // Select-all leaves the 6% document unselected, so only one document is sent; that is why
        // the result is OK: 1 and Fail: 0.
        screen.findViewById(R.id.btnSelectAll).performClick();
        screen.findViewById(R.id.btnSendSelected).performClick();
        HotelJobsTest.waitFor(() -> info.getText().toString().startsWith("Τέλος"));
        assertEquals("Τέλος. OK: 1 • Fail: 0", info.getText().toString());
    }

    @Test
    public void catalogsDialogShowsTheThreeCatalogs() throws Exception {
        // The credentials are typed into the screen's fields rather than set through Settings
        // before the catalogs button is pressed.
        SettingsActivity setup = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.txtHotelizerUsername)).setText("pos@thalassa.example");
        ((EditText) setup.findViewById(R.id.txtHotelizerPassword)).setText("hotelizer-pass");
        setup.findViewById(R.id.btnHotelizerCatalogs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is found by its tag "HotelizerCatalogs" once the looper has run the
        // fragment transaction.
        DialogFragment dialog = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("HotelizerCatalogs");
        TabLayout tabs = dialog.getDialog().findViewById(R.id.tabLayout);
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler);
        // The catalogs load asynchronously, so the test waits until the first tab's list has
        // items.
        HotelJobsTest.waitFor(() -> list.getAdapter().getItemCount() > 0);

        int[] counts = new int[3];
        // One RecyclerView serves all three tabs, so its count is read right after each tab is
        // selected; the expected counts are 4, 2 and 2.
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            counts[i] = list.getAdapter().getItemCount();
        }
        assertEquals("4 2 2", counts[0] + " " + counts[1] + " " + counts[2]);
    }

    /** Chooses 5 January 2031 in the date picker the button opens. */
    private static void pickDate(android.view.View button) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 with day 5 in 2031 is 5 January 2031.
        picker.updateDate(2031, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
