/*
 * A FrameLayout that shows an image loaded by Picasso, with a progress spinner shown while
 * loading. createUI inflates a layout holding an ImageView and a ProgressBar. A setImage overload
 * starts a Picasso request, which is kept but not run. The builder methods refine that request,
 * and load() runs it into the ImageView with this view as the callback. onSuccess and onError hide
 * the spinner and notify an optional listener. The builder methods do nothing unless setImage has
 * created a request first, so the calling order is setImage, then options, then load.
 */
package com.lorretor.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorretor.android.stateimageview.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class StateImageView extends FrameLayout implements Callback {

	/**
	 * Receives the outcome of a request started by load(), with this view as the argument.
	 */
	public static interface URLImageListener {
		public void onImageLoaded(StateImageView view);
		public void onImageFailed(StateImageView view);
	}

	protected ImageView mImageView;
	protected ProgressBar mProgressBar;
	private Picasso mPicasso;
	/**
	 * Set only in onSuccess. Nothing in this class clears it, so once a load succeeds it stays
	 * true.
	 */
	private boolean isLoaded;
	/**
	 * The pending Picasso request. It is built by setImage, refined by the builder methods and run
	 * by load(); it is kept after loading, so load() can be called again.
	 */
	private RequestCreator mRequstCreator;
	protected URLImageListener mListener;
	/**
	 * When false, the spinner stays hidden during setImage and load.
	 */
	protected boolean mHasSpinner = true;

	public StateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createUI(context);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createUI(context);
	}

	public StateImageView(Context context) {
		super(context);
		createUI(context);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	protected void createUI(Context context) {
		// In the layout editor nothing is inflated, so mImageView and mProgressBar stay null. The
		// null checks in the setters then turn them into no-ops.
		if (this.isInEditMode()) {
			return;
		}
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.urlimageview, this, true);
		mImageView = (ImageView) findViewById(R.id.imageView);			
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	public void setCustomPicasso(Picasso picasso) {
		if (picasso != null) {
			mPicasso = picasso;
		}
	}
	
	/**
	 * Uses the custom instance if one was set, and otherwise Picasso's shared instance for this
	 * context.
	 */
	public Picasso getPicasso() {
		if (mPicasso == null) {
			mPicasso = Picasso.with(getContext());
		}
		return mPicasso;
	}

	public void setImageBitmap(Bitmap bitmap) {
		if (mImageView != null && bitmap != null) {
			// Cancels any running request first, so a late Picasso result cannot replace the image
			// set here. A null argument leaves everything as it was.
			cancelRequest();
			mImageView.setImageBitmap(bitmap);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void setImageDrawable(Drawable drawable) {
		if (mImageView != null && drawable != null) {
			cancelRequest();
			mImageView.setImageDrawable(drawable);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public StateImageView setImage(String URL) {
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// A null or empty URL is ignored, and the previous request, if any, stays pending.
		if (imageView != null && URL != null && URL.length() > 0) {
			if (mHasSpinner) {
				progressBar.setVisibility(View.VISIBLE);
			}
			mRequstCreator = getPicasso().load(URL);
		}
		return this;
	}

	public StateImageView setImage(int resource) {
		// Resource 0 is ignored. Unlike the other overloads, this one does not show the spinner;
		// load() does.
		if (mImageView != null && resource != 0) {
			mRequstCreator = getPicasso().load(resource);
		}
		return this;
	}

	public StateImageView setImage(Uri uri) {
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		if (imageView != null && uri != null) {
			if (mHasSpinner) {
				progressBar.setVisibility(View.VISIBLE);
			}
			mRequstCreator = getPicasso().load(uri);
		}
		return this;
	}
	
	/**
	 * Does nothing until a Picasso instance exists, since before that no request can have been
	 * made into the view.
	 */
	public void cancelRequest() {
		if (mPicasso != null && mImageView != null) {
			mPicasso.cancelRequest(mImageView);
		}
	}

	public StateImageView setPlaceHolder(int resource) {
		if (mRequstCreator != null) {
			mRequstCreator = mRequstCreator.placeholder(resource);
		}
		return this;
	}
	
	public StateImageView setPlaceHolder(Drawable drawable) {
		if (mRequstCreator != null && drawable != null) {
			mRequstCreator = mRequstCreator.placeholder(drawable);
		}
		return this;
	}

	public StateImageView setError(int resource) {
		if (mRequstCreator != null) {
			mRequstCreator = mRequstCreator.error(resource);
		}
		return this;
	}
	
	public StateImageView setError(Drawable drawable) {
		if (mRequstCreator != null && drawable != null) {
			mRequstCreator = mRequstCreator.error(drawable);
		}
		return this;
	}
	

	public StateImageView noFade() {
		if (mRequstCreator != null) {
			mRequstCreator = mRequstCreator.noFade();
		}
		return this;
	}

	public StateImageView resize(int width, int height) {
		if (mRequstCreator != null) {
			mRequstCreator.resize(width, height);
		}
		return this;
	}
	

	public StateImageView setFit() {
		if (mRequstCreator != null) {
			mRequstCreator.fit();
		}
		return this;
	}
	
	/**
	 * Picasso needs a target size for center crop, so this overload sets one. The no-argument
	 * overload relies on an earlier resize or setFit.
	 */
	public StateImageView setCenterCrop(int width, int height) {
		if (mRequstCreator != null) {
			mRequstCreator.resize(width, height);
			mRequstCreator.centerCrop();
		}
		return this;
	}
	
	public StateImageView setCenterCrop() {
		if (mRequstCreator != null) {
			mRequstCreator.centerCrop();
		}
		return this;
	}
	
	public StateImageView setScaleType(ImageView.ScaleType scaleType) {
		mImageView.setScaleType(scaleType);
		return this;
	}

	public StateImageView transform(Transformation transformation) {
		if (mRequstCreator != null) {
			mRequstCreator.transform(transformation);
		}
		return this;
	}
	
	public ImageView getImageView() {
		return mImageView;
	}
	
	public void load() {
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		if (mRequstCreator != null && imageView != null) {
			if (mHasSpinner) {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
			}
			// This view is the Picasso callback, so onSuccess or onError runs when the request
			// finishes.
			mRequstCreator.into(imageView, this);
		}
	}
	
	public boolean isImageLoaded() {
		return isLoaded;
	}
	
	/**
	 * The listener runs before isLoaded is set, so a listener that calls isImageLoaded sees false
	 * on the first success.
	 */
	@Override
	public void onSuccess() {
		mProgressBar.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onImageLoaded(this);
		}
		isLoaded = true;
	}
	@Override
	public void onError() {
		mProgressBar.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onImageFailed(this);
		}
	}
	
	public StateImageView setURLImageListener(URLImageListener listener) {
		mListener = listener;
		return this;
	}
	
	/**
	 * Turning the spinner off hides it at once. Turning it on shows nothing until the next
	 * setImage or load.
	 */
	public StateImageView setHasSpinner(boolean hasSpinner) {
		mHasSpinner = hasSpinner;
		if (!mHasSpinner) {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
		}
		return this;
	}
	
}
