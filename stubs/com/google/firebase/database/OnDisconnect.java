// Stand-in for the Firebase Realtime Database client: writes on disconnect (this process never disconnects).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    public Task<Void> cancel() {
        return Tasks.forResult(null);
    }
}
