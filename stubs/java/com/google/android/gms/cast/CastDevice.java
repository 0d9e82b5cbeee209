// Stand-in for Google Play services' CastDevice: a Cast device on the network, as a media route
// carries it in its extras. Not the real library.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    final String id;
    private final String friendlyName;

    private CastDevice(String id, String friendlyName) {
        this.id = id;
        this.friendlyName = friendlyName;
    }

    /** The device of a Cast route's extras, or null when the extras hold none. */
    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        return device == null ? null : new CastDevice(device.getString("id"), device.getString("name"));
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\" (" + id + ")";
    }
}
