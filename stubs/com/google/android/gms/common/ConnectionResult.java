// Stand-in for Google Play services' ConnectionResult: the stand-in client never fails to connect,
// so nothing creates one; it exists for the failure callback's signature.
package com.google.android.gms.common;

public class ConnectionResult {
}
