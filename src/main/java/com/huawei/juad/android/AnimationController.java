/*
 * Builds a two-half transition for the ad view from an AnimationType. It stores both halves on the
 * JuAdView and starts only the first half. The same listener is attached to both halves, so its
 * callbacks fire for each half and it must tell them apart itself. Because fillAfter is false on
 * every half, neither half keeps its end state after it finishes.
 */
package com.huawei.juad.android;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.huawei.juad.android.anim.AnimationType;
import com.huawei.juad.android.anim.Rotate3dAnimation;
import com.huawei.juad.android.anim.Rotate3dAnimationVert;

class AnimationController {

	/**
	 * Target view: it stores the halves and supplies the size used for the rotation pivots.
	 */
	private JuAdView adView;
	private Animation.AnimationListener animationListener;

	public AnimationController(JuAdView juAdView, Animation.AnimationListener listener) {
		adView = juAdView;
		animationListener = listener;
	}

	/**
	 * 设置广告轮播动画效果
	 * 
	 * @param animtype
	 *            动画类型
	 * 
	 */
	public void animateAndSwapWebView(AnimationType animtype) {

		// Fade from 0 to 0.5 alpha over 1000 ms, then from 0.5 to 1 over 500 ms, so the full
		// transition takes 1.5 s.
		if (animtype == AnimationType.ANIMATION_ALPHA) {
			AlphaAnimation alphaTypeFirst = new AlphaAnimation(0, 0.5F);
			AlphaAnimation alphaTypeSecond = new AlphaAnimation(0.5F, 1.0F);
			alphaTypeFirst.setDuration(1000);
			alphaTypeFirst.setFillAfter(false);
			alphaTypeFirst.setAnimationListener(animationListener);
			alphaTypeFirst.setInterpolator(new DecelerateInterpolator());

			alphaTypeSecond.setDuration(500);
			alphaTypeSecond.setFillAfter(false);
			alphaTypeSecond.setAnimationListener(animationListener);
			alphaTypeSecond.setInterpolator(new DecelerateInterpolator());

			adView.setAnimFirstHalf(alphaTypeFirst);
			adView.setAnimSecHalf(alphaTypeSecond);

		} else if (animtype == AnimationType.ROTATE_HORIZONTAL_AXIS) {
			// The pivot is the view centre, read now. A view that has not been laid out reports
			// width 0, which puts the pivot at (0, 0). For a 320x50 view the pivot is (160, 25).
			// The first half turns from 0 to 90 degrees, edge-on. The second half starts from 270
			// degrees, also edge-on, and ends face-on at 360.
			Rotate3dAnimation rotate3dFirstType = new Rotate3dAnimation(0, 90,
					adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.0f,
					true);
			Rotate3dAnimation rotate3dSecondType = new Rotate3dAnimation(270,
					360, adView.getWidth() / 2.0f,
					adView.getHeight() / 2.0f, 0.0f, true);

			rotate3dFirstType.setDuration(500);
			rotate3dFirstType.setFillAfter(false);
			rotate3dFirstType.setAnimationListener(animationListener);
			rotate3dFirstType.setInterpolator(new AccelerateInterpolator());

			rotate3dSecondType.setDuration(500);
			rotate3dSecondType.setFillAfter(false);
			rotate3dSecondType.setAnimationListener(animationListener);
			rotate3dSecondType.setInterpolator(new DecelerateInterpolator());

			adView.setAnimFirstHalf(rotate3dFirstType);
			adView.setAnimSecHalf(rotate3dSecondType);

		} else if (animtype == AnimationType.ROTATE_VERTICAL_AXIS) {
			// Same 0–90 then 270–360 degree scheme and centre pivot, using the vertical-axis
			// rotation class.
			Rotate3dAnimationVert rotate3dVertFirstType = new Rotate3dAnimationVert(
					0, 90, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f,
					0.0f, true);
			Rotate3dAnimationVert rotate3dVertSecondType = new Rotate3dAnimationVert(
					270, 360, adView.getWidth() / 2.0f,
					adView.getHeight() / 2.0f, 0.0f, true);

			rotate3dVertFirstType.setDuration(500);
			rotate3dVertFirstType.setFillAfter(false);
			rotate3dVertFirstType.setAnimationListener(animationListener);
			rotate3dVertFirstType.setInterpolator(new AccelerateInterpolator());

			rotate3dVertSecondType.setDuration(500);
			rotate3dVertSecondType.setFillAfter(false);
			rotate3dVertSecondType.setAnimationListener(animationListener);
			rotate3dVertSecondType.setInterpolator(new DecelerateInterpolator());

			adView.setAnimFirstHalf(rotate3dVertFirstType);
			adView.setAnimSecHalf(rotate3dVertSecondType);

		} else if (animtype == AnimationType.TRANSLATE_LEFT) {
			// Offsets are fractions of the view's own width. The first half goes from one full
			// width left of place to half a width left. The second half goes from half a width
			// left back into place. Each half lasts 500 ms.
			TranslateAnimation translateLeftFirstType = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, -0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			TranslateAnimation translateLeftSecondType = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);

			translateLeftFirstType.setDuration(500);
			translateLeftFirstType.setFillAfter(false);
			translateLeftFirstType.setAnimationListener(animationListener);
			translateLeftFirstType.setInterpolator(new AccelerateInterpolator());

			translateLeftSecondType.setDuration(500);
			translateLeftSecondType.setFillAfter(false);
			translateLeftSecondType.setAnimationListener(animationListener);
			translateLeftSecondType.setInterpolator(new DecelerateInterpolator());

			adView.setAnimFirstHalf(translateLeftFirstType);
			adView.setAnimSecHalf(translateLeftSecondType);

		} else if (animtype == AnimationType.TRANSLATE_RIGHT) {
			// Mirror of the left slide: from one width right to half a width right, then back into
			// place.
			TranslateAnimation translateRightFirstType = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			TranslateAnimation translateRightSecondType = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);

			translateRightFirstType.setDuration(500);
			translateRightFirstType.setFillAfter(false);
			translateRightFirstType.setAnimationListener(animationListener);
			translateRightFirstType.setInterpolator(new AccelerateInterpolator());

			translateRightSecondType.setDuration(500);
			translateRightSecondType.setFillAfter(false);
			translateRightSecondType.setAnimationListener(animationListener);
			translateRightSecondType.setInterpolator(new DecelerateInterpolator());

			adView.setAnimFirstHalf(translateRightFirstType);
			adView.setAnimSecHalf(translateRightSecondType);

		} else {
			// Clears both halves so animations from an earlier type are not kept.
			adView.setAnimFirstHalf(null);
			adView.setAnimSecHalf(null);
		}

		// Only the first half is started here; nothing in this class starts the second half.
		if (adView.getAnimFirstHalf() != null)
			adView.startAnimation(adView.getAnimFirstHalf());

	}
}
