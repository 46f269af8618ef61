// Stand-in for the ad SDK's banner view: no ad service is reached, a load is only logged.
// See README.md.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    static final String TAG = "AdStandIn";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs here; the SDK's AdView fetches and shows a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "banner loaded, test devices " + request.testDevices);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

}
