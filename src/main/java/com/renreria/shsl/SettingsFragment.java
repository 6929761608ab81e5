/*
 * Edits the speed limit, tone alerts and keep-screen-on settings in a dialog attached to
 * MainActivity. Values are loaded from the "shsl" preferences when the view is created and written
 * back when the dialog is dismissed. After saving, the keep-screen-on flag is applied to the
 * activity window, and the limit and tone setting are pushed to the activity's location service
 * once that service exists.
 */
package com.renreria.shsl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

public class SettingsFragment extends DialogFragment {
    MainActivity mainActivity;
    EditText editTextSpeedLimit;
    SwitchCompat switchTonesOn;
    SwitchCompat switchScreenOn;

    float speedLimit;
    boolean tones;
    boolean keepScreenOn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity or this cast throws ClassCastException; the reference is
        // kept for use in onDismiss.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        this.getDialog().setTitle(R.string.settings);

        SharedPreferences settings = getActivity().getSharedPreferences("shsl", Context.MODE_PRIVATE);
        // Defaults used when nothing has been saved yet: a limit of 120, tones on, screen not kept
        // on.
        speedLimit = settings.getFloat("speed_limit", 120);
        tones = settings.getBoolean("sound_on", true);
        keepScreenOn = settings.getBoolean("screen_on", false);

        editTextSpeedLimit = v.findViewById(R.id.editTextSpeedLimit);
        switchTonesOn = v.findViewById(R.id.switchTonesOn);
        switchScreenOn = v.findViewById(R.id.switchScreenOn);

        // "%.0f" rounds to a whole number, so a stored 80.6 is shown as "81".
        editTextSpeedLimit.setText(String.format("%.0f", speedLimit));
        switchTonesOn.setChecked(tones);
        switchScreenOn.setChecked(keepScreenOn);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing is saved or applied when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            SharedPreferences settings = getActivity().getSharedPreferences("shsl", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            try {
                // Empty or non-numeric text throws NumberFormatException; the stored limit is then
                // left as it was, and the value loaded into speedLimit is what gets pushed to the
                // service.
                speedLimit = Float.parseFloat(editTextSpeedLimit.getText().toString());
                editor.putFloat("speed_limit", speedLimit);
            } catch (NullPointerException | NumberFormatException ignored) {
            }

            tones = switchTonesOn.isChecked();
            editor.putBoolean("sound_on", tones);

            keepScreenOn = switchScreenOn.isChecked();
            editor.putBoolean("screen_on", keepScreenOn);

            // commit writes synchronously, so the preferences are stored before the window and
            // service are updated.
            editor.commit();

            if (keepScreenOn) mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Set LocationService values after LocationService has been started.
            final Handler handler = new Handler();
            // The runnable runs on this thread's looper; while the activity's location service is
            // still null it re-posts itself every 200 ms until the service appears.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null && mainActivity.mLocationService != null) {
                        mainActivity.mLocationService.setMaxSpeed(speedLimit);
                        mainActivity.mLocationService.setToneAlerts(tones);
                    }
                    else {
                        handler.postDelayed(this, 200);
                    }
                }
            });
            super.onDismiss(dialog);
        }
    }
}
