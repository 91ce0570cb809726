package com.rennono.baby.crying.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this project: it shows no ad. The ad
 * layout is hidden, so the screen's content takes its room.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /**
     * An ad service would drop its loaded ad here; this stand-in holds none.
     */
    static void reset() {
    }
}
