// Stand-in for the ad SDK's banner view (not served by any registry here): an empty view from the
// layout that keeps the last request handed to it; it shows and fetches no ad.
package com.google.android.gms.ads;

import a1.f_2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /** The last request given to b(), for tests to check that the banner was requested. */
    public f_2 loadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void b(f_2 request) {
        loadedRequest = request;
    }
}
