/*
 * Provides a Dialog with a transparent, untitled window. Its content is assembled into a vertical
 * container: an optional header, an optional divider, the caller's view and a button bar, all
 * wrapped in a ScrollView. initialize(int) must be called before setContentView or updateHeader,
 * because both throw while the divider is null. A static currentDialog tracks the last dialog
 * shown successfully: show() dismisses it first, and dismiss() or detaching clears it. Exceptions
 * from the platform show and dismiss are logged rather than thrown.
 */
package com.qihoo.h5game.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.qihoo.h5game.component.H5ImgTextView;
import com.qihoo.h5game.res.GSR;
import com.qihoo.h5game.res.ResourceLoader;
import com.qihoo.h5game.util.DeviceUtils;
import com.qihoo.h5game.util.Logger;

public class PayDialog extends Dialog {
	protected PayDialogHeader header;
	protected PayDialogButton buttonBar;
	protected View divider;
	protected Context context;
	protected ResourceLoader resources;
	/**
	 * When true, a header gets half padding above and below, and setContentView inserts the
	 * divider under it.
	 */
	protected boolean spacedLayout = true;
	/**
	 * Last dialog shown successfully, static so a new dialog can dismiss the previous one. It is
	 * cleared by dismiss and onDetachedFromWindow when it still points at that dialog.
	 */
	private static PayDialog currentDialog = null;
	private boolean dismissible = true;
	private boolean showFailed = false;
	protected View contentView;
	protected LinearLayout container;
	/**
	 * 15dp converted to pixels. Halves use integer division, so with 45px the half padding is
	 * 22px.
	 */
	protected int dialogPadding;

	/**
	 * Horizontal, centred row with no padding. buildButtons creates and styles its OK and cancel
	 * buttons.
	 */
	public static class PayDialogButton extends  LinearLayout {
		private LinearLayout.LayoutParams okParams;
		private LinearLayout.LayoutParams cancelParams;
		private Button okButton;
		private Button cancelButton;
		final PayDialog dialog;
		
		PayDialogButton (PayDialog dialog, Context context) {
			super(context);
			this.dialog = dialog;
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER);
			this.setPadding(0, 0, 0, 0);
		}
		
		/**
		 * Both buttons get the same full-width, 45dp-high params and the same single-line,
		 * centred, dark grey, 14-unit text.
		 */
		final void buildButtons () {
			okParams = dialog.createParams(LayoutParams.FILL_PARENT, DeviceUtils.dpToPx(dialog.context, 45));
			
			okButton = new Button(dialog.context);
			okButton.setSingleLine();
			okButton.setGravity(Gravity.CENTER);
			okButton.setPadding(0, 0, 0, 0);
			okButton.setLayoutParams(okParams);
			okButton.setTextColor(0xFF333333);
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DeviceUtils.scaleDp(dialog.context, 14));
			
			cancelParams = dialog.createParams(LayoutParams.FILL_PARENT, DeviceUtils.dpToPx(dialog.context, 45));
			
