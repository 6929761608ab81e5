/*
 * Shows the toll stations from a bundled JSON asset as a single-selection list, hands the chosen
 * one to the location service by its list index, then starts the automatic run. The list is parsed
 * once in onCreate and shared by the fragment and its inner adapter. A row tap clears every flag,
 * marks one row, rebinds the rows and tells the service. "Go" replaces this screen with the run
 * screen, passing the exit name held in mExitName and the automatic start mode, and keeps this
 * screen on the back stack.
 */
package com.renreria.shsl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * Exit selection for the automatic run: lists the toll stations in the data file's order, so a
 * row's position is the service's dataset position.
 */
public class FragmentSetExit extends Fragment implements OnRecyclerItemClickListener {

    /**
     * Starts empty, so the adapter has zero rows if the asset cannot be read or parsed; each
     * entry's isSelected flag is the only selection state.
     */
    private ArrayList<PayToll> mPayTolls = new ArrayList<>();
    private RecyclerView.Adapter mAdapter;
    /**
     * Name of the exit to pass on; null when the arguments carry none and no row has been tapped.
     */
    private String mExitName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, so the chosen exit survives the view being recreated on the way back.
        mExitName = getArguments().getString("exit_name");
        try {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string; an empty asset makes next() throw, which the catch below
            // absorbs.
            mPayTolls = PayToll.getAllFromJson(new Scanner(getActivity().getAssets().open("pay_tolls_json")).useDelimiter("\\A").next());
        } catch (Exception e) {
            // Any failure, including a missing or malformed asset, leaves the list empty rather
            // than ending the fragment.
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set_exit, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerViewPayTolls);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The fragment itself is the click listener, so row taps reach onRecyclerItemClicked.
        mAdapter = new PayTollAdapter(this);
        recyclerView.setAdapter(mAdapter);
        v.findViewById(R.id.buttonGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FragmentRun();
                Bundle args = new Bundle();
                // Passes the row tapped last, or the name from the arguments if no row was tapped.
                args.putString("exit_name", mExitName);
                args.putString("start_mode", getString(R.string.start_auto));
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                        R.anim.in_from_left, R.anim.out_to_right);
                transaction.replace(R.id.container, fragment);
                // On back, the transaction is reversed to this screen using the
                // in_from_left/out_to_right pair.
                transaction.addToBackStack("started");
                transaction.commit();
            }
        });
        return v;
    }

    @Override
    public void onRecyclerItemClicked(int position) {
        // Clearing every flag first keeps at most one row highlighted.
        for (PayToll payToll : mPayTolls) {
            payToll.isSelected = false;
        }
        PayToll exit = mPayTolls.get(position);
        exit.isSelected = true;
        mExitName = exit.name;
        // Rebinds all rows, so both the old and the new highlight are redrawn.
        mAdapter.notifyDataSetChanged();
        ((MainActivity)getActivity()).mLocationService.setExit(position);
    }

    /**
     * Reads mPayTolls directly, so it shows the fragment's current list and flags.
     */
    private class PayTollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final OnRecyclerItemClickListener mListener;

        PayTollAdapter(OnRecyclerItemClickListener listener) {
            mListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_toll, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough here.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not captured at bind time, because a
                    // recycled holder may later be shown at another position.
                    mListener.onRecyclerItemClicked(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PayToll payToll = mPayTolls.get(position);
            TextView tv = holder.itemView.findViewById(R.id.textViewPayTollName);
            tv.setText(payToll.name);
            // Both branches set a background because rows are recycled; without the transparent
            // case a reused row would keep an old highlight.
            tv.setBackgroundResource(payToll.isSelected ? R.color.colorSelected : android.R.color.transparent);
        }

        @Override
        public int getItemCount() {
            return mPayTolls.size();
        }
    }
}
