// Stand-in for Play In-App Review (com.google.android.play.core.review.ReviewManager): requestReviewFlow answers a
// ReviewInfo and launchReviewFlow shows the review screen and completes (the API never tells whether a review was left).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    private final Handler main = new Handler(Looper.getMainLooper());

    ReviewManager(Context context) {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Task<ReviewInfo> task = new Task<>();
        main.post(() -> task.setResult(new ReviewInfo()));
        return task;
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.i("ReviewManager", "launchReviewFlow");
        // the review card is a screen of the store app over the game; the flow completes when the user leaves it
        activity.startActivity(new Intent("com.google.android.play.core.review.REVIEW").setPackage("com.android.vending"));
        Task<Void> task = new Task<>();
        main.post(() -> task.setResult(null));
        return task;
    }
}
