// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt here.
// No ad fails to load here, so nothing creates one.
package com.google.android.gms.ads;

public class LoadAdError {
}
