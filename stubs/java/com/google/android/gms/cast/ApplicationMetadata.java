// Stand-in for Google Play services' ApplicationMetadata: the receiver app a Cast device runs.
// Not the real library.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    /** The stand-in device knows receiver apps by their id only, so the id is the name. */
    public String getName() {
        return applicationId;
    }
}
