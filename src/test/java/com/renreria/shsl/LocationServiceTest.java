/*
 * Checks the location service both through the run screen and directly. RMC sentences are played
 * one second apart, then either the run screen's text or the Bundle from getSectionParams is
 * compared with expected values. Tests that call service() use a service with no activity bound.
 * section() sets start, exit and limit before playing sentences from Oakbridge northwards. Speeds
 * in the sentences are in knots and the expected values are in km/h, where one knot is 1.852 km/h.
 */
package com.renreria.shsl;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;

import static com.renreria.shsl.AppStart.drawableId;
import static com.renreria.shsl.AppStart.play;
import static com.renreria.shsl.AppStart.tap;
import static com.renreria.shsl.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 4, and the NMEA and section rules of LocationService. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Latitudes in NMEA's ddmm.mmmm form: 40°00', 40°01.8' and 40°02', all on longitude 22°30'
     * east.
     */
    static final String NORTHFIELD = "4000.0000", OAKBRIDGE = "4001.8000", NORTH_OF_OAKBRIDGE = "4002.0000";

    /** An RMC sentence with a fix, north and east, on the route's meridian. */
    static String rmc(String latitude, double knots) {
        // Status A, with a fixed time field, zero course and mode A; only latitude and speed vary
        // between calls.
        return "$GPRMC,080000.00,A," + latitude + ",N,02230.0000,E," + knots + ",0.0,011226,,,A";
    }

    static void savePreferences(float limit, boolean tones) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("shsl", 0).edit();
        // commit() writes synchronously, so a launch right after sees the values.
        editor.putFloat("speed_limit", limit).putBoolean("sound_on", tones).commit();
    }

    static MainActivity beginNow() {
        MainActivity activity = AppStart.launch(true).get();
        tap(activity, R.id.button_begin_now);
        return activity;
    }

    static LocationService service() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Unlike AppStart.launch, nothing is bound and no activity is built: the service runs
        // alone.
        return Robolectric.buildService(LocationService.class, new Intent()).create().startCommand(0, 1).get();
    }

    @Test
    public void immediateRunShowsSpeedsAndDistanceFromRmcSentences() {
        MainActivity activity = beginNow();
        assertEquals("Start: immediate Exit: none", activity.getSupportActionBar().getSubtitle());

        // Status V means no fix, so the current speed stays blank and the no-fix label shows
        // despite the 10 knots.
        play("$GPRMC,080000.00,V,4000.0000,N,02230.0000,E,10.0,0.0,011226,,,N");
        assertEquals("----", text(activity, R.id.textViewCurrentSpeed));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoFix).getVisibility());

        for (int i = 0; i < 37; i++) play(rmc(NORTHFIELD, 10.0));
        // 10 knots × 1.852 = 18.52 km/h, shown to one decimal.
        assertEquals("18.5", text(activity, R.id.textViewCurrentSpeed));
        assertEquals("18.5", text(activity, R.id.textViewAverageSpeed));
        // The position never moves, yet 0.2 km is shown, which matches speed over time: 37 s at
        // 18.52 km/h is about 0.19 km.
        assertEquals("0.2", text(activity, R.id.textViewTraveledDist));
        // An immediate run has no exit, so the remaining distance stays blank.
        assertEquals("----", text(activity, R.id.textViewRemainingDist));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewNoFix).getVisibility());
    }

    @Test
    public void automaticRunToChosenExitEndsInReport() throws Exception {
        MainActivity activity = AppStart.launch(true).get();
        tap(activity, R.id.button_begin_auto);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewPayTolls);
        // Six stations in the bundled asset; position 1 is Oakbridge.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(AppStart.tapExit(activity, 1));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Oakbridge", ((TextView) row).getText().toString());
        assertEquals(R.color.colorSelected, drawableId(row.getBackground()));
        tap(activity, R.id.buttonGo);
        assertEquals("Start: automatic Exit: Oakbridge", activity.getSupportActionBar().getSubtitle());

        String remaining = null, suggested = null;
        for (String sentence : Files.readAllLines(new File("src/test/resources/drive.nmea").toPath())) {
            // Readings are recorded only before the report appears, so after the loop they hold
            // the last values the run screen showed.
            if (AppStart.report(activity) == null) {
                remaining = text(activity, R.id.textViewRemainingDist);
                suggested = text(activity, R.id.textViewSuggestedSpeed);
            }
            play(sentence);
        }
        assertEquals("0.4", remaining);
        assertEquals("41.9", suggested);
        View report = AppStart.report(activity).getView();
        // No limit is stored in this test, so the alert background means 130.0 exceeds the limit
        // in effect; with 140 stored, sectionEndedWhileAwayIsReportedOnResume gets the primary
        // background for the same average.
        assertEquals("130.0", ((TextView) report.findViewById(R.id.textViewReportSpeed)).getText().toString());
        assertEquals(R.drawable.bg_square_alert, drawableId(report.getBackground()));
    }

    @Test
    public void averageOverLimitTurnsRingToAlertWithOneTone() {
        savePreferences(100, true);
        MainActivity activity = beginNow();
        View average = activity.findViewById(R.id.textViewAverageSpeed);
        // 70.2 knots is about 130.0 km/h, over the stored limit of 100.
        for (int i = 0; i < 3; i++) play(rmc(NORTHFIELD, 70.2));
        assertEquals(R.drawable.bg_ring_alert, drawableId(average.getBackground()));
        // The shadow records every tone played; one entry after three seconds over the limit means
        // the alert sounds once, not once per second.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Three seconds at 20 knots (about 37 km/h) bring a per-second average down to (3 × 130 +
        // 3 × 37) / 6 ≈ 83.5, under 100.
        for (int i = 0; i < 3; i++) play(rmc(NORTHFIELD, 20.0));
        assertEquals(R.drawable.bg_ring_primary_color, drawableId(average.getBackground()));
        // Still one tone: dropping back under the limit plays none.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void rmcHemispheresAndMalformedFields() {
        LocationService service = service();
        // Northfield's position in the southern hemisphere is no toll station, so no section starts.
        service.setStart(true);
        play("$GPRMC,080000.00,A,4000.0000,S,02230.0000,E,0.0,0.0,011226,,,A");
        play("$GPRMC,080000.00,A,4002.0000,S,02230.0000,E,0.0,0.0,011226,,,A");
        play("$GPRMC,080000.00,A,4000.0000,N,02230.0000,W,0.0,0.0,011226,,,A");
        play("$GPRMC,080000.00,A,4002.0000,N,02230.0000,W,0.0,0.0,011226,,,A");
        assertEquals(-1, service.getSectionParams().getFloat("avg_speed"), 0);
        // The same drive north and east starts it.
        play(rmc(NORTHFIELD, 0));
        play(rmc("4002.0000", 0));
        // 0 rather than -1: a section is open and the car is standing still.
        assertEquals(0, service.getSectionParams().getFloat("avg_speed"), 0);

        // The latitude's minutes are not a number, so the sentence has no effect: the speed stays
        // at the previous 0 instead of 18.5 and the fix flag stays set.
        play(rmc("40x1.0000", 10.0));
        assertEquals(0, service.getSectionParams().getFloat("cur_speed"), 0);
        assertTrue(service.getSectionParams().getBoolean("fix"));
    }

    /** Leaves Oakbridge (route 1, km 3.3) towards the exit at the given position, at a speed. */
    static void section(LocationService service, int exit, float limit, double knots, int seconds) {
        // Start, exit and limit are set again on each call, so a second call on the same service
        // aims at the new exit.
        service.setStart(true);
        service.setExit(exit);
        service.setMaxSpeed(limit);
        play(rmc(OAKBRIDGE, knots));
        // The <= bound plays seconds + 1 sentences after the one at Oakbridge.
        for (int i = 0; i <= seconds; i++) play(rmc(NORTH_OF_OAKBRIDGE, knots));
    }

    @Test
    public void sectionDistanceAlongOneRouteOrAcrossTwo() {
        LocationService service = service();
        section(service, 2, 120, 0, 1); // Millbrook, route 1, km 15.6
        // Along one route the distance is the difference of the two km marks: 15.6 − 3.3 = 12.3.
        assertEquals(12.3, service.getSectionParams().getFloat("dist_rem"), 0.001);
        section(service, 4, 120, 0, 1); // Westlake, route 2, km 9.5
        // Across the two routes the marks add up instead: 3.3 + 9.5 = 12.8.
        assertEquals(12.8, service.getSectionParams().getFloat("dist_rem"), 0.001);
    }

    @Test
    public void suggestedSpeedWhenNoSlowingIsNeededOrTheLimitCannotBeMet() {
        LocationService service = service();
        // 27 knots is about 50 km/h, well under 120, so -1 means no slower speed is suggested.
        section(service, 2, 120, 27.0, 5);
        assertEquals(-1, service.getSectionParams().getFloat("sug_speed"), 0);
        // 54 knots is about 100 km/h against a limit of 1 km/h; 0 is what the service reports when
        // the limit can no longer be kept.
        section(service, 2, 1, 54.0, 10);
        assertEquals(0, service.getSectionParams().getFloat("sug_speed"), 0);
    }

    @Test
    public void sectionEndsWithoutABoundActivityAndADestroyedServiceHearsNoMoreSentences() {
        LocationService service = service();
        service.setStart(true);
        service.setExit(1); // Oakbridge
        play(rmc(NORTHFIELD, 0));
        play(rmc("4001.0000", 0));
        play(rmc(OAKBRIDGE, 0));
        // The section ends on reaching the exit even with no activity bound, and dist_rem goes
        // back to -1.
        assertEquals(-1, service.getSectionParams().getFloat("dist_rem"), 0);

        service.onDestroy();
        play(rmc(NORTH_OF_OAKBRIDGE, 10.0));
        // After onDestroy the 10-knot sentence is not processed, so the current speed stays 0
        // instead of 18.5.
        assertEquals(0, service.getSectionParams().getFloat("cur_speed"), 0);
    }
}
