/*
 * Builds an image button whose selected and unselected images come from the app theme through
 * StyleManager. The constructor maps two styleable attributes to state constants and stores the
 * resolved style values, then applies the theme at once. On each refresh, a cached drawable is set
 * directly. The first time, it downloads the selected image and then the unselected image with
 * Glide and combines them into one state drawable. If setting up the theme throws, the button
 * falls back to StyleManager's themed states.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.GlideApp;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.view.util.MultiStateDrawable;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Theme changes reach this view through refreshThemeValues, which reuses the style values captured
 * at construction.
 */
public class StyledImageButton extends AppCompatImageButton implements IThemeable {
	/**
	 * Kept so that both Glide requests can be started from it.
	 */
	private Context context;
	protected SparseArray<Integer> _styleValues;

	public StyledImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StyledImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		/**
		 * These are the styles we're interested in parsing: (See
		 * StyleConstants)
		 */
		SparseArray<Integer> customStyles = new SparseArray<>();
		// The map pairs a styleable attribute index with a state constant, so themedSelectedImage
		// resolves to STATE_SELECTED and themedUnselectedImage resolves to STATE_UNSELECTED.
		customStyles.put(R.styleable.StyledImageButton_themedSelectedImage, StyleConstants.STATE_SELECTED);
		customStyles.put(R.styleable.StyledImageButton_themedUnselectedImage, StyleConstants.STATE_UNSELECTED);

		/**
		 * Initialize the style attributes needed for themes, and feed the
		 * SparseArray of all styleable custom attribute IDs.
		 */
		TypedArray themedAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyledImageButton);
		// The result is read by every later refresh and both download fallbacks, so it must be
		// assigned before refreshThemeValues runs.
		this._styleValues = StyleManager.initializeStyle(this.getContext(), themedAttributes, this, customStyles);
		this.refreshThemeValues();
	}

	@Override
	public void refreshThemeValues() {
		/** If the view is in edit mode, return right away */
		if (isInEditMode()) {
			return;
		}
		StyleManager.loadTheme(this, this._styleValues);
		
		try {
			// Any exception thrown while resolving or starting the first load drops through to the
			// catch, which sets the non-downloaded themed states instead.
			verifyFirstLoad();
		} catch(Exception e) {
			Drawable themedStates = StyleManager.loadThemedStates(this, this._styleValues);
			this.setThemedImage(themedStates);
		}
	}
	/**
	 * Sets the themed image directly when it is already available;
	 * otherwise, on the first load, downloads the state images asynchronously.
	 */
	private void verifyFirstLoad() {
		MultiStateDrawable multiStateDrawable = StyleManager.loadFirstThemedStates(this, this._styleValues);

		// A drawable that is not a first-time load is applied at once, and a first-time load
		// starts the download chain.
		if (!multiStateDrawable.isFirstTime()) {
			Drawable multiStates = multiStateDrawable.getDrawable();
			setThemedImage(multiStates);
		} else {
			loadIconsFirstTime(multiStateDrawable);
		}
	}

	@Override
	public void setThemedImage(Drawable drawable) {
		this.setImageDrawable(drawable);
	}

	@Override
	public Drawable getThemedImage() {
		return getDrawable();
	}


	/**
	 * Loads the icons async and sets icons in corresponding view
	 * 
	 * @param multiStateDrawable
	 *            image urls for the selected and unselected states
	 */
	private void loadIconsFirstTime(final MultiStateDrawable multiStateDrawable) {
		// Only the selected image is requested here, and the unselected request is started from
		// its callback.
		downloadSelected(multiStateDrawable);
	}


	/**
	 * Downloads the selected-state image, then the unselected one.
	 */
		private void downloadSelected(final MultiStateDrawable multiStateDrawable) {
	        try {
                // The catch covers exceptions thrown while the request is being built and started,
                // not failures Glide reports later, and onLoadFailed is not overridden, so a later
                // failure leaves the current image unchanged.
                GlideApp.with(context)
                        .asBitmap()
                        .load(multiStateDrawable.getSelectedUrl())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(
                                    @NonNull Bitmap resource,
                                    @Nullable Transition<? super Bitmap> transition) {
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), resource);
                                // Chaining the requests this way means the unselected request only
                                // begins after the selected bitmap has arrived.
                                downloadUnselected(drawable, multiStateDrawable.getNotSelectedUrl());
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {}
                        });
            } catch (Exception e) {
                // falls back to the themed states, as refreshThemeValues does
                setThemedImage(StyleManager.loadThemedStates(this, this._styleValues));
            }
		}

		private void downloadUnselected(final Drawable selected, String url) {

            try {
                GlideApp.with(context)
                        .asBitmap()
                        .load(url)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(
                                    @NonNull Bitmap resource,
                                    @Nullable Transition<? super Bitmap> transition) {
                                BitmapDrawable notSelectedDrawable = new BitmapDrawable(getResources(), resource);
                                // The button image changes only here, once both bitmaps are
                                // loaded; if either load never completes, the image is never
                                // replaced.
                                Drawable firstStates = new StateListDrawableProcessor().getFirstStates(selected, notSelectedDrawable);
                                setThemedImage(firstStates);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {}
                        });
            } catch (Exception e) {
                // falls back to the themed states, as refreshThemeValues does
                setThemedImage(StyleManager.loadThemedStates(this, this._styleValues));
            }

		}

	
}
