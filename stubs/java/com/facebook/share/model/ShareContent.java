// Stand-in for Facebook Share (com.facebook.share.model.ShareContent): base of the shareable contents.
package com.facebook.share.model;

public abstract class ShareContent<P extends ShareContent<P, E>, E> {
    /** Whether the content holds what a dialog needs to share it. */
    public abstract boolean isValid();
}