			cancelButton = new Button(dialog.context);
			cancelButton.setSingleLine();
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setPadding(0, 0, 0, 0);
			cancelButton.setLayoutParams(cancelParams);
			cancelButton.setTextColor(0xFF333333);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DeviceUtils.scaleDp(dialog.context, 14));
		}
		
		/**
		 * Reports the bar's own visibility, which initialize sets to GONE. setContentView uses it
		 * to decide whether content gets side padding.
		 */
		protected boolean isButtonVisible() {
			return this.getVisibility() == LinearLayout.VISIBLE;
		}
	}
	
	public PayDialog(Context context) {
		super(context);
		this.context = context;
		// The window itself is transparent, so the container's drawable is the only visible
		// background.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Keeps the soft keyboard hidden when the dialog opens and lets the window resize when the
		// keyboard appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// requestFeature must be called before any content is set on the window, so it runs here
		// in the constructor.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.resources = ResourceLoader.getInstance(context);
		this.setCancelable(true);
		// Touch-outside cancelling stays on until a header shows its back or close button.
		setCanceledOnTouchOutside(true);
		this.dialogPadding = DeviceUtils.dpToPx(context, 15);

		this.container = new LinearLayout(context);
		this.container.setOrientation(LinearLayout.VERTICAL);
		
		// By default the container has a minimum of 310x190dp; LoadingDialog turns this off.
		setFixedSize(true);
		setContainerBackgroundRes(GSR.qihoo_popup_bg);
	}
	
	protected LinearLayout.LayoutParams createLayoutParams(int width, int height, float weight) {
		return new LinearLayout.LayoutParams(width, height, weight);
	}
	
	protected LinearLayout.LayoutParams createParams(int width, int height) {
		return createLayoutParams(width, height, 0);
	}

	/**
	 * Creates the hidden divider and the hidden button bar. The non-null divider is the marker
	 * that setContentView and updateHeader check.
	 */
	public void initialize(int buttonStyle) {
		this.divider = new View(this.context);
		this.resources.setBackground(divider, GSR.right_s_line);
		this.divider.setVisibility(View.GONE);

		this.buttonBar = new PayDialogButton(this, context);
		this.buttonBar.setVisibility(View.GONE);
		this.buttonBar.buildButtons();

	}

	@Override
	public void dismiss() {
		// Exceptions from the platform dismiss are logged instead of thrown. currentDialog is
		// cleared either way, when it holds this dialog.
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.error("PayDialog", e.toString());
		}
		
		if (currentDialog == this) {
			currentDialog = null;
		}
	}
	
	/**
	 * Also clears currentDialog when the window goes away without this class's dismiss, so no
	 * detached dialog stays tracked.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (currentDialog == this) {
			currentDialog = null;
		}
	}
	
	/**
	 * Passes null params, which setContentView replaces with full-width, wrap-height params.
	 */
	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}

	/**
	 * Rebuilds the container on every call, in this order: header, divider, content, button bar.
	 * The result is wrapped in a new ScrollView.
	 */
	@Override
	public void setContentView(View view, LayoutParams params) {
		// Clearing also removes the header and the button bar; both are re-added below, so they
		// are never added twice.
		this.container.removeAllViews();
		boolean hasHeader = header != null;
		if (hasHeader) {
			// With spacedLayout the header gets dialogPadding on the sides and half of it above
			// and below; otherwise it gets side padding only.
			header.setPadding(dialogPadding,
					spacedLayout ? (dialogPadding / 2) : 0, dialogPadding,
					spacedLayout ? (dialogPadding / 2) : 0);
			container.addView(header, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		
		// Checked after the header is placed, so a call before initialize can leave the header in
		// the container before it throws.
		if (divider == null) {
			throw new IllegalArgumentException("@PayDialog: 在设置内容之前，必须先调用 initialize(int) 方法!");
		}
		// The divider is 1px high, inset by dialogPadding on each side, with half padding above.
		// It appears only when a header exists and spacedLayout is on.
		if (hasHeader && spacedLayout) {
			LinearLayout.LayoutParams dividerParam = createParams(LayoutParams.FILL_PARENT, 
					1);
			dividerParam.topMargin = dialogPadding / 2;
			dividerParam.leftMargin = dialogPadding;
			dividerParam.rightMargin = dialogPadding;
			divider.setVisibility(View.VISIBLE);
			container.addView(divider, dividerParam);
		}

		// These params apply to the container inside the ScrollView, not to the caller's view.
		if (params == null) {
			params = createParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		// With a header, the content gets padding on all four sides (half at top and bottom). With
		// only a visible button bar, it gets side padding alone. Otherwise the view's own padding
		// is left untouched.
		if (hasHeader || buttonBar.isButtonVisible()) {
			view.setPadding(dialogPadding, hasHeader ? dialogPadding / 2 : 0,
					dialogPadding, hasHeader ? (dialogPadding / 2)
							: 0);
		}
		this.contentView = view;
		// Weight 1 lets the content take any leftover height the container's minimum size adds,
		// leaving the button bar at its natural height.
		container.addView(this.contentView, createLayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		// The bar is always added, even while GONE, so making it visible later needs no relayout
		// of the container's children.
		container.addView(buttonBar, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		ScrollView sv = new ScrollView(this.context);
		if (container.getParent() != null) {
			// A repeated call takes the container out of the previous ScrollView first.
			((ViewGroup) container.getParent()).removeView(container);
		}
		sv.addView(container, params);
		// The ScrollView fills the window, and the container scrolls inside it when it is taller.
		super.setContentView(sv,
				createParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	@Override
	@Deprecated
	public void addContentView(View view, LayoutParams params) {
		throw new IllegalArgumentException("@PayDialog: 该方法禁止使用，请用setContentView方法设置内容");
	}
	
	/**
	 * width and height become the container's size inside the ScrollView; LoadingDialog passes
	 * WRAP_CONTENT for both.
	 */
	public void setContentViewSized(View view, int width, int height) {
		this.setContentView(view, new ViewGroup.LayoutParams(
				width, height));
	}
	
	public void setContainerBackground(Drawable drawable) {
		this.container.setBackgroundDrawable(drawable);
	}
	
	public void setContainerBackgroundRes(int resourceId) {
		this.setContainerBackground(this.resources.getDrawable(resourceId));
	}

	/**
	 * The first call creates the header, inserts it at the top of the container and makes the
	 * divider visible. Later calls strip its children and rebuild them. Calling it before
	 * setContentView is enough: setContentView then re-adds the header with its padding.
	 */
	public void updateHeader(CharSequence title, int iconId,
			boolean showExit, boolean showBack) {
		if (this.divider == null) {
			throw new IllegalArgumentException("@PayDialog: 在设置标题之前，必须先调用 initialize(int) 方法!");
		}
		if (this.header == null) {
			this.header = new PayDialogHeader(this, context);
			container.addView(header, 0, createParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			divider.setVisibility(View.VISIBLE);
		} else {
			header.removeAllViews();
		}
		header.buildLayout();
		header.updateTitle(title, iconId);
		header.updateButtonVisibility(showExit, showBack);
	}

	/**
	 * A RelativeLayout with a back area on the left, a centred title and a close icon on the
	 * right. Both buttons call cancel() on the dialog, which fires its cancel listener and then
	 * dismisses it.
	 */
	public static class PayDialogHeader extends RelativeLayout {
		private H5ImgTextView titleView;
		private ImageView closeButton;
		private LinearLayout backContainer;
		private ImageView backIcon;
		final PayDialog dialog;
		
		PayDialogHeader (PayDialog dialog, Context context) {
			super(context);
			this.dialog = dialog;
		}
		
		final void buildLayout() {
			RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
					DeviceUtils.dpToPx(dialog.context, 30), DeviceUtils.dpToPx(dialog.context, 20));
			backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			backParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			backContainer = new LinearLayout(dialog.context);
			backContainer.setLayoutParams(backParams);
			backContainer.setGravity(Gravity.CENTER_VERTICAL);
			backContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			backIcon = new ImageView(dialog.context);
			backIcon.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			dialog.resources.setStateBackground(backIcon, 
					GSR.charge_main_back_normal, 
					GSR.charge_main_back_press, 
					0);
			backContainer.addView(backIcon);
			addView(backContainer);
			
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			titleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			titleView = new H5ImgTextView(dialog.context);
			titleView.setStyle(0xFF02);
			titleView.setLayoutParams(titleParams);
			titleView.setEnabled(false);
			titleView.setTextColor(0xFF000000);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DeviceUtils.scaleDp(dialog.context, 17));
			titleView.setSingleLine();
			addView(titleView);
			
			// A 10x10dp close icon aligned to the right edge and centred vertically.
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
					DeviceUtils.dpToPx(dialog.context, 10), DeviceUtils.dpToPx(dialog.context, 10));
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			closeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			closeButton = new ImageView(dialog.context);
			closeButton.setLayoutParams(closeParams);
			dialog.resources.setStateBackground(closeButton,
					GSR.btn_close_normal, 
					GSR.btn_close_press, 
					0);
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			addView(closeButton);
		}
		
		/**
		 * Does nothing before buildLayout has created the title; updateHeader always builds first.
		 */
		private void updateTitle(CharSequence title, int iconId) {
			if (titleView != null) {
				titleView.setText(title);
				titleView.setImageRes(iconId);
				titleView.requestLayout();
			}
		}
		
		/**
		 * Showing either button turns off touch-outside cancelling. Hiding them does not turn it
		 * back on, so once off it stays off for this dialog.
		 */
		private void updateButtonVisibility (boolean showExit, boolean showBack) {
			if (showBack) {
				backContainer.setVisibility(View.VISIBLE);
				dialog.setCanceledOnTouchOutside(false);
			} else {
				backContainer.setVisibility(View.GONE);
			}
			
			if (showExit) {
				closeButton.setVisibility(View.VISIBLE);
				dialog.setCanceledOnTouchOutside(false);
			} else {
				closeButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Passes icon id 0 to updateHeader, so the title never carries an icon from this path.
	 */
	public void setTitleWithFlags(CharSequence title, boolean showExit,
			boolean showBack) {
		this.updateHeader(title, 0, showExit, showBack);
	}

	@Override
	public void setTitle(CharSequence title) {
		setTitleWithFlags(title, false, false);
	}

	/**
	 * Always throws, steering callers to setTitle(CharSequence).
	 */
	@Override
	@Deprecated
	public void setTitle(int resourceId) {
		throw new IllegalArgumentException("@PayDialog: 该方法禁止使用，请用 setTitle(CharSequence)");
	}

	/**
	 * true sets a minimum of 310x190dp, false removes any minimum. Only the container is affected,
	 * not the window.
	 */
	public void setFixedSize(boolean fixed) {
		if (fixed) {
			setMinimumSize(DeviceUtils.dpToPx(context, 310), DeviceUtils.dpToPx(context, 190));
		} else {
			setMinimumSize(0, 0);
		}
	}

	public void setContainerColor(int color) {
		this.container.setBackgroundColor(color);
	}

	public void setMinimumSize(int minWidth, int minHeight) {
		container.setMinimumWidth(minWidth);
		container.setMinimumHeight(minHeight);
	}

	// Only one PayDialog is kept on screen: a previously shown one is dismissed first.
	@Override
	public void show() {
		try {
			if (currentDialog != null && currentDialog.isShowing()) {
				currentDialog.dismiss();
			}
		} catch (Exception e) {
			Logger.error("PayDialog", e.toString());
		}
		
		// currentDialog is updated only after the platform show succeeds. On failure the error is
		// logged, showFailed is set and the method returns.
		try {
			super.show();
			showFailed = false;
		} catch (Exception e) {
			showFailed = true;
			Logger.error("PayDialog", e.toString());
			return;
		}
		currentDialog = this;
	}

	/**
	 * Its onClick does nothing. Attaching it makes a view clickable, so the view takes taps
	 * without acting on them.
	 */
	static class EmptyClickListener implements View.OnClickListener {
		EmptyClickListener() {
		}

		@Override
		public void onClick(View v) {
		}
	}
}
