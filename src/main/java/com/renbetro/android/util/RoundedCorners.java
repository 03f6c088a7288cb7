package com.renbetro.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import se.altevel.androidutil.work.ImageManager;

/**
 * The rounded look comes entirely from mFrame drawn over the stretched image.
 */
public class RoundedCorners implements ImageManager.CosmeticModification {
    public static final String CACHE_TAG = "_rounded_corners";
    private static final String TAG = RoundedCorners.class.getName();

    private final Paint paint = new Paint();
    private final Drawable mFrame;
    private int mWidth;

    public RoundedCorners(Drawable frame) {
        paint.setAntiAlias(true);
        paint.setDither(false);
        mFrame = frame;
    }

    @Override
    public Bitmap modify(Bitmap bitmap) {
        Bitmap bmResult = null;

        // A null input gives null. Otherwise the input bitmap is recycled after drawing, so
        // callers must not use it afterwards.
        if(bitmap != null) {
            int origBitmapWidth = bitmap.getWidth();
            int origBitmapHeight = bitmap.getHeight();

            // The output takes the frame's intrinsic size, not the image's. A frame without one
            // returns -1, and createBitmap then throws.
            int width = mFrame.getIntrinsicWidth();
            int height = mFrame.getIntrinsicHeight();

            bmResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Create the Canvas we'll draw everything on
            Canvas canvas = new Canvas(bmResult);

            // Make a destination rectangle (so the source can be resized to fit)
            Rect rectDest = new Rect(0, 0, width, height);
            // Make a source rectangle (so the image can be resized to fit)
            Rect rectSrc = new Rect(0, 0, origBitmapWidth, origBitmapHeight);

            // Draw the source image, resized, on the Canvas
            canvas.drawBitmap(bitmap, rectSrc, rectDest, paint);

            // Set the bounds on the drawable to cover the whole canvas
            mFrame.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            // Actually draw the drawable on the canvas
            mFrame.draw(canvas);

            // Recycle the source bitmap
            bitmap.recycle();
        }

        return bmResult;
    }

    @Override
    public String getTag() {
        return CACHE_TAG;
    }

}
