// Stand-in for Bigo Ads (sg.bigo.ads.api.BannerAd): a loaded banner with a plain view; the impression is reported
// once the view is on screen (attached to a window).
package sg.bigo.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BannerAd extends Ad {
    private final View view;
    private boolean impressed;

    BannerAd(Context context, double price) {
        super(price);
        view = new View(context) {
            @Override protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (impressed || destroyed) return;
                impressed = true;
                Ad.post(new Runnable() {
                    @Override public void run() {
                        if (interactionListener != null) {
                            interactionListener.onAdOpened();
                            interactionListener.onAdImpression();
                        }
                    }
                });
            }
        };
        view.setBackgroundColor(Color.DKGRAY);
    }

    public View adView() {
        return view;
    }
}
