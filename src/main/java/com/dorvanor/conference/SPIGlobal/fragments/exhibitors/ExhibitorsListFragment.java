/*
 * Shows event partners filtered to either exhibitors or installations, chosen by a boolean
 * argument. onCreateView resolves the Firebase database and storage references for the current
 * event and user and builds a listener; onStart reads the partners node once through it. The
 * listener filters the entries into the shared list and sorts them. When the TradeX preference is
 * on, it then flags partners whose keys appear under the user's scanned exhibitors. Last, it
 * fetches each partner's "<key>.jpg" download URL one at a time, with each request started from
 * the previous one's callback, and hands the list to the adapter.
 */
package com.dorvanor.conference.SPIGlobal.fragments.exhibitors;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.ExhibitorsAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class ExhibitorsListFragment extends ThemedFragment {

    private static final String TAG = ExhibitorsListFragment.class.getSimpleName();

    /**
     * Shared by the adapter, both listeners, the sort and the image chain. onStart clears it
     * before each reload so entries are not appended twice.
     */
    private ArrayList<EventPartners> exhibitorsList;
    private DatabaseReference exhibitorsListDataReference;
    private ValueEventListener getAllExhibitorsListener;
    private Query getAllExhibitorsQuery;
    private ExhibitorsAdapter exhibitorsAdapter;
    private RecyclerView recyclerView;
    private StorageReference exhibitorStorageReference;
    private Activity mActivity;
    private TextView emptyStateText;
    /**
     * Stays true when no arguments are set, so the fragment then shows exhibitors.
     */
    private Boolean isExhibitors = true;
    private ProgressBar progressBar;
    /**
     * Node holding the keys of the exhibitors the signed-in user has scanned; read only by
     * checkIfScannedBooth.
     */
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;

    public ExhibitorsListFragment() {
    }

    /**
     * The mode goes into the arguments bundle, so it survives the system re-creating the fragment.
     */
    public static ExhibitorsListFragment newInstance(Boolean isExhibitor) {
        ExhibitorsListFragment fragment = new ExhibitorsListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_exhibitor", isExhibitor);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isExhibitors = getArguments().getBoolean("is_exhibitor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_exhibitors_list, container, false);

        mActivity = getActivity();
        emptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);

        if (isExhibitors) {
            // Set before loading starts; the text only becomes visible if the read finds nothing
            // or fails.
            emptyStateText.setText("No " + getString(R.string.label_exhibitors) + " Found");
        } else {
            emptyStateText.setText("No Installations Found");
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        /* set the Firebase Database and Storage References */
        try {
            // The references are assigned in order, so a failure at a later step keeps the earlier
            // ones. For example, no signed-in user leaves only the scanned-booths reference null,
            // and checkIfScannedBooth treats that as nothing scanned.
            exhibitorsListDataReference = DatabaseTablesHelper
                    .getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId());
            exhibitorStorageReference = StorageHelper
                    .getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantExhibitorsDatabaseRefernece(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            // The failure is only printed. A null partners reference leads onStart to show the
            // empty state, and a null storage reference makes getImageUri skip every download.
            e.printStackTrace();
        }

        exhibitorsList = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);


        exhibitorsAdapter = new ExhibitorsAdapter(mActivity, exhibitorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(exhibitorsAdapter);

        // Only builds the listener; nothing is read until onStart attaches it.
        setExhibitorListener();


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Normal path after onCreateView. Clearing first means a restart reloads into an empty
        // list.
        if (getAllExhibitorsQuery != null && getAllExhibitorsListener != null) {
            if (exhibitorsList != null)
                exhibitorsList.clear();

            // Detaching first stops the listener from being attached twice if an earlier read is
            // still registered.
            getAllExhibitorsQuery.removeEventListener(getAllExhibitorsListener);
            // keepSynced keeps the local copy of this node current, so later single reads can be
            // answered from it.
            getAllExhibitorsQuery.keepSynced(true);
            // A single-value read calls onDataChange once with the whole partners node; later
            // changes are not pushed to the list.
            getAllExhibitorsQuery.addListenerForSingleValueEvent(getAllExhibitorsListener);
        } else {

            if (exhibitorsList != null)
                exhibitorsList.clear();

            // Fallback for when the query or listener was never set. If the partners reference
            // failed to resolve, the query is still null after this call.
            setExhibitorListener();
            if (getAllExhibitorsQuery != null) {
                getAllExhibitorsQuery.keepSynced(true);
                getAllExhibitorsQuery.addListenerForSingleValueEvent(getAllExhibitorsListener);
            } else {
                // With no reference to read from, the list stays empty and the empty-state text is
                // shown at once.
                progressBar.setVisibility(View.GONE);
                emptyStateText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wraps the partners reference as the query and creates the listener, but does not attach it.
     */
    private void setExhibitorListener() {
        try {
            getAllExhibitorsQuery = exhibitorsListDataReference;
            getAllExhibitorsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            EventPartners partner = new EventPartners(child);
                            // A type that equals "exhibitor" ignoring case, or contains a
                            // lowercase "exhibitor", counts as an exhibitor. Otherwise a type
                            // containing "installation" in any case counts as an installation, and
                            // anything else is dropped. For example, "Exhibitor " trims to a
                            // match, while "Gold Exhibitor" has no lowercase "exhibitor" and falls
                            // through to the installation test.
                            if (partner.getType().trim().equalsIgnoreCase("exhibitor") || partner.getType().trim().contains("exhibitor")) {
                                if (isExhibitors)
                                    exhibitorsList.add(new EventPartners(child));
                            } else if (partner.getType().trim().toLowerCase().contains("installation")) {
                                if (!isExhibitors)
                                    exhibitorsList.add(new EventPartners(child));
                            }
                        }

                        // Sorting happens before any setData or image fetch, because getImageUri
                        // walks the list by index and writes each URL to the entry at that
                        // position.
                        sortAlphabetically();
                        if (exhibitorsList.size() > 0) {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptyStateText.setVisibility(View.GONE);
                                }
                            });

                            // With TradeX on, hiding the spinner and showing the list wait until
                            // the scanned flags are applied.
                            if (ConstantsHelper.getPrefsTradeXEnabled(mActivity)){
                                checkIfScannedBooth();
                            }
                            else{
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                // The list is shown first without images. getImageUri(0) then
                                // fills in the URLs and calls setData again at the end.
                                exhibitorsAdapter.setData(exhibitorsList);
                                getImageUri(0);
                            }

                        } else {
                            // No partner matched this mode, so no image chain starts and only the
                            // empty state is shown.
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
                    // A failed read leaves the list empty and shows the empty-state text.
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
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch ends the same way: it hides the spinner, hands the list to the adapter and
     * starts the image chain at index 0. The list is therefore shown even when the scan read fails
     * or the reference is null.
     */
    private void checkIfScannedBooth() {
        if (eventParticipantExhibitorsDatabaseReference != null) {
            Query getAllScannedBooths = eventParticipantExhibitorsDatabaseReference;
            getAllScannedBooths.keepSynced(true);
            getAllScannedBooths.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null value means the user has no scanned node, so no partner gets flagged.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // Child keys under the scanned node are matched against each partner's
                        // key. For example, children "p7" and "p9" flag exactly those two partners
                        // as scanned.
                        ArrayList<String> dataKeys = new ArrayList<>();
                        for (final DataSnapshot child : dataSnapshot.getChildren()) {
                            dataKeys.add(child.getKey());
                        }

                        for (EventPartners partners : exhibitorsList) {
                            if (dataKeys.contains(partners.getKey())) {
                                partners.setScanned(true);
                            }
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        exhibitorsAdapter.setData(exhibitorsList);
                        getImageUri(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        exhibitorsAdapter.setData(exhibitorsList);
                        getImageUri(0);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Check Scan", databaseError.getDetails());
                    Log.e("Check Scan", databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    exhibitorsAdapter.setData(exhibitorsList);
                    getImageUri(0);
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            exhibitorsAdapter.setData(exhibitorsList);
            getImageUri(0);
        }
    }

    /**
     * Fetches the download URL for the partner at index count, then calls itself with count + 1
     * from the callback. Success, failure and a null storage reference all move on to the next
     * index, so one missing image does not stop the rest. With three partners, requests for
     * indices 0, 1 and 2 run one after another, and the final setData follows the third callback.
     */
    private void getImageUri(final int count) {
        try {
            if (exhibitorStorageReference != null) {
                // The storage file name is the partner key plus ".jpg". An index past the end, for
                // example after a reload cleared the list mid-chain, throws synchronously here and
                // is caught below.
                exhibitorStorageReference.child(exhibitorsList.get(count).getKey() + ".jpg").getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                try {
                                    if (uri != null) {
                                        // The bounds check is repeated because the list can change
                                        // between the request and its callback.
                                        if (count < exhibitorsList.size() && exhibitorsList.get(count) != null) {
                                            exhibitorsList.get(count).setImageUrl(uri);
                                        }
                                    }
                                    int newCount = count + 1;

                                    if (newCount < exhibitorsList.size()) {
                                        getImageUri(newCount);
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        exhibitorsAdapter.setData(exhibitorsList);
                                    }
                                } catch (NullPointerException e) {
                                    // A NullPointerException in the handler still moves the chain
                                    // on, just as success does.
                                    int newCount = count + 1;

                                    if (newCount < exhibitorsList.size()) {
                                        getImageUri(newCount);
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        exhibitorsAdapter.setData(exhibitorsList);
                                    }

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int newCount = count + 1;

                        if (newCount < exhibitorsList.size()) {
                            getImageUri(newCount);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            exhibitorsAdapter.setData(exhibitorsList);
                        }
                    }
                });
            } else {
                // Without a storage reference no requests are made. The recursion runs straight to
                // the last index in this same call and shows the list without images.
                int newCount = count + 1;
                if (newCount < exhibitorsList.size()) {
                    getImageUri(newCount);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    exhibitorsAdapter.setData(exhibitorsList);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Stops the chain without the final setData, so the adapter keeps whatever data it was
            // last given.
            e.printStackTrace();
        }
    }

    /**
     * Sorts case-insensitively by lowercased name. An entry with no name, or a null entry,
     * sorts after every named entry.
     */
    private void sortAlphabetically() {
        try {
            // Collections.sort is stable, so two unnamed entries keep their original order. For
            // example, "beta", null, "Alpha" sorts to "Alpha", "beta", null.
            Collections.sort(exhibitorsList, new Comparator<EventPartners>() {
                @Override
                public int compare(EventPartners o1, EventPartners o2) {
                    boolean named1 = o1 != null && o1.getName() != null;
                    boolean named2 = o2 != null && o2.getName() != null;
                    if (named1 && named2)
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    else
                        return named1 == named2 ? 0 : (named1 ? -1 : 1);
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
