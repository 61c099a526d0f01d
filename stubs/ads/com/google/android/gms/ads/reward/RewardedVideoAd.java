// Stand-in for the ad service's rewarded video type, which the app only declares a field of.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAd {
}
