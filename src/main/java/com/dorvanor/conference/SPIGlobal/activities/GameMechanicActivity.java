/*
 * Shows one event document as a PDF. onCreate resolves the storage and database locations for the
 * current event and clears the cache directory. onStart, or a granted permission result, starts
 * the lookup once both external-storage permissions are held. The lookup reads one fixed record
 * once, builds an EventDocuments from it, downloads the named file into a temp file in the cache
 * directory and loads it into the PDFView, hiding the progress bar on first render. Lookup and
 * download failures show a toast and leave the activity open.
 */
package com.dorvanor.conference.SPIGlobal.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.EventDocuments;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;

import java.io.File;

public class GameMechanicActivity extends ThemedActivity {

	public static final String DOCUMENT_OBJECT = "document_object";
	private static final String TAG = GameMechanicActivity.class.getSimpleName();
	private Context mContext;
	private PDFView pdfView;
	private EventDocuments eventDocuments;
	/**
	 * Set in onCreate only when the application, its event, storage root and database root are all
	 * non-null; otherwise the activity finishes without them.
	 */
	private StorageReference documentStorageReference;
	private ProgressBar progressBar;
	private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
	private DatabaseReference eventDocumentsDatabaseReference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_view);
		mContext = this;
		// Every reference below depends on the current event's id, so a missing application,
		// event, storage root or database root ends the activity with a toast instead.
		if(ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null &&
				ConferenceApplication.getInstance().getRootFirebaseStorage() != null &&
				ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {
			documentStorageReference = StorageHelper
					.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
			eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
			mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
			mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
			setToolbarTitle("", false);
			pdfView = (PDFView) findViewById(R.id.pdf_view);
			// Removes files left in the cache directory by earlier downloads; it is skipped when
			// isChangingConfigurations reports a configuration change.
			if (!isChangingConfigurations()) {
				deleteTempFiles(getCacheDir());
			}
		} else {
			ToastUtil.makeToast(mContext, "An error has occurred while loading the document please try again");
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
		PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both storage permissions are required. If either is missing, nothing starts here and the
		// query waits for onRequestPermissionsResult.
		if(readExternalStoragePermissionUtil.isPermissionGranted() && writeExternalStoragePermissionUtil.isPermissionGranted()) {
			startDocumentQuery();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A granted read permission starts the query only when write is already held too; a
			// denial or an empty result from a cancelled request only shows a toast.
			case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if(writeExternalStoragePermissionUtil.isPermissionGranted()) {
						startDocumentQuery();
					}
				} else {
					ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
				}
				break;
			}
			case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startDocumentQuery();
				} else {
					ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
				}
				break;
			}
		}
	}

	/**
	 * runOnUiThread runs the action at once when already on the UI thread and posts it otherwise,
	 * so the progress bar is shown from any caller.
	 */
	private void startDocumentQuery() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});

		// The document is addressed by one fixed child key under the event's documents reference,
		// not chosen from a list.
		Query getDocumentsQuery = eventDocumentsDatabaseReference.child("-KuTFtiX9697KU-96TzB");

		getDocumentsQuery.keepSynced(true);

		getDocumentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// A missing record, or one with no value, shows a toast; only a record with a
				// value becomes an EventDocuments and is downloaded.
				if (dataSnapshot != null && dataSnapshot.getValue() != null) {
					eventDocuments = new EventDocuments(dataSnapshot);
					downloadDocumentFile();
				} else {
					ToastUtil.makeToast(mContext, "Game Mechanics Document Not Found");
				}
			}
			@Override
			public void onCancelled(DatabaseError databaseError) {
				Log.e("Mechanics", databaseError.getMessage());
				Log.e("Mechanics", databaseError.getDetails());
				ToastUtil.makeToast(mContext, "Game Mechanics Document Not Found");
			}
		});
	}

	private void downloadDocumentFile() {
		try {
			// Uses the document key as prefix and, with a null suffix, the default ".tmp" suffix
			// in the cache directory. A prefix shorter than three characters makes createTempFile
			// throw IllegalArgumentException, which the catch below handles.
			final File file = File.createTempFile(eventDocuments.getKey(), null, getCacheDir());
			if(file.exists()) {
				// The remote object name is the key followed by the stored extension, e.g. key
				// "abc" with ".pdf" reads "abc.pdf" under documentStorageReference.
				documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension()).getFile(file)
						.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
								Log.e("Documents", "Success In Loading");
								if(file.exists()) {
									eventDocuments.setDocumentUri(Uri.fromFile(file));
								}
								if(eventDocuments.getDocumentUri() != null) {
									setPdfView();
								} else {
									ToastUtil.makeToast(mContext, "Error in viewing document");
								}
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception exception) {
								Log.e("Documents", "Fail to download", exception);
								ToastUtil.makeToast(mContext, "Error in viewing document");
							}
						});
			}
		} catch (Exception e) {
			// Any exception from creating the file or starting the download lands here, and the
			// progress bar is hidden because no callback will run.
			Log.e("Documents", "IO Exception", e);
			progressBar.setVisibility(View.GONE);
			ToastUtil.makeToast(mContext, "Error in viewing document");
		}
	}

	/**
	 * Opens the downloaded file on the first page with vertical scrolling, double-tap zoom and no
	 * scroll handle; onInitiallyRendered hides the progress bar on the UI thread.
	 */
	private void setPdfView() {
		pdfView.fromUri(eventDocuments.getDocumentUri())
				.enableSwipe(true)
				.swipeHorizontal(false)
				.enableDoubletap(true)
				.defaultPage(0)
				.onRender(new OnRenderListener() {
					@Override
					public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				})
				.enableAnnotationRendering(false)
				.scrollHandle(null)
				.enableAntialiasing(true)
				// spacing between pages in dp
				.spacing(0)
				.load();
	}

	/**
	 * Exactly one of the two toolbar title views shows the text and the other is blanked; onCreate
	 * passes an empty title, so both start empty.
	 */
	public void setToolbarTitle (String title, boolean isCenter) {
		if (isCenter) {
			mToolbarCenterTitleTextView.setText(title);
			mToolbarNormalTitleTextView.setText("");
		} else {
			mToolbarNormalTitleTextView.setText(title);
			mToolbarCenterTitleTextView.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home acts as back, the review item is consumed with no action, and any other item
		// returns false so default handling applies.
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.item_write_review:
				return true;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The whole cache directory is removed, not only this activity's temp file, unless the
		// activity is being recreated for a configuration change.
		if (!isChangingConfigurations()) {
			deleteTempFiles(getCacheDir());
		}
	}


	/**
	 * Deletes everything below a directory depth-first, then the directory itself. The result
	 * reports only whether that top-level delete succeeded, and failed child deletes are ignored.
	 */
	private boolean deleteTempFiles(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if(files != null && files.length > 0) {
				for (File child : files) {
					if (child.isDirectory()) {
						deleteTempFiles(child);
					}
					else {
						child.delete();
					}
				}
			}
		}
		return file.delete();
	}
}
