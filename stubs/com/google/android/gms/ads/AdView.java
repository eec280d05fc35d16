// Stand-in for Google Play services ads, which no registry here serves: a plain View that shows
// its layout background where the banner would be, and logs each request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only logs; the real view fetches and shows a banner.
        Log.i("AdView", "banner requested, test devices " + request.testDevices);
    }
}
