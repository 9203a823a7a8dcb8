// Stand-in for the Firebase Storage client and server: one folder per bucket in a temporary folder, filled from the "storage" section of firebase-seed.json.
package com.google.firebase.storage;

import com.google.firebase.StandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    /** The project's buckets; the first is the default one. */
    static final String[] BUCKETS = {"app-bucket.example", "storage-bucket.example"};
    private static final Map<String, FirebaseStorage> instances = new HashMap<>();
    private static File base;
    final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return getInstance("gs://" + BUCKETS[0]);
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        String bucket = url.replaceFirst("^gs://", "").replaceAll("/+$", "");
        FirebaseStorage s = instances.get(bucket);
        if (s == null) instances.put(bucket, s = new FirebaseStorage(bucket));
        return s;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** For tests: every bucket back to the seed's files. */
    public static synchronized void reset() {
        if (base != null) delete(base);
        base = null;
    }

    /** The bucket's folder; at first use every bucket gets the seed's published files. */
    synchronized File folder() {
        if (base == null) {
            try {
                base = Files.createTempDirectory("firebase-storage").toFile();
                @SuppressWarnings("unchecked")
                Map<String, Object> files = (Map<String, Object>) StandIn.seed().get("storage");
                for (Map.Entry<String, Object> e : files.entrySet())
                    for (String b : BUCKETS) {
                        File f = new File(new File(base, b), e.getKey());
                        f.getParentFile().mkdirs();
                        try (InputStream in = StandIn.resource("firebase-storage/" + e.getValue())) {
                            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new File(base, bucket);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
