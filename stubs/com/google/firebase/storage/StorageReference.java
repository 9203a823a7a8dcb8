// Stand-in for the Firebase Storage client and server: a file in a bucket; the server's publish rule runs on upload.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, p);
    }

    File file() {
        return new File(storage.folder(), path);
    }

    private FirebaseException missing() {
        return new FirebaseException("Object does not exist at location: gs://" + storage.bucket + "/" + path);
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        return f.isFile() ? Tasks.forResult(Uri.fromFile(f)) : Tasks.forException(missing());
    }

    public FileDownloadTask getFile(File destination) {
        File f = file();
        if (!f.isFile()) return new FileDownloadTask(Tasks.forException(missing()));
        try {
            Files.copy(f.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    /** Stores the bytes; a file under users/<uid>/uploads/<path> is then published by the server at <path> in every bucket. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        try {
            write(file(), bytes);
            String[] p = path.split("/", 4);
            if (p.length == 4 && p[0].equals("users") && p[2].equals("uploads"))
                for (String b : FirebaseStorage.BUCKETS) write(FirebaseStorage.getInstance("gs://" + b).getReference().child(p[3]).file(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(this)));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    private static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }
}
