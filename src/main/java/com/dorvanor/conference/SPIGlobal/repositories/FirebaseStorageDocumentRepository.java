/*
 * Downloads an event document from Firebase Storage into a local file and posts the file's Uri
 * through LiveData. The constructor opens a named bucket and resolves the event's documents folder
 * through StorageHelper. getDocumentUri then fetches one object from that folder into the caller's
 * file. Success posts the file Uri and failure posts null.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;

import java.io.File;

public class FirebaseStorageDocumentRepository {
    private static FirebaseStorageDocumentRepository sInstance;

    private FirebaseStorage firebaseStorage;
    private StorageReference firebaseDocumentsStorageReference;
    /**
     * Leaves the storage reference null, so getDocumentUri needs an instance built with an event
     * key.
     */
    public FirebaseStorageDocumentRepository(){

    }

    public FirebaseStorageDocumentRepository(String currentEventKey) {
        sInstance = this;
        this.firebaseStorage = FirebaseStorage.getInstance("gs://storage-bucket.example");
        this.firebaseDocumentsStorageReference = StorageHelper.getStorageRefForReadingDocuments(firebaseStorage, currentEventKey);
    }

    /**
     * The object name is documentId with type appended, so documentId abc and type .pdf fetch
     * abc.pdf. The caller supplies file, which receives the downloaded bytes.
     */
    public LiveData<Uri> getDocumentUri(final File file, String documentId, String type) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        firebaseDocumentsStorageReference
                .child(documentId + type)
                .getFile(file)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Local file has been written
                        Log.e("Documents", "Success In Loading");
                        if (file != null) {
                            data.postValue(Uri.fromFile(file));
                        } else {
                            data.postValue(null);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("Documents", "Fail to download", e);
                data.postValue(null);
            }
        });

        return data;
    }
}
