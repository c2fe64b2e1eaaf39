// Stand-in for Google Play Games v1 Saved Games (com.google.android.gms.games.SnapshotsClient): snapshots are
// kept in a static in-memory map by name, so a committed save can be opened and read back in the same process.
// A snapshot stays open until it is committed or discarded; opening it again before that fails.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    /** Status code of an open without create for a name that was never committed. */
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    /** Status code this stand-in gives an open of a snapshot that is still open. */
    public static final int STATUS_SNAPSHOT_STILL_OPEN = 26571;

    private static final Map<String, byte[]> saved = new HashMap<>();
    private static final Map<String, String> descriptions = new HashMap<>();
    private static final Set<String> open = new HashSet<>();

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] data;
        synchronized (saved) {
            data = saved.get(name);
            if (data == null && !createIfNotFound) {
                Log.i("SnapshotsClient", "open " + name + ": not found");
                return Task.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
            }
            if (!open.add(name)) {
                Log.i("SnapshotsClient", "open " + name + ": still open");
                return Task.forException(new ApiException(new Status(STATUS_SNAPSHOT_STILL_OPEN)));
            }
        }
        Log.i("SnapshotsClient", "open " + name + (data == null ? ": new" : ": " + data.length + " bytes"));
        return Task.forResult(new DataOrConflict<>(new Snapshot(name, data == null ? new byte[0] : data)));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        byte[] data = snapshot.getSnapshotContents().readFully();
        synchronized (saved) {
            open.remove(snapshot.getName());
            saved.put(snapshot.getName(), data);
            if (change.getDescription() != null) descriptions.put(snapshot.getName(), change.getDescription());
        }
        Log.i("SnapshotsClient", "commitAndClose " + snapshot.getName() + ": " + data.length + " bytes");
        return Task.forResult(new SnapshotMetadata(snapshot.getName(), descriptions.get(snapshot.getName())));
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (saved) {
            open.remove(snapshot.getName());
        }
        Log.i("SnapshotsClient", "discardAndClose " + snapshot.getName());
        return Task.forResult(null);
    }

    /** Clears every saved snapshot (for tests). */
    public static void reset() {
        synchronized (saved) {
            open.clear();
            saved.clear();
            descriptions.clear();
        }
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        /** The opened snapshot; this stand-in never reports a conflict. */
        public T getData() {
            return data;
        }
    }
}
