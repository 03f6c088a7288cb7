package com.renbetro.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.renbetro.android.R;

/**
 * BitmapUtil contains functionality for preparing Bitmaps
 *
 */
public class BitmapUtil
{
	private static final String TAG = BitmapUtil.class.getName();

	/**
	 * These paints and drawables are created lazily and then shared by every call. The methods are
	 * therefore not reentrant, and mPaint gets a new shader on each call.
	 */
	private static Paint mPaint;
	private static Paint mUsableBorderPaint;
	private static Paint mUnusableBorderPaint;
	private static Paint mBorderPaint;
	private static Paint mMaskPaint;
	private static Paint mOverlayPaint;
	private static Drawable mFadeImage;
	private static Drawable mLockImage;
	private static Drawable mInfoImage;


	/**
	 * Creates a Bitmap with a rounded game picture, with a boss character in the bottom left. If there is no Game
	 * image, this image will still be null, even if there is a bosscharacter.
	 * @param context	Context to use
	 * @param maxHeight	Height of Bitmap
	 * @param gameImage	Game image to set as background
	 * @param bossImage	Boss character to add
	 * @param isUnlocked Flag for defining whether the game is unlocked or will be shown as locked
	 * @return			Final image to present in detailed view
	 */
	public static Bitmap createGameBitmap(Context context, int maxHeight, Bitmap gameImage, Bitmap bossImage, boolean isUnlocked) {
		// A null gameImage is returned as null, and the boss is then not drawn either.
		Bitmap result = gameImage;

		if (gameImage != null) {
			if (mPaint == null) {
				mPaint = initializePaintObject();
			}

			Resources resources = context.getResources();
			float density = resources.getDisplayMetrics().density;
			int border = (int) (2.0f*density);

			float aspectRatio = gameImage.getWidth() / (float) gameImage.getHeight();
			int width = (int) (maxHeight * aspectRatio);

            // Scale the bitmap to the desired size
            result = createRoundedGameBitmap(context, maxHeight, gameImage, isUnlocked, true);

			// Create the Canvas we'll draw everything on
			Canvas canvas = new Canvas(result);

			// result is a new bitmap made by createRoundedGameBitmap, so drawing the boss on it
			// leaves gameImage untouched.
			if (bossImage != null) {
				BitmapDrawable bossBM = new BitmapDrawable(resources, bossImage);

				float bmRatio = bossImage.getWidth() / (float)bossImage.getHeight();
				// The boss takes up two thirds of the height
				int bmMaxHeight = (int) (0.6666667f*maxHeight);
				// The boss keeps its own aspect ratio. For example, maxHeight 300 gives a 200 px
				// tall boss, and a 1:2 boss image becomes 100 px wide.
				float bmMaxWidth = bmMaxHeight*bmRatio;
				int maxLeft = (int) bmMaxWidth;
				// Anchors the boss to the bottom-left corner: top = 300 - 200 = 100 in the example
				// above.
				int maxTop= maxHeight-bmMaxHeight;
				bossBM.setBounds(0, maxTop, maxLeft, maxHeight);
				bossBM.draw(canvas);
			}
		}

		return result;
	}

    /**
     * Specific method for creating the larger background image in Game Details view. The image is scaled to the
     * given height, keeping its aspect ratio, and drawn with rounded corners inside a border.
     * @param context	Context to use
     * @param maxHeight	Max height of the image
     * @param gameImage	Bitmap to turn into a Game BG image
     * @param isUnlocked Flag for defining whether the game is unlocked or will be shown as locked
     * @param useGradient true if a locked game shall also be faded with the gradient image
     *
     * @return	Image resized from the bitmap and returned as a bitmap
     */
    public static Bitmap createRoundedGameBitmap(Context context, int maxHeight, Bitmap gameImage, boolean isUnlocked, boolean useGradient) {
        // A null gameImage is returned unchanged as null.
        Bitmap result = gameImage;

        if (gameImage != null) {
            if (mPaint == null) {
                mPaint = initializePaintObject();
            }

            Resources resources = context.getResources();
            float density = resources.getDisplayMetrics().density;
            // A 2 dp border, truncated to whole pixels. Density 1.5 gives 3 px and density 0.75
            // gives 1 px.
            int border = (int) (2.0f*density);

            float aspectRatio = gameImage.getWidth() / (float) gameImage.getHeight();
            // For example, maxHeight 100 with a 2:1 image gives width 200, and with a 3 px border
            // the inner bitmap is 194 x 94. maxHeight and width must exceed 2*border, or
            // createBitmap throws.
            int width = (int) (maxHeight * aspectRatio);

            // Scale the bitmap to the desired size
            Bitmap scaledBitmap = Bitmap.createBitmap(width - 2 * border, maxHeight - 2 * border, Bitmap.Config.ARGB_8888);
            Canvas scaledCanvas = new Canvas(scaledBitmap);
            scaledCanvas.drawBitmap(gameImage, new Rect(0, 0, gameImage.getWidth(), gameImage.getHeight()), new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), mPaint);
            // Lock overlays go into the scaled bitmap before it becomes the shader, so the rounded
            // mask clips them too.
            if (!isUnlocked) {
                if (useGradient) {
                    if (mFadeImage == null) {
                        // Loaded once with the first caller's resources and reused afterwards.
                        mFadeImage = resources.getDrawable(R.drawable.gradient);
                    }
                    mFadeImage.setBounds(0, 0, width, maxHeight);
                    mFadeImage.draw(scaledCanvas);
                }

                if (mLockImage == null) {
                    mLockImage = resources.getDrawable(R.drawable.locked_game_chains);
                }
                mLockImage.setBounds(0, 0, width, maxHeight);
                mLockImage.draw(scaledCanvas);
            }

            // The shader makes drawRoundRect paint the scaled image. It stays set on the shared
            // mPaint after this method returns.
            mPaint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            if (mMaskPaint == null) {
                mMaskPaint = new Paint();
                mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }

            float cornerRadiusDP = 10.0f;
            // A 10 dp radius; density 2 gives 20 px.
            int cornerRadius = (int) (cornerRadiusDP*resources.getDisplayMetrics().density);

            Log.d(TAG, "Canvas[" + width + "x" + maxHeight + "]");
            result = Bitmap.createBitmap(width, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // Shader coordinates follow the canvas matrix, so the translation moves the image and
            // the rounded rect together. This leaves a transparent border on every side.
            canvas.translate(border, border);
            RectF rect = new RectF(0, 0, width - 2 * border, maxHeight - 2 * border);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, mPaint);
            canvas.translate(-border, -border);
        }

