// Stand-in for Google Play Games v1 (com.google.android.gms.games.GamesClient): where games pop-ups are shown.
package com.google.android.gms.games;

import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        Log.i("GamesClient", "setViewForPopups " + view);
        return Task.forResult(null);
    }
}
