// Stand-in for Google Play services' Result: the outcome of a call made through a GoogleApiClient.
// Not the real library.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
