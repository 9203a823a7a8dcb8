// Stand-in for the Firebase Storage client: an upload and its result.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {
        private final StorageReference ref;

        TaskSnapshot(StorageReference ref) {
            this.ref = ref;
        }

        public Uri getDownloadUrl() {
            return Uri.fromFile(ref.file());
        }
    }
}
