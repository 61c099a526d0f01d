// Stand-in for the ad service's SDK: the ad service is not rebuilt. Nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
