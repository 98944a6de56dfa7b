// Stand-in for the ad SDK's entry point (not served by any registry here): takes the request
// configuration and reports initialisation as done at once; it fetches nothing.
package com.google.android.gms.ads;

import a1.t_2;

import android.content.Context;

import g1.b_2;

public class MobileAds {

    public interface InitializationListener {
        void onInitialized(b_2 status);
    }

    public static void b(t_2 requestConfiguration) {
    }

    public static void a(Context context, InitializationListener listener) {
        listener.onInitialized(new b_2());
    }
}