        return result;
    }

	/**
	 * Creates/initializes and returns a new Paint, with AntiAlias active and dithering off
	 * @return	Paint object, ready to use
	 */
	private static Paint initializePaintObject() {
		Paint result = new Paint();
		result.setAntiAlias(true);
		result.setDither(false);

		return result;
	}

	/**
	 * Creates a Bitmap of the inventory image with a darkened overlay. The image will be drawn with a border
	 * whose color indicates whether the Inventory Item is usable or not.
	 * @param context			Context to use
	 * @param maxHeight			Height of Bitmap
	 * @param inventoryImage	Inventory image to use
	 * @param isUsable			Whether the item is usable
	 * @return					Final image, or null if there is no inventory image
	 */
	public static Bitmap createInventoryBitmap(Context context, int maxHeight, Bitmap inventoryImage, boolean isUsable) {
		Bitmap result = inventoryImage;

		if (inventoryImage != null) {
			if (mPaint == null) {
				mPaint = initializePaintObject();
			}

			Resources resources = context.getResources();
			float density = resources.getDisplayMetrics().density;
            int border = (int) (2.0f*density);

			float aspectRatio = inventoryImage.getWidth() / (float) inventoryImage.getHeight();
			int width = (int) (maxHeight * aspectRatio);

			// Scale the bitmap to the desired size
			Bitmap scaledBitmap = Bitmap.createBitmap(width - 2 * border, maxHeight - 2 * border, Bitmap.Config.ARGB_8888);
			Canvas scaledCanvas = new Canvas(scaledBitmap);
			scaledCanvas.drawBitmap(inventoryImage, new Rect(0, 0, inventoryImage.getWidth(), inventoryImage.getHeight()), new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), mPaint);
			// The overlay and border paints are built once, using the first call's context and
			// density. Later calls reuse those colors and stroke widths.
			if (mOverlayPaint == null) {
				mOverlayPaint = initializePaintObject();
				mOverlayPaint.setColor(Color.BLACK);
				// Alpha 190 of 255 gives roughly 75% black over the item.
				mOverlayPaint.setAlpha(190);
				mOverlayPaint.setStyle(Paint.Style.FILL);
			}
			scaledCanvas.drawRect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mOverlayPaint);

			if (mUsableBorderPaint == null) {
				mUsableBorderPaint = initializePaintObject();
				mUsableBorderPaint.setColor(context.getResources().getColor(R.color.inventory_item_border));
				// The stroke is centered on the rect edge, and the rect equals the scaled bitmap's
				// size. About half the 10 dp stroke is therefore clipped, leaving about 5 dp
				// visible.
				mUsableBorderPaint.setStrokeWidth(10.0f*density);
				mUsableBorderPaint.setStyle(Paint.Style.STROKE);
			}

			if (mUnusableBorderPaint == null) {
				mUnusableBorderPaint = initializePaintObject();
				mUnusableBorderPaint.setColor(context.getResources().getColor(R.color.inventory_item_unusable_border));
				mUnusableBorderPaint.setStrokeWidth(10.0f*density);
				mUnusableBorderPaint.setStyle(Paint.Style.STROKE);
			}

			float cornerRadiusDP = 10.0f;
			int cornerRadius = (int) (cornerRadiusDP*resources.getDisplayMetrics().density);
			RectF rect = new RectF(0, 0, width - 2 * border, maxHeight - 2 * border);
			scaledCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, isUsable ? mUsableBorderPaint : mUnusableBorderPaint);

			// Set after the overlay and border are drawn, so both become part of the image the
			// mask paints.
			mPaint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

			if (mMaskPaint == null) {
				mMaskPaint = new Paint();
				mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			}

			Log.d(TAG, "Canvas[" + width + "x" + maxHeight + "]");
			result = Bitmap.createBitmap(width, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.translate(border, border);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, mPaint);
			canvas.translate(-border, -border);
		}

		return result;
	}
}
