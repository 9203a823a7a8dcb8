/*
 * Hosts the exhibitor list screen and counts visits to it. Creating the view sets the toolbar
 * title and places an ExhibitorsListFragment in exhibitor mode into the container. Each time the
 * fragment starts, it increments an Android booth-view counter for the current event in the
 * Firebase Realtime Database. The increment runs as a transaction, so Firebase reruns it against
 * fresh data when another client writes in between, instead of overwriting that write.
 */
package com.dorvanor.conference.SPIGlobal.fragments.exhibitors;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.ExhibitorsListPageAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

public class ExhibitorsFragment extends ThemedFragment {

    private ExhibitorsListPageAdapter exhibitorsListPageAdapter;
    private Activity mActivity;

    public ExhibitorsFragment(){}

    /**
     * Takes no arguments, because the child list's mode is fixed when onCreateView creates it.
     */
    public static ExhibitorsFragment newInstance() {
        ExhibitorsFragment fragment = new ExhibitorsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_exhibitors, container, false);

        // Kept so that runTransaction can read the event id from preferences after the view is
        // created.
        mActivity = getActivity();
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_exhibitors), false);

        // Passing true makes the child list show exhibitor-type partners rather than
        // installations. Replace removes whatever fragment the container already holds, so
        // re-creating the view does not stack two lists.
        getChildFragmentManager().beginTransaction().replace(R.id.container, ExhibitorsListFragment.newInstance(true)).commit();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen from another one counts as a new
        // view.
        runTransaction();
    }

    private void runTransaction() {
        // Writes to event-analytics / <event id> / booth-views / android.
        FirebaseDatabase.getInstance().getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("booth-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // A node that does not exist yet reads as null, so the count starts at 0
                        // and the first view writes 1; a stored 41 becomes 42.
                        long value = 0;
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        }

                        if (mutableData.getValue() != null) {
                            // The cast relies on the Firebase client returning whole numbers as
                            // Long.
                            value = (long) mutableData.getValue();
                        }
                        mutableData.setValue(value + 1);

                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                    }
                });
    }
}
