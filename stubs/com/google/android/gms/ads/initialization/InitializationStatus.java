// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK):
// no ad network adapters here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
