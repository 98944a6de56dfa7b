/*
 * Runs once when the process starts. It builds a configuration object by passing -1 to its builder
 * and hands it to MobileAds.b. It then passes the application context and the empty
 * onAdsInitialized callback to MobileAds.a.
 */
package ixdevex.easystopwatch;

import a1.t_2;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import g1.b_2;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        t_2 configuration = new t_2.a_2()
                .b(-1)
                .a();
        MobileAds.b(configuration);

        MobileAds.a(getApplicationContext(), CustomApplication::onAdsInitialized);
    }

    private static void onAdsInitialized(b_2 initializationStatus) {

    }
}
