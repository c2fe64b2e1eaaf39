// Stand-in for Facebook Share (com.facebook.share.widget.ShareDialog): the Facebook share dialog.
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog extends ShareDialogBase {
    public ShareDialog(Activity activity) {
        super(activity);
    }
}
