// Stand-in for Google Play services class com.google.android.gms.common.ConnectionResult:
// only the result code the app compares against.
package com.google.android.gms.common;

public final class ConnectionResult {

	/** The connection / availability check succeeded. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
