// Stand-in for Google Mobile Ads' InitializationStatus: the status MobileAds.initialize reports.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the real interface exposes getAdapterStatusMap().
 */
public interface InitializationStatus {
}
