/*
 * Splash screen that paints three bitmaps on a white background, with a spinner below the logo.
 * onLayout lays out the spinner child and computes the bitmap positions from the view's size,
 * using one set of vertical fractions for portrait (width < height) and another for landscape.
 * onDraw only paints at the positions stored by the last onLayout, so those fields stay at 0 until
 * the first layout pass.
 */
package jp.co.ixrorio.hssdk.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.co.ixrorio.hssdk.R;

public class HgSplashKitView extends FrameLayout {

	private final Bitmap bitmapLogo;
	private final Bitmap bitmapCopyright;
	private final Bitmap bitmapRightTop;
	private       float  xLogo;
	private       float  xCopyright;
	private       float  xRightTop;
	private       float  yLogo;
	private       float  yCopyright;
	/**
	 * The only child view. Its position is set by hand in onLayout after FrameLayout has sized it.
	 */
	private final ProgressBar progressBar;

	public HgSplashKitView(final Context context) {
		this(context, null, 0);
	}

	public HgSplashKitView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HgSplashKitView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundColor(Color.WHITE);

		final Resources res = context.getResources();
		// getBitmap casts to BitmapDrawable, so each of these resources must be a bitmap image;
		// any other drawable type throws ClassCastException here in the constructor.
		bitmapRightTop = getBitmap(res, R.drawable.splash_right_top);
		bitmapCopyright = getBitmap(res, R.drawable.splash_copy);
		bitmapLogo = getBitmap(res, R.drawable.splash_logo);

		progressBar = new ProgressBar(
			context,
			null,
			android.R.attr.progressBarStyleInverse);
		progressBar.setLayoutParams(new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT));
		addView(progressBar);
	}

	private static Bitmap getBitmap(final Resources res, final int resId) {
		return ((BitmapDrawable)res.getDrawable(resId)).getBitmap();
	}
	
	@Override
	public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// super.onLayout runs first so the spinner has a measured size; getWidth and getHeight
		// below read that size before the spinner is moved.
		super.onLayout(changed, l, t, r, b);
		final int width = r - l;
		final int height = b - t;
		// Portrait branch. For height 800, the logo centre sits at 800*0.316 = 252.8 and the
		// spinner centre at (int)(800*0.524) = 419. In landscape at height 480, they sit at 177.6
		// (plus 1) and 300.
		if (width < height) {
			// Horizontal values are taken from r, so the right-top image sits flush right and the
			// others are centred when l is 0. For example, with r = 480 and a 300-wide logo, xLogo
			// = (480 - 300) / 2 + 1 = 91.
			xRightTop = r - bitmapRightTop.getWidth();
			xCopyright = (r - bitmapCopyright.getWidth()) / 2f - 1f; // padding
			yCopyright = height - bitmapCopyright.getHeight() - 25f; // padding
			xLogo = (r - bitmapLogo.getWidth()) / 2f + 1f; // padding
			yLogo = height * 0.316f - bitmapLogo.getHeight() / 2f;

			final int wPrg = progressBar.getWidth();
			final int hPrg = progressBar.getHeight();
			// Integer division centres the spinner, rounding down by one pixel when r - wPrg is
			// odd.
			final int lPrg = (r - wPrg) / 2;
			final int tPrg = (int)(height * 0.524f) - hPrg / 2;

			progressBar.layout(lPrg, tPrg, lPrg + wPrg, tPrg + hPrg);
		} else {
			xRightTop = r - bitmapRightTop.getWidth();
			xCopyright = (r - bitmapCopyright.getWidth()) / 2f - 1f; // padding
			yCopyright = height - bitmapCopyright.getHeight() - 25f; // padding
			xLogo = (r - bitmapLogo.getWidth()) / 2f + 1f; // padding
			yLogo = height * 0.37f - bitmapLogo.getHeight() / 2f + 1; // padding

			final int wPrg = progressBar.getWidth();
			final int hPrg = progressBar.getHeight();
			final int lPrg = (r - wPrg) / 2;
			final int tPrg = (int)(height * 0.625f) - hPrg / 2;

			progressBar.layout(lPrg, tPrg, lPrg + wPrg, tPrg + hPrg);
		}
	}
	
	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		// The bitmaps are painted in onDraw, and children are drawn after it, so the spinner
		// appears on top of them.
		canvas.drawBitmap(bitmapRightTop, xRightTop, 0f, null);
		canvas.drawBitmap(bitmapCopyright, xCopyright, yCopyright, null);
		canvas.drawBitmap(bitmapLogo, xLogo, yLogo, null);
	}
	
}
