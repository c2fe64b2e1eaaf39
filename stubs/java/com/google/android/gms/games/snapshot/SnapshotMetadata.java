// Stand-in for Google Play Games v1 Saved Games (com.google.android.gms.games.snapshot.SnapshotMetadata).
package com.google.android.gms.games.snapshot;

/**
 * An interface in Play Games, a class here.
 */
public class SnapshotMetadata {
    private final String uniqueName;
    private final String description;

    public SnapshotMetadata(String uniqueName, String description) {
        this.uniqueName = uniqueName;
        this.description = description;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }
}
