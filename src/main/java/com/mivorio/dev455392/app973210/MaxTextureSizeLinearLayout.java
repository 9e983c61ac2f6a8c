/*
 * A LinearLayout that stores the canvas's maximum bitmap width and height in BitmapLimits on its
 * first draw, then turns drawing back off.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw while willNotDraw is set, so it is cleared here to make the first
        // draw run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The maximum bitmap size getters need API 14, and a software canvas is skipped, which
        // leaves BitmapLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
                BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // After one draw, later frames skip onDraw again, so BitmapLimits keeps whatever that
        // first draw stored.
        setWillNotDraw(true);
    }
}
