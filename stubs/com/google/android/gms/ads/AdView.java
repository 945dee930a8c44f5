// Stand-in for the Google Mobile Ads SDK's AdView, written for this app: an empty View that shows
// no ads and calls nothing outside.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing: no ad is requested. */
    public void loadAd(AdRequest request) {
    }

    /** Does nothing: there is nothing to release. */
    public void destroy() {
    }
}
