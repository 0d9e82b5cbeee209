// Stand-in for the imagezoom library's ImageViewTouchBase: an ImageView whose display type says
// how the image is laid out. Not the real library.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {
    public enum DisplayType {
        /** The image at its own size, from the top left. */
        NONE,
        /** The whole image scaled to fit the view, centred. */
        FIT_TO_SCREEN
    }

    private DisplayType displayType;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisplayType(DisplayType.NONE);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        setScaleType(type == DisplayType.FIT_TO_SCREEN ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
    }
}
