/*
 * Lists the current event's PDF documents in a RecyclerView, sorted by name. onCreate gets an
 * EventDocumentsViewModel from a provider built on the hosting activity and initialises it with a
 * repository for the event id stored in preferences. onCreateView builds the empty list, the
 * adapter over it and the toolbar title. Loading starts in startDocumentQuery, which runs from
 * onStart when read and write storage permissions are both already held, or later from
 * onRequestPermissionsResult once they are granted. Each LiveData update refills the list with the
 * PDF entries, sorts them, and either hands them to the adapter or shows the empty-state text.
 */
package com.dorvanor.conference.SPIGlobal.fragments;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.DocumentsAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.EventDocuments;
import com.dorvanor.conference.SPIGlobal.repositories.EventDocumentsRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventDocumentsViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class DocumentsFragment extends Fragment {

    private Activity mActivity;

    /**
     * Set to the fragment itself in onCreateView. startDocumentQuery uses it both to drop earlier
     * observers and to register the new one, and the lifecycle runs onCreateView before onStart,
     * so it is set in time.
     */
    private LifecycleOwner lifecycleOwner;

    private RecyclerView recyclerViewDocumentsList;
    private TextView emptyTextView;
    private ProgressBar progressBar;


    private DocumentsAdapter documentsAdapter;

    /**
     * Passed to DocumentsAdapter at construction and again through setData after every update. It
     * is cleared and refilled in place and never replaced after onCreateView.
     */
    private ArrayList<EventDocuments> eventDocumentsArrayList;


    private Query getDocumentsQuery;

    private DatabaseReference eventDocumentsDatabaseReference;

    private EventDocumentsViewModel eventDocumentsViewModel;


    public DocumentsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DocumentsFragment.
     */
    public static DocumentsFragment newInstance() {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventDocumentsViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(EventDocumentsViewModel.class);
        // init runs on every onCreate, each time with a new repository keyed by the event id read
        // from preferences.
        eventDocumentsViewModel.init(new EventDocumentsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mActivity = getActivity();

        lifecycleOwner = this;

        View view = inflater.inflate(R.layout.fragment_documents, container, false);


        // Any exception here, including one from a null event returned by getEvent(), is only
        // logged and the view is still built. The list itself is filled through the ViewModel, not
        // through this reference.
        try {
            eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }


        eventDocumentsArrayList = new ArrayList<>();

        documentsAdapter = new DocumentsAdapter(mActivity, eventDocumentsArrayList);

        recyclerViewDocumentsList = (RecyclerView) view.findViewById(R.id.recycler_view_documents);

        emptyTextView = (TextView) view.findViewById(R.id.textview_empty_state_text);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        recyclerViewDocumentsList.setLayoutManager(new LinearLayoutManager(mActivity));

        recyclerViewDocumentsList.setAdapter(documentsAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_documents), false);

        return view;
    }

    /**
     * Method to run the code after user is granted permission
     */
    @Override
    public void onRequestPermissionsResult(int permissionId, String[] permissions, int[] grantResults) {
        // Code 2 rechecks write permission before querying. Code 3 queries on the first
        // grant alone. Other codes are ignored.
        switch (permissionId) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (writeExternalStoragePermissionUtil.isPermissionGranted()) {
                        startDocumentQuery();
                    }
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDocumentQuery();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both permissions are checked on every start. If either is missing, nothing loads here
        // and the list stays empty until onRequestPermissionsResult calls startDocumentQuery.
        PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readExternalStoragePermissionUtil.isPermissionGranted() && writeExternalStoragePermissionUtil.isPermissionGranted()) {
            startDocumentQuery();
        }
    }


    /**
     * Runs on each start and after a permission grant. It empties the list and the adapter,
     * removes this owner's earlier observers, then observes the document list again, so repeated
     * calls end with a single observer rather than one per call.
     */
    private void startDocumentQuery() {
        try {
            if (eventDocumentsArrayList != null)
                eventDocumentsArrayList.clear();

            if (documentsAdapter != null)
                documentsAdapter.clearData();

            if (eventDocumentsViewModel != null) {

                eventDocumentsViewModel.removeAllObservers(lifecycleOwner);

                // LiveData delivers its current value at once if it holds one, then each later
                // change, while this fragment is at least started.
                eventDocumentsViewModel.getEventDocumentList().observe(lifecycleOwner, new Observer<List<EventDocuments>>() {
                    @Override
                    public void onChanged(@Nullable List<EventDocuments> eventDocuments) {
                        // A null list is handled the same way as a list with no PDFs: the spinner
                        // is hidden and the empty text is shown.
                        if (eventDocuments != null) {
                            // keep only PDF documents
                            eventDocumentsArrayList.clear();
                            documentsAdapter.clearData();

                            for (EventDocuments doc : eventDocuments) {
                                // The substring test on the extension is case-sensitive: ".pdf"
                                // passes, while ".PDF" or ".docx" are dropped.
                                if (doc.getFileExtension().contains("pdf")){
                                    eventDocumentsArrayList.add(doc);
                                }
                            }

                            // Sorting happens before setData, so the adapter receives the list
                            // already in name order.
                            if (eventDocumentsArrayList.size() > 0) {
                                progressBar.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.GONE);
                                sortAlphabetically();
                                documentsAdapter.setData(eventDocumentsArrayList);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts in place with String.compareTo, so ordering is case-sensitive: "Zeta" comes before
     * "alpha". A null item or null name sorts after every named one.
     */
    private void sortAlphabetically() {
        try {

            Collections.sort(eventDocumentsArrayList, new Comparator<EventDocuments>() {
                @Override
                public int compare(EventDocuments o1, EventDocuments o2) {
                    boolean named1 = o1 != null && o1.getName() != null;
                    boolean named2 = o2 != null && o2.getName() != null;
                    if (named1 && named2)
                        return o1.getName().compareTo(o2.getName());

                    // Reached only when at least one name is missing: named then unnamed returns
                    // -1, unnamed then named returns 1, and both unnamed returns 0. With o1 named
                    // "Agenda" and o2 null, the result is -1, so "Agenda" stays ahead.
                    // Collections.sort is stable, so unnamed items keep their relative order.
                    return named1 == named2 ? 0 : (named1 ? -1 : 1);

                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

}
