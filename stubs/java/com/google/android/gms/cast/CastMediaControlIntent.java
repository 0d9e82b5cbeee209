// Stand-in for Google Play services' CastMediaControlIntent: the media route category of a Cast
// receiver app. Not the real library.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    /** The category a route must support to run the receiver app with this id. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
