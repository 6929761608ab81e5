/*
 * Shows live trip figures: current, suggested and average speed, plus distance traveled and
 * remaining. onStart starts a main-thread Handler loop that polls the activity's LocationService
 * every second, reads the Bundle from getSectionParams and fills the text views. A value shows as
 * "----" when there is no valid fix or the value is -1. onStop clears isRunning so the loop stops
 * rescheduling, and a later onStart begins a fresh loop. Arguments supply the start mode and exit
 * name for the subtitle.
 */
package com.renreria.shsl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FragmentRun extends Fragment {
    TextView tvCurSpeed, tvSugSpeed, tvAvgSpeed, tvDistTrav, tvDistRem, tvNoFix;
    private LocationService mLocationService;
    private MainActivity mMainActivity;
    private boolean viewDestroyed;
    /**
     * One decimal place. The constructor forces US symbols so the separator is always '.', e.g.
     * 12.345 formats as "12.3".
     */
    private DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Checked at the end of each tick. Once it is false, the tick does not repost itself.
     */
    boolean isRunning;
    private Handler handler;

    public FragmentRun() {
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_run, container, false);
        Bundle args = getArguments();
        // Missing arguments fall back to an empty start mode and the "no selected exit" text.
        String subtitle1 = getString(R.string.start_mode) + args.getString("start_mode", "");
        String subtitle2 = getString(R.string.selected_exit) + args.getString("exit_name", getString(R.string.no_selected_exit));
        ((MainActivity)getActivity()).getSupportActionBar().setSubtitle(subtitle1 + " " + subtitle2);
        tvCurSpeed = v.findViewById(R.id.textViewCurrentSpeed);
        tvSugSpeed = v.findViewById(R.id.textViewSuggestedSpeed);
        tvAvgSpeed = v.findViewById(R.id.textViewAverageSpeed);
        tvDistTrav = v.findViewById(R.id.textViewTraveledDist);
        tvDistRem = v.findViewById(R.id.textViewRemainingDist);
        tvNoFix = v.findViewById(R.id.textViewNoFix);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMainActivity = (MainActivity)getActivity();
        isRunning = true;
        // Created on the main thread, so the posted runnable updates views on the UI thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The service may not be bound yet. Until it is, ticks skip the update and only
                // reschedule; once found, the reference is cached.
                if(mLocationService == null && mMainActivity.mLocationService != null) mLocationService = mMainActivity.mLocationService;
                if(mLocationService != null) {
                    Bundle bundle = mLocationService.getSectionParams();
                    boolean isValid = false;
                    // Readings count as valid only when the service reports a fix and the activity
                    // reports GPS enabled.
                    if(mMainActivity != null) isValid = bundle.getBoolean("fix") && (mMainActivity.isGPSenabled);
                    float f = bundle.getFloat("cur_speed");
                    if(isValid)
                        tvCurSpeed.setText(df.format(f));
                    else tvCurSpeed.setText("----");
                    boolean isSpeeding = bundle.getBoolean("speeding");
                    f = bundle.getFloat("avg_speed");
                    // -1 marks a value the service cannot supply yet, shown as "----" like an
                    // invalid fix.
                    if(isValid && f != -1) {
                        tvAvgSpeed.setText(df.format(f));
                        // Alert ring while speeding. Both other branches reset the primary ring so
                        // an old alert does not linger.
                        if(isSpeeding) tvAvgSpeed.setBackgroundResource(R.drawable.bg_ring_alert);
                        else tvAvgSpeed.setBackgroundResource(R.drawable.bg_ring_primary_color);
                    } else {
                        tvAvgSpeed.setText("----");
                        tvAvgSpeed.setBackgroundResource(R.drawable.bg_ring_primary_color);
                    }
                    f = bundle.getFloat("sug_speed");
                    if(isValid && f != -1) tvSugSpeed.setText(df.format(f));
                    else tvSugSpeed.setText("----");
                    f = bundle.getFloat("dist_rem");
                    if(isValid && f != -1) tvDistRem.setText(df.format(f));
                    else tvDistRem.setText("----");
                    f = bundle.getFloat("dist_trav");
                    if(isValid && f != -1) tvDistTrav.setText(df.format(f));
                    else tvDistTrav.setText("----");
                    // The no-fix label is visible exactly when readings are invalid.
                    tvNoFix.setVisibility(isValid ? View.INVISIBLE : View.VISIBLE);
                }
                // Reposting the same runnable gives a one-second polling loop.
                if(isRunning) handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A tick already posted still runs once, but it does not reschedule.
        isRunning = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Same rule as the help screen: skip the enter animation for a view rebuilt after
        // destruction, then clear the flag.
        boolean shouldNotAnimate = enter && viewDestroyed;
        viewDestroyed = false;
        return shouldNotAnimate
                ? AnimationUtils.loadAnimation(getActivity(), R.anim.none)
                : super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }

}
