/*
 * Checks the rows of MoreSettingsActivity: the notifications preference, the airplane-mode and
 * keyboard rows that open system settings, the display sleep chooser that writes Settings.System,
 * and the personalized-ads switch. Each test seeds settings or package-manager entries before
 * launch, then acts on a row. It then reads back the stored value, the started intent, or the
 * consent status and ad request.
 */
package com.norsavia.batterymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.norsavia.batterymanager.util.AdRequestBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsAirplaneAndKeyboardRows() {
        // Airplane mode is on before launch, so its switch must start checked.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        MoreSettingsActivity activity = Robolectric.setupActivity(MoreSettingsActivity.class);
        // The action bar shows the up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        SwitchCompat notifications = (SwitchCompat) activity.findViewById(R.id.notifications_togglebutton);
        // No "ntf" value is stored yet, so notifications default to on. Reading false with a
        // default of true then proves that unchecking wrote the key.
        assertTrue(notifications.isChecked());
        notifications.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ntf", true));

        SwitchCompat airplane = (SwitchCompat) activity.findViewById(R.id.airplane_togglebutton);
        assertTrue(airplane.isChecked());
        airplane.setChecked(false);
        // Unchecking opens the airplane mode settings screen.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.keyboard_row).performClick();
        // Without activity checking the shadow accepts any intent, so the hardware keyboard
        // settings action is started as is.
        assertEquals("android.settings.HARD_KEYBOARD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void keyboardRowFallsBackToInputMethodSettings() {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. Only the input method settings are made resolvable, so the
        // hardware keyboard intent fails and the row falls back.
        shadowOf(app).checkActivities(true);
        ResolveInfo inputMethods = new ResolveInfo();
        inputMethods.activityInfo = new ActivityInfo();
        inputMethods.activityInfo.packageName = "android";
        inputMethods.activityInfo.name = "InputMethodSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), inputMethods);
        MoreSettingsActivity activity = Robolectric.setupActivity(MoreSettingsActivity.class);
        activity.findViewById(R.id.keyboard_row).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void displaySleepChoiceIsWrittenAndShown() {
        // The timeout is stored in milliseconds, so 30000 shows as 30 seconds.
        Settings.System.putInt(app.getContentResolver(), "screen_off_timeout", 30000);
        MoreSettingsActivity activity = Robolectric.setupActivity(MoreSettingsActivity.class);
        TextView row = (TextView) activity.findViewById(R.id.display_sleep_time);
        assertEquals("Sleep after 30 seconds", row.getText().toString());

        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        // Item 4 of the six choices writes 600000 ms, which is ten minutes, and the row text
        // changes at once.
        dialog.getListView().performItemClick(null, 4, 4);
        assertEquals(600000, Settings.System.getInt(app.getContentResolver(), "screen_off_timeout", 0));
        assertEquals("Sleep after 10 minutes", row.getText().toString());

        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Item 2 shows the singular form, "1 minute".
        assertEquals("Sleep after 1 minute", row.getText().toString());
    }

    @Test
    public void personalizedAdsSwitchSetsTheConsentAndTheAdBuilder() {
        MoreSettingsActivity activity = Robolectric.setupActivity(MoreSettingsActivity.class);
        // The personalized ads item is visible on screen with the default consent state.
        assertTrue(activity.findViewById(R.id.personalized_ads_menu_item).isShown());
        SwitchCompat ads = (SwitchCompat) activity.findViewById(R.id.personalized_ads_toggle);
        assertFalse(ads.isChecked());
        // Checking sets PERSONALIZED and leaves out the npa extra. Unchecking sets
        // NON_PERSONALIZED and npa "1", on the same builder that BaseActivity uses for its banner.
        ads.setChecked(true);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals(null, AdRequestBuilder.getInstance().buildRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        ads.setChecked(false);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("1", AdRequestBuilder.getInstance().buildRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
