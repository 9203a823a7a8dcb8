// Stand-in for the Firebase Storage client: a download as a stream (only its result type is used).
package com.google.firebase.storage;

import java.io.InputStream;

public class StreamDownloadTask {

    public static class TaskSnapshot {
        private InputStream stream;

        public InputStream getStream() {
            return stream;
        }
    }
}
