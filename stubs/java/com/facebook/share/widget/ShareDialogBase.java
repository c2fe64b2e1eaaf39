// Stand-in for Facebook Share (the common base of com.facebook.share.widget.ShareDialog and MessageDialog): a dialog
// that shares link or photo content and reports the outcome, on the main looper, to the callback registered for it.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ShareDialogBase {
    private static final AtomicInteger nextPostId = new AtomicInteger(1);

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    protected ShareDialogBase(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public boolean canShow(ShareContent<?, ?> content) {
        return activity != null && content != null && content.isValid();
    }

    public void show(ShareContent<?, ?> content) {
        final FacebookCallback<Sharer.Result> cb = callback;
        final boolean ok = canShow(content);
        final String postId = ok ? String.valueOf(nextPostId.getAndIncrement()) : null;
        Log.i(getClass().getSimpleName(), "show " + content + (ok ? " -> shared, post " + postId : " -> invalid content"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cb == null) return;
            if (ok) cb.onSuccess(new Sharer.Result(postId));
            else cb.onCancel();
        });
    }
}
