/*
 * Shows one inventory item as a game icon: a rounded placeholder bitmap until the item's icon is
 * downloaded, then an inventory bitmap with the spin count and game title drawn over it.
 * addInventoryItem stores the item and queues a reset to the placeholder. It then asks the
 * application's ImageManager for the icon at a URL built from the configured base URL, the
 * lower-cased game provider and the game key. The download callbacks post their work to the UI
 * thread. mHeight, set in onSizeChanged, sizes every bitmap, and mStandardIcon keeps the
 * downloaded image so a resize can redraw it.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.data.InventoryItem;
import com.renbetro.android.util.BitmapUtil;

import se.altevel.androidutil.work.ImageManager;

/**
 * The view used to render inventory
 * 
 */
public class InventoryIconView extends LinearLayout {
	/**
	 * The downloaded icon for mItem, or null while the placeholder is shown; noItemIcon sets it
	 * back to null.
	 */
	private Bitmap mStandardIcon;

	private ImageView mGameImage;
	private View mInfoView;
	private TextView mFreeSpinsAmountView;
	private TextView mNameView;
	private AwesomeTextView mFreeSpinSymbolView;

	private String mBaseUrl;

	private View mView;
	private InventoryItem mItem;
	private static final String TAG = InventoryIconView.class.getName();
	/**
	 * Height in pixels from the last onSizeChanged, and the size every bitmap here is built at; it
	 * is zero until the first layout.
	 */
	private int mHeight;
	private RenbeTroApplication mApp;

	public InventoryIconView(Context context) {
		super(context);
		init(context, null);
	}

	public InventoryIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public InventoryIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Sets up needed variables etc for the work to be done
	 * 
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		mView = inflate(context, R.layout.view_inventory_icon, this);
		// In the layout editor only the layout is inflated, so child views, base URL and
		// application stay null; onSizeChanged skips updateImage there for the same reason.
		if (!isInEditMode()) {
			float density = context.getResources()
					.getDisplayMetrics().density;
			mGameImage = (ImageView) findViewById(R.id.game_image);
			mInfoView = findViewById(R.id.view_inventory_info);
			// Hidden until addItemInfoToIcon has filled in the spins and title.
			mInfoView.setVisibility(View.INVISIBLE);
			mFreeSpinsAmountView = (TextView) findViewById(R.id.text_amount_freespins_inventory_icon);
			mNameView = (TextView) findViewById(R.id.text_game_name_inventory_icon);
			mFreeSpinSymbolView = (AwesomeTextView) findViewById(R.id.awesome_text_symbol_inventory_icon);

			// The server URL is formatted into the image base URL; each request URL appends the
			// per-game path to it.
			mBaseUrl = context.getString(
					R.string.config_image_base_url_fmt,
					context.getString(R.string.config_server_url));
			mApp = (RenbeTroApplication) context.getApplicationContext();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = h;
		if (!isInEditMode()) {
			updateImage();
		}
	}

	/**
	 * Redraws the icon at the current height. While no item image is known a
	 * placeholder game icon is shown.
	 */
	private void updateImage() {
		Context context = getContext();
		if (mStandardIcon == null) {
			Bitmap bitmap = BitmapUtil.createRoundedGameBitmap(context,
					mHeight, BitmapFactory.decodeResource(context.getResources(),
							R.drawable.game_background), true, true);
			mGameImage.setImageBitmap(bitmap);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mGameImage
					.getLayoutParams();
			// The image view is sized to the placeholder bitmap so the layout matches it; the cast
			// assumes the parent in the inflated layout is a RelativeLayout.
			rlp.width = bitmap.getWidth();
			rlp.height = bitmap.getHeight();
			mGameImage.setLayoutParams(rlp);
		} else {
			// mItem is set here, because mStandardIcon is only assigned in the download callback
			// after checking that its item is mItem.
			mGameImage.setImageBitmap(BitmapUtil.createInventoryBitmap(
					getContext(), mHeight, mStandardIcon, mItem.isForMobile()));
			addItemInfoToIcon(mItem);
		}
	}

