/*
 * An ImageView that, when scaleImage is set, takes the full width offered and a height that keeps
 * the drawable's aspect ratio; otherwise it measures as usual.
 */
package com.pelvavik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {

    /**
     * Read only during measurement, so changing it takes effect on the next layout pass.
     */
    public boolean scaleImage = false;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (!scaleImage) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Keep the drawable's aspect ratio at the full available width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: with 1080 px offered and a 200×100 drawable, the height is 1080*100/200 = 540,
        // using integer division. With no drawable or a zero intrinsic width, the offered height
        // is used instead.
        setMeasuredDimension(width, getDrawable() != null
                && getDrawable().getIntrinsicWidth() != 0 ? width
                * getDrawable().getIntrinsicHeight()
                / getDrawable().getIntrinsicWidth()
                : height);
    }

}
