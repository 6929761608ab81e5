/*
 * Shows a scrollable help text with an OK button that pops the back stack. While its view exists,
 * it swaps the action bar subtitle for a version label and restores the earlier subtitle when the
 * view is destroyed. The instance is retained across activity recreation, and the viewDestroyed
 * flag suppresses the enter animation when the view is rebuilt.
 */
package com.renreria.shsl;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

public class FragmentHelp extends Fragment {

    /**
     * Set in onDestroyView and read once in onCreateAnimation, so a rebuilt view appears with
     * R.anim.none instead of sliding in again.
     */
    private boolean viewDestroyed;
    /**
     * Captured in onCreateView before the version label overwrites it, and put back in
     * onDestroyView.
     */
    private String previousSubtitle = "";

    public FragmentHelp() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__help, container, false);
        TextView tv = v.findViewById(R.id.textViewHelpText);
        tv.setMovementMethod(new ScrollingMovementMethod());
        Button ok = v.findViewById(R.id.buttonOkHelp);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        String ver = "1.4";
        // Must be read before setSubtitle below, or the version label itself would be saved and
        // later restored.
        previousSubtitle = ((MainActivity)getActivity()).getSupportActionBar().getSubtitle().toString();
        ((MainActivity)getActivity()).getSupportActionBar().setSubtitle("Ver." + ver);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Retaining keeps previousSubtitle and viewDestroyed alive when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Example: destroy sets the flag, then the next entering transition gets the empty
        // animation; clearing it here leaves later transitions normal.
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
        ((MainActivity)getActivity()).getSupportActionBar().setSubtitle(previousSubtitle);
    }

}
