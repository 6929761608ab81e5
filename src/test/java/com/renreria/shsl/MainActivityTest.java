/*
 * Tests the activity's own behaviour end to end under Robolectric, reusing AppStart's launch and
 * input helpers and LocationServiceTest's RMC builder and preference writer. Preferences are
 * written before launch where a test needs them, and each user action is followed by an idle so
 * the looper runs the resulting work. The checks read views, dialogs, the back stack, window
 * flags, and the shadows' records of started, stopped and foreground services. A few tests call
 * lifecycle methods or onRequestPermissionsResult directly instead of waiting for the system to do
 * so.
 */
package com.renreria.shsl;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.renreria.shsl.AppStart.drawableId;
import static com.renreria.shsl.AppStart.idle;
import static com.renreria.shsl.AppStart.play;
import static com.renreria.shsl.AppStart.tap;
import static com.renreria.shsl.AppStart.text;
import static com.renreria.shsl.LocationServiceTest.NORTHFIELD;
import static com.renreria.shsl.LocationServiceTest.rmc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 5 to 9: launch, settings, help, back, GPS off and an end while away. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The test's application; its preferences file "shsl" is the one the helpers write to.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static String message(AlertDialog dialog) {
        // AlertDialog shows its message in a TextView with the id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static boolean keepsScreenOn(MainActivity activity) {
        // Screen-on is one bit among the window flags, so it is tested with a mask rather than
        // equality.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void launchShowsStartScreenAndRunsTheServiceInTheForeground() {
        // Stored before launch, so the activity finds it while starting.
        app.getSharedPreferences("shsl", 0).edit().putBoolean("screen_on", true).commit();
        MainActivity activity = AppStart.launch(true).get();
        assertNotNull(activity.findViewById(R.id.button_begin_auto));
        assertNotNull(activity.findViewById(R.id.button_begin_now));
        assertTrue(keepsScreenOn(activity));

        // This records a startService call made by the app while launching.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // The shadow keeps the notification passed to startForeground; its title, text and tap
        // target are checked below.
        Notification notification = shadowOf(activity.mLocationService).getLastForegroundNotification();
        assertEquals("Section Speed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.return_to_app), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved inside the PendingIntent shows that tapping the notification opens
        // MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void recreatedAfterTheProcessDiedShowsTheStartScreenOnce() {
        ActivityController<MainActivity> controller = AppStart.launch(true);
        // Puts the run screen on the back stack so there is something that could be restored.
        tap(controller.get(), R.id.button_begin_now);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Any pid other than the current one makes the saved state look as if it came from an
        // earlier process, and myPid() + 1 always differs from myPid().
        state.putInt("my_pid", android.os.Process.myPid() + 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // Only the start screen is shown: the old run screen is not restored and the back stack is
        // empty.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void withoutLocationPermissionAsksThenAlertsOrStartsTheServiceAgain() {
        // Without the grant, the activity asks for the permission as it starts.
        MainActivity activity = AppStart.launch(false).get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Calls the result callback directly with request code 1, as the system would after a
        // denial.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.allow_location), message((AlertDialog) ShadowDialog.getLatestDialog()));

        // Clears earlier records so that the next started service can only come from the grant
        // below.
        shadowOf(app).clearStartedServices();
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    static SettingsFragment openSettings(MainActivity activity) {
        // Clicks the options item as if it were chosen from the menu; the idle lets the dialog
        // fragment be shown under its tag.
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle(100);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
    }

    @Test
    public void settingsAreShownStoredAppliedAndHandedToTheService() {
        SharedPreferences preferences = app.getSharedPreferences("shsl", 0);
        // Limit 100 and tones off are stored before launch, so the dialog has known values to
        // show.
        LocationServiceTest.savePreferences(100, false);
        MainActivity activity = LocationServiceTest.beginNow();

        SettingsFragment settings = openSettings(activity);
        EditText limit = (EditText) settings.getView().findViewById(R.id.editTextSpeedLimit);
        SwitchCompat tones = (SwitchCompat) settings.getView().findViewById(R.id.switchTonesOn);
        assertEquals("100", limit.getText().toString());
        assertFalse(tones.isChecked());
        limit.setText("80");
        tones.setChecked(true);
        ((SwitchCompat) settings.getView().findViewById(R.id.switchScreenOn)).setChecked(true);
        // The stored values are read only after the dialog is dismissed and the looper has idled.
        settings.dismiss();
        idle(100);
        assertEquals(80, preferences.getFloat("speed_limit", 0), 0);
        assertTrue(preferences.getBoolean("sound_on", false));
        // screen_on was switched on in the dialog, so the window flag must now be set without a
        // relaunch.
        assertTrue(keepsScreenOn(activity));

        // 90 km/h passes the new limit of 80, not the old one of 100.
        for (int i = 0; i < 3; i++) play(rmc(NORTHFIELD, 48.6));
        assertEquals(R.drawable.bg_ring_alert, drawableId(activity.findViewById(R.id.textViewAverageSpeed).getBackground()));

        settings = openSettings(activity);
        ((EditText) settings.getView().findViewById(R.id.editTextSpeedLimit)).setText("");
        settings.dismiss();
        idle(100);
        assertEquals(80, preferences.getFloat("speed_limit", 0), 0);
    }

    @Test
    public void helpShowsVersionOnceAndOkRestoresTheSubtitle() {
        MainActivity activity = LocationServiceTest.beginNow();
        String subtitle = activity.getSupportActionBar().getSubtitle().toString();
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        // Help is clicked twice, but the back stack is expected to grow by only one entry.
        shadowOf(activity).clickMenuItem(R.id.help);
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.help);
        idle(500);
        // While help is shown, the subtitle holds the version instead of the run details.
        assertEquals("Ver.1.4", activity.getSupportActionBar().getSubtitle());
        assertEquals(app.getString(R.string.help_text), text(activity, R.id.textViewHelpText));
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());

        tap(activity, R.id.buttonOkHelp);
        // OK removes the help screen and restores the subtitle that was shown before help opened.
        assertNull(activity.findViewById(R.id.buttonOkHelp));
        assertEquals(subtitle, activity.getSupportActionBar().getSubtitle());
    }

    static String snackbar(MainActivity activity) {
        // idle(0) runs the tasks already due, so the snackbar's view is attached before its text
        // is read.
        idle(0);
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    @Test
    public void backTwiceExitsTheAppOrLeavesTheRun() {
        ActivityController<MainActivity> controller = AppStart.launch(true);
        MainActivity activity = controller.get();
        tap(activity, R.id.button_begin_now);
        // In the run, the first back only shows a snackbar.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_back_again_to_start_over), snackbar(activity));
        activity.onBackPressed();
        // The second back leaves the run for the start screen; the idle lets that transaction
        // finish.
        idle(1000);
        assertNotNull(activity.findViewById(R.id.button_begin_now));

        // On the start screen the first back only warns, and the second finishes the activity.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_back_again_to_exit_app), snackbar(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroying the finished activity stops the service, which the application shadow
        // records.
        controller.pause().stop().destroy();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void gpsOffAlertsWithSettingsAndHidesReadings() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Set before launch, so the activity finds GPS off from the start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = LocationServiceTest.beginNow();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.enable_gps), message(alert));
        play(rmc(NORTHFIELD, 10.0));
        // While GPS is off the readings stay blank, even though a sentence with a fix arrives.
        assertEquals("----", text(activity, R.id.textViewCurrentSpeed));

        // The alert is dismissed first, so the later check proves it is shown again.
        alert.dismiss();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        play(rmc(NORTHFIELD, 10.0));
        assertEquals("18.5", text(activity, R.id.textViewCurrentSpeed));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Switching GPS off again while the activity runs shows the same dialog instance again.
        idle(100);
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sectionEndedWhileAwayIsReportedOnResume() throws Exception {
        // 140 is above the 130.0 average that the drive produces, so the report should use the
        // primary background.
        app.getSharedPreferences("shsl", 0).edit().putFloat("speed_limit", 140).commit();
        ActivityController<MainActivity> controller = AppStart.launch(true);
        MainActivity activity = controller.get();
        tap(activity, R.id.button_begin_auto);
        AppStart.tapExit(activity, 1);
        tap(activity, R.id.buttonGo);
        // Paused, as when the user has left the app while the service keeps receiving sentences.
        controller.pause();
        List<String> drive = Files.readAllLines(new File("src/test/resources/drive.nmea").toPath());
        for (String sentence : drive) play(sentence);
        // The section ends during the drive, but no report is shown while the activity is paused.
        assertNull(AppStart.report(activity));

        // On resume, the report for the section that ended while away appears.
        controller.resume();
        idle(100);
        TextView speed = (TextView) AppStart.report(activity).getView().findViewById(R.id.textViewReportSpeed);
        assertEquals("130.0", speed.getText().toString());
        assertEquals(R.drawable.bg_square_primary, drawableId(AppStart.report(activity).getView().getBackground()));
    }
}
