// Stand-in for Google Play Games v1 Saved Games (com.google.android.gms.games.snapshot.SnapshotContents): the bytes
// of an opened snapshot, written back by SnapshotsClient.commitAndClose.
package com.google.android.gms.games.snapshot;

import java.util.Arrays;

public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
    }

    public synchronized byte[] readFully() {
        return Arrays.copyOf(data, data.length);
    }

    public synchronized boolean writeBytes(byte[] content) {
        data = Arrays.copyOf(content, content.length);
        return true;
    }
}
