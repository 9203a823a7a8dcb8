/*
 * Loads one fixed record, looked up by a hard-coded key under the current event's documents in
 * Firebase Realtime Database, and shows its file as a PDF. onCreateView resolves the Storage
 * reference and the database reference for the event id held in preferences, and finds the
 * progress bar and PDFView. If the application, its event or either Firebase root is missing, it
 * shows an error toast and leaves all of these null. From onStart or a permission grant,
 * startDocumentQuery reads the record once, downloadDocumentFile copies the matching Storage file
 * into a temp file in the cache directory, and setPdfView renders it. onDetach empties the cache
 * directory unless the activity is only changing configuration.
 */
package com.dorvanor.conference.SPIGlobal.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.EventDocuments;

import java.io.File;
import java.io.IOException;

public class GameMechanicsFragment extends Fragment {

    /**
     * Database key of the one record this fragment loads, read as a child of the event documents
     * reference.
     */
    private final String GAME_MECHANICS_ID = "-KuTFtiX9697KU-96TzB";

    private Activity mActivity;
    /**
     * Filled from the snapshot in onDataChange and then read by downloadDocumentFile and
     * setPdfView, so those two run only after a lookup that found data.
     */
    private EventDocuments eventDocuments;
    private StorageReference documentStorageReference;
    private DatabaseReference eventDocumentsDatabaseReference;

    private ProgressBar progressBar;
    private PDFView pdfView;

    public GameMechanicsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GameMechanicsFragment.
     */
    public static GameMechanicsFragment newInstance() {
        GameMechanicsFragment fragment = new GameMechanicsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mActivity = getActivity();

        View view = inflater.inflate(R.layout.fragment_game_mechanics, container, false);

        if (ConferenceApplication.getInstance() != null &&
                ConferenceApplication.getInstance().getEvent() != null &&
                ConferenceApplication.getInstance().getRootFirebaseStorage() != null &&
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {

            try {
                // Both references use the event id from preferences, not the id of the
                // application's event object; that object is only checked for null above.
                documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConstantsHelper.getPrefsEventId(mActivity));
                eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

            } catch (Exception e) {
                // An exception leaves one or both references null, and startDocumentQuery returns
                // early when the database reference is null.
                e.printStackTrace();
            }

            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            pdfView = (PDFView) view.findViewById(R.id.pdf_view);

            FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_game_mechanics), false);

        } else {
            ToastUtil.makeToast(mActivity, "An error has occurred while loading the document please try again");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Loading starts here only when both permissions are already granted; otherwise it waits
        // for onRequestPermissionsResult.
        if (readExternalStoragePermissionUtil.isPermissionGranted() && writeExternalStoragePermissionUtil.isPermissionGranted()) {
            startDocumentQuery();
        }
    }

    /**
     * Method to run the code after user is granted permission
     */
    @Override
    public void onRequestPermissionsResult(int permissionId, String[] permissions, int[] grantResults) {
        // Code 2 also rechecks write permission before loading.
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


    private void startDocumentQuery() {
        // Both are null when onCreateView took the error branch, and the database reference is
        // also null if its lookup threw. In those cases the method does nothing and no spinner
        // appears.
        if (progressBar == null || eventDocumentsDatabaseReference == null) {
            return;
        }
        // runOnUiThread runs the block at once when called on the main thread, as it is from
        // onStart, and posts it to that thread otherwise.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        Query getDocumentsQuery = eventDocumentsDatabaseReference.child(GAME_MECHANICS_ID);
        // keepSynced(true) makes the client hold this path in its local cache and keep it current,
        // so the one-shot read below can be served from fresh local data.
        getDocumentsQuery.keepSynced(true);

        // A single-value listener fires once with the current data and is then removed, so every
        // restart of the fragment issues a new read.
        getDocumentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue() is null when nothing is stored under the key, and that case is
                // reported as not found.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    eventDocuments = new EventDocuments(dataSnapshot);
                    downloadDocumentFile();
                } else {
                    ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Mechanics", databaseError.getMessage());
                Log.e("Mechanics", databaseError.getDetails());
                ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
            }
        });
    }

    private void downloadDocumentFile() {
        try {
            // createTempFile uses the record key as the prefix. With a null suffix it adds the
            // default ".tmp" suffix and random characters to keep the name unique, so each
            // download writes a new file in the cache directory.
            File file = File.createTempFile(eventDocuments.getKey(), null, mActivity.getCacheDir());

            // Key and extension are joined with no separator, so the extension string must carry
            // any dot itself. For key K and extension ".pdf", the object read is "K.pdf" under
            // documentStorageReference.
            StorageReference existingRef = documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension());
            existingRef.getFile(file)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            Log.e("Documents", "Success In Loading");

                            // Local temp file has been created
                            if (file != null) {
                                // The downloaded file's Uri is stored on the record, and
                                // setPdfView reads it back from there.
                                eventDocuments.setDocumentUri(Uri.fromFile(file));
                            }
                            if (eventDocuments.getDocumentUri() != null) {
                                setPdfView();
                            } else {
                                ToastUtil.makeToast(mActivity, "Error in viewing document");
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e("Documents", "Fail to download", exception);
                    ToastUtil.makeToast(mActivity, "Error in viewing document");
                }
            });
        } catch (IOException e) {
            // Only creating the temp file can raise this; download failures arrive through the
            // failure listener instead.
            Log.e("Documents", "IO Exception", e);
            progressBar.setVisibility(View.GONE);
            ToastUtil.makeToast(mActivity, "Error in viewing document");
        }
    }

    private void setPdfView() {
        // load() starts loading and rendering. onInitiallyRendered is called once the first pages
        // are drawn, with the page count and page size, and only then is the spinner hidden.
        pdfView.fromUri(eventDocuments.getDocumentUri())
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                })
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                // spacing between pages in dp. To define spacing color, set view background
                .spacing(0)
                .load();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // isChangingConfigurations is true during a rotation or similar recreation, and then the
        // cache is kept across that recreation.
        if (mActivity != null && !mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Recursively deletes every file and subdirectory in the given directory, then the directory
     * itself, and returns whether that last delete succeeded. Called on the cache directory, it
     * removes everything the app has cached, not only this fragment's temp files. Failed deletes
     * of individual entries are ignored.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            // listFiles returns null when the directory cannot be read, and then only the final
            // delete is attempted.
            if (entries != null) {
                for (File entry : entries) {
                    if (entry.isDirectory()) {
                        deleteTempFiles(entry);
                    } else {
                        entry.delete();
                    }
                }
            }
        }
        return file.delete();
    }

}
