// Stand-in for the ad library's AdRequest (not served by any reachable registry): an empty request
// that MainActivity builds and hands to AdView.loadAd.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
