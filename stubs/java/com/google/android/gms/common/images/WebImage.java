// Stand-in for Google Play services' WebImage: an image known by its URL. Not the real library.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
