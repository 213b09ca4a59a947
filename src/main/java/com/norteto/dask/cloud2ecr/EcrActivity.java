/*
 * Answers fiscal-printer intent actions: each recognised action gets back a result intent carrying
 * the same action name, and the activity finishes. GET_VERSION may first send the user to the
 * overlay-permission screen and then run an update check before replying with version 4.
 * SHOW_SETUP_SCREEN opens SettingsActivity and replies only when that returns. Both continue in
 * onActivityResult, keyed by the two request codes.
 */
package com.norteto.dask.cloud2ecr;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

public class EcrActivity extends AppCompatActivity {
    private static final int SHOW_SETUP_SCREEN_REQUEST = 20;
    private static final int OVERLAY_PERMISSION_REQUEST = 19999;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and the shared editor are stored in static fields before any action runs.
        // The editor's class is written in full because the simple name Settings here means
        // android.provider.Settings.
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(this);
        com.norteto.dask.cloud2ecr.Settings.editor = MainActivity.Preferences.edit();
        String action = getIntent().getAction();
        // A launch with no action becomes an empty string, because a switch on a null String
        // throws; the empty string then falls to default.
        if(action == null)
        {
            action = "";
        }
        switch (action) {
            case "icg.actions.fiscalPrinter.GET_VERSION":
                getVersion();
                break;
            case "icg.actions.fiscalPrinter.SHOW_SETUP_SCREEN":
                showSetupActivity();
                break;
            case "icg.actions.fiscalPrinter.LOGIN":
            case "icg.actions.fiscalPrinter.LOGOUT":
            case "icg.actions.fiscalPrinter.CHECK_CONECTION":
            case "icg.actions.fiscalPrinter.OPEN_CASH_DRAWER":
            case "icg.actions.fiscalPrinter.DAILY_CASHCOUNT":
            case "icg.actions.fiscalPrinter.MONTHLY_CASHCOUNT":
            case "icg.actions.fiscalPrinter.CASH_IN":
            case "icg.actions.fiscalPrinter.CASH_OUT":
                // These actions need no work here and are acknowledged at once with RESULT_OK.
                Intent resultIntent = new Intent(action);
                setResult(RESULT_OK,resultIntent);
                finish();
                break;
            default:
                // Any other action leaves the activity open with no result set.
                break;
        }
    }

    private void getVersion(){
        // Get the device's ANDROID_ID
        String androidId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0+
                // Below Android 6.0 the overlay permission is granted at install, so the check
                // runs only on newer versions.
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // The update check resumes in onActivityResult whether or not the user granted
                    // the permission.
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
                    return; // Don't proceed until the user returns from the permission screen
                }
            }
            UpdateManager updateManager = new UpdateManager(this, androidId);

            boolean updateStarted = updateManager.checkAndUpdate();

            // When an update was started, the activity stays open and no result is set here;
            // otherwise it answers with the version.
            if(!updateStarted)
            {
                finishWithVersion();
            }
        } catch (Exception e) {
            // A failure anywhere in the check still answers with the version, so the caller gets a
            // reply.
            e.printStackTrace();
            finishWithVersion();
        }
    }

    void finishWithVersion(){
        Intent resultIntent = new Intent("icg.actions.fiscalPrinter.GET_VERSION");
        resultIntent.putExtra("Version", 4);
        setResult(RESULT_OK,resultIntent);
        finish();
    }

    private void showSetupActivity(){
        Intent intent = new Intent(EcrActivity.this, SettingsActivity.class);
        startActivityForResult(intent, SHOW_SETUP_SCREEN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The setup screen's own result code is ignored; this branch always replies with
        // RESULT_OK.
        if(requestCode == SHOW_SETUP_SCREEN_REQUEST) {
            Intent resultIntent = new Intent("icg.actions.fiscalPrinter.SHOW_SETUP_SCREEN");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        else if (requestCode == OVERLAY_PERMISSION_REQUEST) {
            // Continue the update check after returning from settings
            String androidId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);

            // Repeats getVersion's steps after its permission check, without checking the
            // permission again.
            try {
                UpdateManager updateManager = new UpdateManager(this, androidId);

                boolean updateStarted = updateManager.checkAndUpdate();

                if(!updateStarted)
                {
                    finishWithVersion();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithVersion();
            }
        }
    }
}
