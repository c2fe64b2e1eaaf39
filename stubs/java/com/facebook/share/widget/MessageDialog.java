// Stand-in for Facebook Share (com.facebook.share.widget.MessageDialog): sharing through Messenger.
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialogBase {
    public MessageDialog(Activity activity) {
        super(activity);
    }
}
