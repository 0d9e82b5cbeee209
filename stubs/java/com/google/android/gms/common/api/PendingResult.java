// Stand-in for Google Play services' PendingResult: the outcome of a call that arrives later.
// Not the real library.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /** The callback gets the result on the main thread once it is there. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
