// Stand-in for androidx.browser (androidx.browser.customtabs.CustomTabsIntent): opens the URL with a plain VIEW intent.
package androidx.browser.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static final class Builder {
        private boolean showTitle;
        private boolean urlBarHiding;

        public Builder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder setUrlBarHidingEnabled(boolean enabled) {
            this.urlBarHiding = enabled;
            return this;
        }

        public CustomTabsIntent build() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // These extra keys are this stub's own; androidx.browser stores the title setting as
            // an int under EXTRA_TITLE_VISIBILITY_STATE and URL bar hiding under
            // EXTRA_ENABLE_URLBAR_HIDING.
            intent.putExtra("custom_tabs_show_title", showTitle);
            intent.putExtra("custom_tabs_url_bar_hiding", urlBarHiding);
            return new CustomTabsIntent(intent);
        }
    }
}
