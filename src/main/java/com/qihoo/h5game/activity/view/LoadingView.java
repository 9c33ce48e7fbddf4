/*
 * Builds and drives the content of LoadingDialog: a horizontal row holding a 25dp spinner and a
 * black message label. The view tree is built on the first getView and reused afterwards.
 * setMessage updates the text and attaches a fresh rotation. stopAnimation halts the rotation
 * before the dialog is dismissed.
 */
package com.qihoo.h5game.activity.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.h5game.res.GSR;
import com.qihoo.h5game.res.ResourceLoader;
import com.qihoo.h5game.util.DeviceUtils;

class LoadingView {
	private ResourceLoader resources;
	private ImageView spinner;
	private TextView messageView;
	private FrameLayout spinnerContainer;
	private LinearLayout rootLayout;
	final LoadingDialog loadingDialog;
	
	LoadingView(LoadingDialog dialog) {
		this.loadingDialog = dialog;
	}
	
	/**
	 * Every call sets the rotating frame as the background and replaces any earlier animation on
	 * the view.
	 */
	private void spin(ImageView view) {
		resources.setBackground(view, GSR.qihoo_loadingmotion);
		// Full turn around the view's centre. An INFINITE repeat count repeats forever, and the linear
		// interpolator keeps each 1000ms turn at constant speed.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		view.setAnimation(rotateAnimation);
	}

	/**
	 * Builds the whole tree once. The spinner and messageView it assigns are the fields that
	 * setMessage and stopAnimation null-check.
	 */
	private void buildView(Context context) {
		rootLayout = new LinearLayout(context);
		// resources is assigned here. spin() only runs when spinner is non-null, and only this
		// method sets spinner, so resources is always set before spin reads it.
		resources = ResourceLoader.getInstance(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		rootLayout.setGravity(Gravity.CENTER);
		// Gives the row a floor of 300x90dp even for a short message, centring its two children.
		rootLayout.setMinimumWidth(DeviceUtils.dpToPx(context, 300));
		rootLayout.setMinimumHeight(DeviceUtils.dpToPx(context, 90));
		resources.setBackground(rootLayout, GSR.qihoo_pup_bg);
		
		// A fixed 25x25dp square for the spinner, with an 8dp right margin separating it from the
		// text.
		spinnerContainer = new FrameLayout(context);
		LinearLayout.LayoutParams spinnerContainerParam = new LinearLayout.LayoutParams(
				DeviceUtils.dpToPx(context, 25),
				DeviceUtils.dpToPx(context, 25));
		spinnerContainerParam.rightMargin = DeviceUtils.dpToPx(context,
				8);
		spinnerContainer.setLayoutParams(spinnerContainerParam);
		
		rootLayout.addView(spinnerContainer);
		
		// A FrameLayout draws its children in the order they were added. This static centre image
		// therefore sits beneath the spinner added next, and both fill the square.
		ImageView spinnerBackground = new ImageView(context);
		spinnerBackground.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		spinnerBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		resources.setImageResource(spinnerBackground, GSR.qihoo_loadingmotion_center);
		spinnerContainer.addView(spinnerBackground);
		
		FrameLayout.LayoutParams spinnerParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		spinner = new ImageView(context);
		spinner.setLayoutParams(spinnerParam);
		spinnerContainer.addView(spinner);
		
		messageView = new TextView(context);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		messageView.setTextColor(0xFF000000);
		// The value from DeviceUtils.scaleDp is applied in SP units.
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DeviceUtils.scaleDp(context, 13.3f));
		rootLayout.addView(messageView);
	}
	
	/**
	 * A view can have only one parent, and adding one that still has a parent throws. Later calls
	 * therefore remove the root from its old container first. Those later calls ignore the new
	 * context, so the tree keeps the context it was first built with.
	 */
	public View getView (Context context) {
		if (rootLayout == null) {
			buildView(context);
		} else {
			ViewParent vp = rootLayout.getParent();
			if (vp instanceof ViewGroup) {
				((ViewGroup)vp).removeView(rootLayout);
			}
		}
		return rootLayout;
	}
	
	/**
	 * Resets the animation, then clears it from the view so the spinner stops drawing rotated.
	 * Before buildView has run there is nothing to stop.
	 */
	public void stopAnimation() {
		if (spinner != null) {
			if (spinner.getAnimation() != null) {
				spinner.getAnimation().reset();
			}
			spinner.clearAnimation();
		}
	}
	
	/**
	 * Has no effect before getView has built the views; each call restarts the rotation from zero.
	 */
	public void setMessage(CharSequence msg) {
		if (messageView != null) {
			messageView.setText(msg);
		}
		if (spinner != null) {
			spin(spinner);
		}
	}
}
