/*
 * Lists the current event's partners whose type marks them as exhibitors, reading them from the
 * Firebase Realtime Database and their photo URLs from Firebase Storage. onCreateView builds the
 * database and storage references, creates an empty list that the adapter shares, and prepares the
 * value listener. onStart clears the list and runs one single-value read. The read filters and
 * sorts the children, then getImageUri walks the list one entry at a time to fill in download
 * URLs. Only after the last lookup does it hide the progress bar and hand the list to the adapter.
 * An empty result or a cancelled read shows the empty-state text instead.
 */
package com.dorvanor.conference.SPIGlobal.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.TradeXAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 * Shows list of trade exhibitors
 * <p>
 * A simple {@link Fragment} subclass. Use the {@link TradeXFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TradeXFragment extends Fragment {


    /**
     * Kept from onCreateView so the asynchronous database and storage callbacks can post view
     * changes through runOnUiThread.
     */
    private Activity mActivity;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyStateText;
    private TradeXAdapter tradeXAdapter;
    /**
     * The same instance is shared with tradeXAdapter; onStart clears it and the read listener
     * appends to it, so onCreateView must have created it before onStart runs.
     */
    private ArrayList<EventPartners> exhibitorsList;
    /**
     * Both references are built from the current event's id, so they point at that event's partner
     * records and partner images.
     */
    private DatabaseReference exhibitorsListDataReference;
    private StorageReference exhibitorStorageReference;
    /**
     * Set to the partner reference itself, with no ordering or filter; onStart checks it and the
     * listener for null to decide whether setExhibitorListener must run first.
     */
    private Query getAllSpeakersQuery;
    private ValueEventListener getAllSpeakerEventListener;


    public TradeXFragment() {
        // Required empty public constructor

    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TradeXFragment.
     */
    public static TradeXFragment newInstance() {
        TradeXFragment fragment = new TradeXFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /////////////////////////////////
    //
    // STANDARD METHODS
    //
    /////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate this fragment
        View view = inflater.inflate(R.layout.fragment_trade_x, container, false);

        // Grab Activity
        mActivity = getActivity();

        // Only the read callbacks change this view's visibility, so until a read finishes it keeps
        // whatever the layout declares.
        emptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Exhibitors Found");
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Stays visible until the last image lookup finishes, or until the read turns out empty or
        // is cancelled.
        progressBar.setVisibility(View.VISIBLE);

        exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        exhibitorStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());

        exhibitorsList = new ArrayList<>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
        // The adapter holds the list that the callbacks fill; setData passes the same list again
        // once the image URLs are in.
        tradeXAdapter = new TradeXAdapter(mActivity, exhibitorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(tradeXAdapter);


        // set the toolbar title (if we can)
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_trade_x), false);

        // Only prepares the query and listener; nothing is read until onStart attaches the
        // listener.
        setExhibitorListener();
        // Return the view
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from another screen, so entries from the
        // previous read are dropped before the new read appends.
        if (getAllSpeakersQuery != null && getAllSpeakerEventListener != null) {
            // Remove the previous value event listener
            exhibitorsList.clear();
            // Removing the listener first keeps it from being attached twice if an earlier single
            // read has not fired yet.
            getAllSpeakersQuery.removeEventListener(getAllSpeakerEventListener);

            // Add value event listener to the query
            getAllSpeakersQuery.addListenerForSingleValueEvent(getAllSpeakerEventListener);
        } else {
            // Fallback path that builds the query and listener before doing the same single read.
            exhibitorsList.clear();
            setExhibitorListener();
            // Add value event listener to the query
            getAllSpeakersQuery.addListenerForSingleValueEvent(getAllSpeakerEventListener);
        }
    }

    private void setExhibitorListener() {
        getAllSpeakersQuery = exhibitorsListDataReference;

        getAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Collect the exhibitors and update the UI
                if (dataSnapshot != null) {
                    for (DataSnapshot sp : dataSnapshot.getChildren()) {
                        EventPartners eventPartners = new EventPartners(sp);
                        // A child is kept when its trimmed type equals "exhibitor" ignoring case,
                        // or contains the lower-case word; " Exhibitor " and "gold-exhibitor"
                        // pass, but "Gold Exhibitor" does not.
                        if (eventPartners.getType().trim().equalsIgnoreCase("exhibitor") || eventPartners.getType().trim().contains("exhibitor")) {
                            exhibitorsList.add(new EventPartners(sp));
                        }
                    }

                    // Sorting before the image lookups makes getImageUri's indexes match the final
                    // display order.
                    sortAlphabetically();
                    if (exhibitorsList.size() > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.GONE);
                            }
                        });
                        // Starts the serial image lookup at index 0; the adapter is refreshed only
                        // after the lookup reaches the end of the list.
                        getImageUri(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting exhibitors failed, log a message
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        emptyStateText.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

    }

    /**
     * Fetches the Storage download URL for the entry at count, whose object name is its key plus
     * ".jpg". Both the success and failure callbacks then recurse to count + 1, so the lookups run
     * one after another. With three exhibitors the calls go 0, 1, 2; at index 2 nextCount is 3,
     * which is not below the size, so the progress bar is hidden and the adapter gets the list. A
     * failed lookup leaves that entry's image URL unset but does not stop the chain.
     */
    private void getImageUri(final int count) {
        exhibitorStorageReference.child(exhibitorsList.get(count).getKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // The size check skips the write if the list has shrunk since the request was
                // made, as it does when onStart clears it.
                if (uri != null && count < exhibitorsList.size()) {
                    // Get URI
                    exhibitorsList.get(count).setImageUrl(uri);
                }

                int nextCount = count + 1;
                if (nextCount < exhibitorsList.size()) {
                    getImageUri(nextCount);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    tradeXAdapter.setData(exhibitorsList);
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {

                int nextCount = count + 1;
                if (nextCount < exhibitorsList.size()) {
                    getImageUri(nextCount);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    tradeXAdapter.setData(exhibitorsList);
                }
            }
        });
    }

    /**
     * Sorts in place by name with String.compareTo, which is case-sensitive: "Zeta" comes before
     * "alpha" because upper-case letters have lower char values. Two unnamed entries compare as
     * equal, and because Collections.sort is stable they keep their relative order.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(exhibitorsList, new Comparator<EventPartners>() {
                @Override
                public int compare(EventPartners lhs, EventPartners rhs) {

                    // Entries with a null partner or null name sort after every named entry.
                    boolean lhsNamed = lhs != null && lhs.getName() != null;
                    boolean rhsNamed = rhs != null && rhs.getName() != null;
                    if (lhsNamed && rhsNamed) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else {
                        // The flags differ here only when exactly one side is named; a named lhs
                        // against an unnamed rhs returns -1, which puts the named entry first.
                        return lhsNamed == rhsNamed ? 0 : (lhsNamed ? -1 : 1);
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            // A concurrent change to the list during sorting is only logged, and the caller
            // carries on with the list as it is.
            e.printStackTrace();
        }
    }


}
