// Stand-in for the Google Mobile Ads AdRequest, which no registry here serves; no ad service is
// rebuilt. It holds nothing: the stand-in AdView makes no request.
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		/**
		 * This stub drops the id; the real builder records it as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
