/*
 * Asks the storage repository for a document's Uri, given a local file, a cloud reference and an
 * extension, and keeps the returned LiveData so observers can be removed later.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.net.Uri;

import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageDocumentRepository;

import java.io.File;

public class FirebaseStorageDocumentViewModel extends ViewModel {
    private FirebaseStorageDocumentRepository firebaseStorageDocumentRepository;

    private LiveData<Uri> documentUri;

    public void init(FirebaseStorageDocumentRepository firebaseStorageDocumentRepository) {
        this.firebaseStorageDocumentRepository = firebaseStorageDocumentRepository;
    }

    public LiveData<Uri> getDocumentUri(File documentFile, String documentCloudRef, String docExtension) {
        // The three arguments pass through unchanged; each call replaces the previous LiveData, so
        // removeObservers reaches only the newest.
        documentUri = firebaseStorageDocumentRepository.getDocumentUri(documentFile, documentCloudRef, docExtension);

        return documentUri;
    }

    public void removeObservers(LifecycleOwner lifecycleOwner) {
        if (documentUri != null) documentUri.removeObservers(lifecycleOwner);
    }
}
