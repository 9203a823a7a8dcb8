// Stand-in for the Firebase Realtime Database client: a location in the tree, and writes to it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(path));
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Tree.path(path, pathString));
    }

    public DatabaseReference push() {
        return child(Tree.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        Tree.write(Collections.singletonMap(path, value));
        // The write lands at once and the task is already complete, whereas Firebase completes it
        // only once the server confirms the write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        done(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each value at its path below this location (a path may hold slashes) as one change; null deletes. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(Tree.path(path, e.getKey()), e.getValue());
        Tree.write(writes);
        done(listener);
    }

    /** Runs the handler on the current value at once and writes its result; onComplete comes on the main looper. */
    public void runTransaction(Transaction.Handler handler) {
        Transaction.Result result;
        DatabaseError error = null;
        synchronized (Tree.class) {
            MutableData data = new MutableData(Tree.get(path));
            try {
                // Runs once on the calling thread, unlike Firebase, which may call doTransaction
                // several times on its own thread when the server value differs.
                result = handler.doTransaction(data);
            } catch (RuntimeException e) {
                result = Transaction.abort();
                error = new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n" + e, "");
            }
            if (result.success) Tree.write(Collections.singletonMap(path, result.data.getValue()));
        }
        DataSnapshot snapshot = new DataSnapshot(this, Tree.get(path));
        boolean committed = result.success;
        DatabaseError err = error;
        new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(err, committed, snapshot));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    private void done(CompletionListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    @Override
    public String toString() {
        return "https://stand-in.firebaseio.example/" + String.join("/", path);
    }
}