	/**
	 * Takes an {@link InventoryItem} and converts it to a game icon ready to be
	 * shown to the user as a inventory
	 * 
	 * @param item
	 */
	public void addInventoryItem(final InventoryItem item) {

		// This is posted before the image is requested, so on the UI queue the reset to the
		// placeholder runs ahead of anything the download callbacks post. A view that is not shown
		// keeps its old bitmap.
		post(new Runnable() {

			@Override
			public void run() {
				if (isShown()) {
					noItemIcon();
				}
			}
		});
		if (item != null) {
			mItem = item;
			ImageManager imageManager = mApp.getImageManager();
			String gameProvider = item.getGameProvider();
			if (gameProvider != null) {
				// The provider is lower-cased before formatting, so a provider of "ABC" and key
				// "k" give the same URL as "abc" and "k".
				final String requestUrl = mBaseUrl
						+ getContext()
								.getString(
										R.string.image_request_game_icon_fmt,
										gameProvider.toLowerCase(),
										item.getGameKey());
				imageManager.getImage(requestUrl, true, null,
						new ImageManager.ImageListener() {

							@Override
							public void onImageDownloaded(String url,
									final Bitmap image) {
								// A result for any other URL is ignored.
								if (requestUrl.equals(url)) {
									post(new Runnable() {

										@Override
										public void run() {
											// A view given another item since keeps that item's
											// icon and info.
											if (item != mItem) {
												return;
											}
											// The image is stored even when the view is not shown,
											// so the next onSizeChanged draws it through
											// updateImage.
											mStandardIcon = image;
											if (isShown()) {
												changeInventoryIcon(BitmapUtil
														.createInventoryBitmap(
																getContext(),
																mHeight, image,
																item.isForMobile()));
												addItemInfoToIcon(item);
											}
										}
									});
								}

							}

							@Override
							public void onImageNotFound(String url,
									Exception exception) {
								Log.e(TAG, "IMAGE NOT FOUND");
								post(new Runnable() {

									@Override
									public void run() {
										// The item check stops a failed download for an older item
										// from blanking the icon of the current one.
										if (isShown() && item == mItem) {
											emptyIcon();
											addItemInfoToIcon(item);
										}
									}
								});
							}
						});
			} else {
				// Without a provider no URL can be built, so the placeholder stays.
				Log.d(TAG, "game-provider was null!");
				post(new Runnable() {

					@Override
					public void run() {
						if (isShown()) {
							noItemIcon();
						}
					}
				});
			}
		} else {
			// mItem is left as it was in this case.
			Log.d(TAG, "item was null!");
			post(new Runnable() {

				@Override
				public void run() {
					if (isShown()) {
						noItemIcon();
					}
				}
			});
		}
	}

	/**
	 * Takes an {@link InventoryItem} and adds the details into the icon so that
	 * the user can see what it contains
	 * 
	 * @param item
	 */
	private void addItemInfoToIcon(final InventoryItem item) {
		// Posted so that it runs on the UI thread after the bitmap change. Items that are not for
		// mobile get the unusable border colour on all three texts.
		post(new Runnable() {

			@Override
			public void run() {
				if (!item.isForMobile()) {
					mFreeSpinsAmountView.setTextColor(getResources()
							.getColor(R.color.inventory_item_unusable_border));
					mNameView.setTextColor(getResources().getColor(
							R.color.inventory_item_unusable_border));
					mFreeSpinSymbolView.setTextColor(getResources().getColor(
							R.color.inventory_item_unusable_border));
				} else {

					mFreeSpinsAmountView.setTextColor(getResources().getColor(
							R.color.inventory_item_border));
					mNameView.setTextColor(getResources().getColor(
							R.color.inventory_item_border));
					mFreeSpinSymbolView.setTextColor(getResources().getColor(
							R.color.inventory_item_border));
				}
				mFreeSpinsAmountView.setText(item.getNumberOfSpins() + "");
				mNameView.setText(item.getGameTitle());
				mInfoView.setVisibility(VISIBLE);
			}
		});
	}

	/**
	 * Changes the icon to the specified bitmap
	 * 
	 * @param newImage
	 */
	private void changeInventoryIcon(Bitmap newImage) {
		mGameImage.setImageBitmap(newImage);
	}

	/**
	 * Sets the icon to a "no item" icon
	 */
	private void noItemIcon() {
		// Clearing the icon makes a later updateImage draw the placeholder instead of a stale
		// image.
		mStandardIcon = null;
		Context context = getContext();
		changeInventoryIcon(BitmapUtil.createRoundedGameBitmap(context, mHeight,
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.game_background), true, true));
		mInfoView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets the icon to an "empty" item
	 */
	private void emptyIcon() {
		Context context = getContext();
		// The empty icon is an inventory bitmap of the plain background with the mobile flag
		// false, unlike the rounded placeholder. mStandardIcon is left unchanged.
		changeInventoryIcon(BitmapUtil.createInventoryBitmap(context, mHeight,
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.game_background), false));
		mInfoView.setVisibility(View.INVISIBLE);
	}
}
