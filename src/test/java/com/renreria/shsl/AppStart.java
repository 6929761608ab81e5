/*
 * Drives the whole app in a JVM test and provides static helpers that the other tests import.
 * launch prepares the permission, the service and its binding before building the activity, so the
 * activity binds to the same service instance that was started. play, tap and tapExit each advance
 * the main looper after acting, so posted work and per-second updates run before the next step
 * reads the screen. The shared clock in time moves forward only in play, by one second per
 * sentence.
 */
package com.renreria.shsl;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric stands in for the phone. It does Android's part (starts and
 * binds LocationService, builds MainActivity), the user's part (grants location, taps "begin now",
 * or "begin auto", an exit row and "Go") and the GPS receiver's part (plays a file's RMC sentences,
 * one a second), and prints what the run screen shows each second and the report at the exit.
 *
 * mvn -q test -Dtest=AppStart -Dnmea=src/test/resources/drive.nmea -Dbegin=auto -Dexit=1
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Simulated clock in epoch milliseconds handed to each NMEA message; play adds 1000 per
     * sentence.
     */
    static long time = 1764576000000L;

    /** Starts the service as Android does for the activity, binds it, and shows the activity. */
    static ActivityController<MainActivity> launch(boolean grantLocation) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service or the activity is built, so both see the permission from
        // their first callbacks.
        if (grantLocation) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, LocationService.class);
        // create() then startCommand() mirror a started service, with no flags and start id 1.
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
        // Makes any bindService for LocationService receive this instance's binder, so the
        // activity talks to the service created above rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(intent));
        // setup() takes the activity through create, start, resume and visibility.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The GPS receiver's part: one sentence, then a second passes. */
    static void play(String sentence) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the sentence to every NMEA listener registered with the location manager,
        // stamped with the current clock.
        shadowOf(lm).simulateNmeaMessage(sentence, time);
        time += 1000;
        // Idles a full second so work scheduled per second runs before the caller reads the
        // screen.
        idle(1000);
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time, advancing the looper's
        // clock by that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Half a second lets the click's fragment transaction and its animation run before the
        // next step.
        idle(500);
    }

    /** Taps the exit row at a list position; false when the list has no such row. */
    static boolean tapExit(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewPayTolls);
        // Null when no row is laid out at that position, which includes any position past the end
        // of the list.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        if (row == null) return false;
        row.itemView.performClick();
        idle(500);
        return true;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int drawableId(Drawable drawable) {
        // The shadow records which resource id the drawable was loaded from, so a background can
        // be compared with an R.drawable or R.color id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static ReportFragment report(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Scans the fragments currently added; null means the report screen has not appeared yet.
        for (Fragment fragment : fragments) {
            if (fragment instanceof ReportFragment) return (ReportFragment) fragment;
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        // With no -Dnmea the path is empty, so isFile fails and the test prints a hint and passes
        // without playing anything.
        String nmea = System.getProperty("nmea", "");
        String begin = System.getProperty("begin", "now");
        if (!new File(nmea).isFile()) {
            System.out.println("No NMEA file '" + nmea + "': give one with -Dnmea=FILE");
            return;
        }
        if (!begin.equals("now") && !begin.equals("auto")) {
            System.out.println("Unknown button '" + begin + "': -Dbegin=now or -Dbegin=auto");
            return;
        }
        MainActivity activity = launch(true).get();
        if (begin.equals("now")) {
            tap(activity, R.id.button_begin_now);
        } else {
            tap(activity, R.id.button_begin_auto);
            String exit = System.getProperty("exit");
            // Without -Dexit no row is tapped and the run starts with no exit chosen; a
            // non-numeric value throws NumberFormatException.
            if (exit != null && !tapExit(activity, Integer.parseInt(exit))) {
                System.out.println("No exit at position " + exit + " of the list");
                return;
            }
            tap(activity, R.id.buttonGo);
        }
        // Printed once before the drive; it names the start mode and the exit.
        System.out.println(activity.getSupportActionBar().getSubtitle());
        int second = 0;
        boolean reported = false;
        for (String sentence : Files.readAllLines(new File(nmea).toPath(), StandardCharsets.US_ASCII)) {
            // Blank lines are skipped without advancing the clock or the second counter.
            if (sentence.trim().isEmpty()) continue;
            play(sentence.trim());
            second++;
            // One line per second with the readings as displayed, plus "(over)" while the
            // average's ring uses the alert drawable and "no fix" while that label is visible.
            System.out.println(String.format("%4ds  current %6s  average %6s %-7s  suggested %6s  traveled %5s  remaining %5s%s",
                    second, text(activity, R.id.textViewCurrentSpeed), text(activity, R.id.textViewAverageSpeed),
                    drawableId(activity.findViewById(R.id.textViewAverageSpeed).getBackground()) == R.drawable.bg_ring_alert ? "(over)" : "",
                    text(activity, R.id.textViewSuggestedSpeed), text(activity, R.id.textViewTraveledDist),
                    text(activity, R.id.textViewRemainingDist),
                    activity.findViewById(R.id.textViewNoFix).getVisibility() == View.VISIBLE ? "  no fix" : ""));
            ReportFragment report = report(activity);
            // The report fragment stays once added, so the flag prints it only on the first second
            // it is found.
            if (report != null && !reported) {
                reported = true;
                System.out.println("Report: average " + ((TextView) report.getView().findViewById(R.id.textViewReportSpeed)).getText()
                        + " km/h on " + (drawableId(report.getView().getBackground()) == R.drawable.bg_square_alert ? "the alert background (over the limit)" : "the primary background"));
            }
        }
    }
}
