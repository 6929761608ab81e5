/*
 * Start screen with two buttons. Either click reads the speed limit and sound setting from the
 * "shsl" preferences, then picks FragmentRun for begin-now or FragmentSetExit for begin-auto. It
 * replaces the container with that fragment on the back stack. Meanwhile a main-looper runnable
 * waits for MainActivity's LocationService and then hands it the start mode, tone setting and
 * speed limit.
 */
package com.renreria.shsl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentStart extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start, container, false);
        OnButtonClickListener listener = new OnButtonClickListener();
        v.findViewById(R.id.button_begin_auto).setOnClickListener(listener);
        v.findViewById(R.id.button_begin_now).setOnClickListener(listener);
        ((MainActivity)getActivity()).getSupportActionBar().setSubtitle("");
        return v;
    }

    public class OnButtonClickListener implements View.OnClickListener {

        /**
         * Set to true only by the auto button and passed to LocationService.setStart.
         */
        boolean isAutoEntrance;

        @Override
        public void onClick(View view) {
            SharedPreferences settings = getActivity().getSharedPreferences("shsl", Context.MODE_PRIVATE);
            // Defaults apply when nothing is saved: 120.0 for the limit and no tones.
            final float maxSpeed = settings.getFloat("speed_limit", 120.0F);
            final boolean tones = settings.getBoolean("sound_on", false);

            Fragment fragment = null;
            if(view.getId() == R.id.button_begin_now) {
                fragment = new FragmentRun();
            } else if(view.getId() == R.id.button_begin_auto) {
                isAutoEntrance = true;
                fragment = new FragmentSetExit();
            }
            // Uses the main looper so the retry runnable runs on the UI thread.
            final Handler handler = new Handler(getActivity().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocationService locationService = ((MainActivity)getActivity()).mLocationService;
                    // If the service is not bound yet, this retries every 200 ms with no limit
                    // until it appears.
                    if(locationService == null) handler.postDelayed(this, 200);
                    else {
                        locationService.setStart(isAutoEntrance);
                        locationService.setToneAlerts(tones);
                        locationService.setMaxSpeed(maxSpeed);
                    }
                }
            });
            Bundle args = new Bundle();
            // Both target fragments get the same arguments. FragmentRun builds its subtitle from
            // them.
            args.putString("exit_name", getString(R.string.no_selected_exit));
            args.putString("start_mode", getString(R.string.start_immediate));
            fragment.setArguments(args);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The first pair slides forward screens in from the right; the second pair reverses
            // the motion when popping back.
            transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                    R.anim.in_from_left, R.anim.out_to_right);
            transaction.replace(R.id.container, fragment);
            // Going back, or the help screen's popBackStack, returns to this screen.
            transaction.addToBackStack("started");
            transaction.commit();
        }

    }

}
