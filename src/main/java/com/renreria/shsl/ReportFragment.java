/*
 * Shows an untitled dialog with the report layout, reading its values from the fragment arguments,
 * so arguments must be set before it is shown. When the arguments carry a background drawable id,
 * that drawable becomes the view's background and the average speed is written with one decimal
 * place.
 */
package com.renreria.shsl;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ReportFragment extends DialogFragment {
    private DecimalFormat df = new DecimalFormat("0.0");
    public ReportFragment() {
        // US symbols keep the decimal separator a dot in every locale, so an average of 87.46 is
        // shown as "87.5".
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report, container, false);
        Bundle bundle = getArguments();
        // -1 marks a missing id; in that case the background and the speed text keep their layout
        // defaults.
        int backgroundId = bundle.getInt("background_id", -1);
        float avgSpeed = bundle.getFloat("avg_speed");

        if (backgroundId != -1) {
            // setBackground exists only from API 16, so older devices take the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(getResources().getDrawable(backgroundId));
            }
            else {
                v.setBackgroundDrawable(getResources().getDrawable(backgroundId));
            }
            TextView tv = v.findViewById(R.id.textViewReportSpeed);
            tv.setText(df.format(avgSpeed));
        }
        return v;
    }
}
