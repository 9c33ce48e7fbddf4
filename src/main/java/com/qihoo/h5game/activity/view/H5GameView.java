/*
 * Builds the game screen as a vertical layout: a 42dp title bar on top and a WebView below it. The
 * title bar holds a back button on the left, a centred title and a refresh button on the right.
 * Every constructor builds the whole child tree at once through initView, so no later setup call
 * is needed. The getters hand these children to H5GameViewManager, which sets up the WebView and
 * its behaviour; this class only creates and places the views.
 */
package com.qihoo.h5game.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.h5game.res.GSR;
import com.qihoo.h5game.res.ResourceLoader;
import com.qihoo.h5game.util.DeviceUtils;

public class H5GameView extends LinearLayout {

    /**
     * Set first in initView because every create* helper reads this field, not its parameter, to
     * convert dp values.
     */
    private Context context;
    private WebView webView;
    private TextView titleText;
    private Button backButton;
    private RelativeLayout titleBar;
    private Button refreshButton;

    /**
     * Reassigned by createTitleBar and createWebView, so after initView it holds the WebView's
     * params. Only the first value, set in initView, is applied to this layout itself.
     */
    private LayoutParams layoutParams;

    /**
     * All three constructors end in initView, so the children exist whether the view is built in
     * code or from XML.
     */
    public H5GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public H5GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public H5GameView(Context context) {
        super(context);

        initView(context);
    }

    /**
     * The bar is added before the WebView so it sits on top in the vertical order. Inside the bar
     * the order back, title, refresh is not visual, because each child places itself with
     * RelativeLayout rules.
     */
    private void initView(Context context) {
        this.context = context;

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);

        titleBar = createTitleBar(context);
        webView = createWebView(context);

        backButton = createBackButton(context);
        titleText = createTitleText(context);
        refreshButton = createRefreshButton(context);

        titleBar.addView(backButton);
        titleBar.addView(titleText);
        titleBar.addView(refreshButton);

        addView(titleBar);
        addView(webView);
    }

    private Button createBackButton(Context context) {
        Button button = new Button(context);
        // A 20dp square with 11dp top and bottom margins: 11 + 20 + 11 = 42dp, the title bar
        // height from createTitleBar.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(this.context, 20), DeviceUtils.dpToPx(this.context, 20));

        layoutParams.leftMargin = DeviceUtils.dpToPx(this.context, 15);
        layoutParams.topMargin = DeviceUtils.dpToPx(this.context, 11);
        layoutParams.bottomMargin = DeviceUtils.dpToPx(this.context, 11);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        button.setLayoutParams(layoutParams);
        // The background comes through ResourceLoader by a GSR id rather than from an Android
        // resource id.
        ResourceLoader.getInstance(this.context).setBackground(button, GSR.h5_game_goback);

        return button;
    }

    private TextView createTitleText(Context context) {
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Centred in the whole bar, not between the buttons. A single line, a ten-em width cap and
        // marquee truncation keep long titles from wrapping or running under the buttons.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(0xFF030303);

        textView.setSingleLine();
        textView.setMaxEms(10);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        return textView;
    }

    private Button createRefreshButton(Context context) {
        Button button = new Button(context);
        // Mirrors the back button on the right edge, with the same 20dp size and margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(this.context, 20), DeviceUtils.dpToPx(this.context, 20));

        layoutParams.rightMargin = DeviceUtils.dpToPx(this.context, 15);
        layoutParams.topMargin = DeviceUtils.dpToPx(this.context, 11);
        layoutParams.bottomMargin = DeviceUtils.dpToPx(this.context, 11);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        button.setLayoutParams(layoutParams);
        ResourceLoader.getInstance(this.context).setBackground(button, GSR.h5_game_refresh);

        return button;
    }

    private RelativeLayout createTitleBar(Context context) {
        RelativeLayout relativeLayout = new RelativeLayout(context);

        // A fixed 42dp height; the WebView gets the space below it.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(this.context, 42));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setBackgroundColor(0xFFf6f6f6);

        return relativeLayout;
    }

    private WebView createWebView(Context context) {
        WebView webView = new WebView(context);

        // Fills the width and, placed after the bar, the rest of the height.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        return webView;
    }

    /**
     * Each getter returns the same instance made in the constructor, so none of them is null once
     * the view exists.
     */
    public WebView getWebView() {
        return webView;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public RelativeLayout getTitleBar() {
        return titleBar;
    }

    public Button getRefreshButton() {
        return refreshButton;
    }

    public Button getBackButton() {
        return backButton;
    }
}
