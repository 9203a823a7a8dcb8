/*
 * Downloads the event document passed in the launching intent and shows it as a PDF. onCreate
 * reads the EventDocuments parcelable stored under DOCUMENT_OBJECT, sets the toolbar title to its
 * name and starts the download. The success callback stores the local file's URI and loads it into
 * the PDFView, which hides the progress bar once loading completes. Any download or file error
 * shows a toast and closes the activity, and onDestroy clears the cache directory unless a
 * configuration change is recreating it.
 */
package com.dorvanor.conference.SPIGlobal.activities;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.EventDocuments;

import java.io.File;
import java.io.IOException;

public class PdfViewActivity extends AppCompatActivity {

	public static final String DOCUMENT_OBJECT = "document_object";
	private static final String TAG = PdfViewActivity.class.getSimpleName();
	private Context mContext;
	private Toolbar mToolbar;
	private PDFView pdfView;
	private EventDocuments eventDocuments;
	private StorageReference documentStorageReference;
	private ProgressBar progressBar;
	private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_view);

		mContext = this;
		// Requires the application's event and storage root to be set already; the reference is
		// built from the current event's id.
		documentStorageReference = StorageHelper
				.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
		mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
		mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);

		pdfView = (PDFView) findViewById(R.id.pdf_view);
		// Without extras or a DOCUMENT_OBJECT entry, eventDocuments stays null and the activity
		// only logs, leaving an empty viewer open.
		if(getIntent().getExtras() != null) {
			eventDocuments = (EventDocuments) getIntent().getExtras().getParcelable(DOCUMENT_OBJECT);
		}

		if(eventDocuments != null) {
			downloadDocumentFile();
			setToolbarTitle(eventDocuments.getName(), false);
		} else {
			Log.e(TAG, "No document found");
		}
	}

	/**
	 * Shows the progress bar, then downloads the object named key plus extension into a temp file;
	 * every failure path shows a toast and calls finish.
	 */
	private void downloadDocumentFile() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			// The extension without its dot becomes the suffix, e.g. key "abc" and ".pdf" give
			// "abc…pdf". The key, unlike a short name such as "QA", has at least three characters.
			final File file = File.createTempFile(eventDocuments.getKey(), eventDocuments.getFileExtension().substring(1));
			documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension()).getFile(file)
					.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
							// createTempFile either returns a file or throws, so the URI is set
							// whenever the download succeeds.
							if(file != null) {
								eventDocuments.setDocumentUri(Uri.fromFile(file));
							}
							if(eventDocuments.getDocumentUri() != null) {
								setPdfView();
							} else {
								ToastUtil.makeToast(mContext, "Error in viewing document");
								finish();
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							Log.e("Documents", "Fail to download", exception);
							ToastUtil.makeToast(mContext, "Error in viewing document");
							finish();
						}
					});
		} catch (IOException e) {
			// Only IOException from createTempFile is caught here; the toast and finish match the
			// download-failure path.
			Log.e("Documents", "IO Exception", e);
			ToastUtil.makeToast(mContext, "Error in viewing document");
			finish();
		}
	}

	/**
	 * Uses the same viewer settings as GameMechanicActivity, but hides the progress bar in onLoad,
	 * after the whole document has loaded, rather than on first render.
	 */
	private void setPdfView() {
		pdfView.fromUri(eventDocuments.getDocumentUri())
				.enableSwipe(true)
				.swipeHorizontal(false)
				.enableDoubletap(true)
				.defaultPage(0)
				.onLoad(new OnLoadCompleteListener() {
					@Override
					public void loadComplete(int nbPages) {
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
	 * Only one title view shows text; the other is blanked.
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

		// Home acts as back, the review item is consumed without action, and anything else returns
		// false for default handling.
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
		// Clears the entire cache directory when the activity is finishing rather than changing
		// configuration.
		if (!isChangingConfigurations()) {
			deleteTempFiles(getCacheDir());
		}
	}


	/**
	 * Recursively deletes directory contents, then the directory itself; only the top-level
	 * delete's result is returned.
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
