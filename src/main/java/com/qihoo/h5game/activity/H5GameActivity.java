/*
 * Hosts an HTML5 game page in a WebView and lets that page control the activity through a
 * JavaScript bridge. onCreate runs initData, then initViews, then bindListeners, then shows the
 * loading dialog and loads the game URL. Page load events arrive through webViewCallback, which is
 * registered with H5GameViewManager, and page requests arrive through callback, which is exposed
 * to scripts as "mWebView". Opening another game starts a new instance of this activity and hands
 * the dispatcher callback to it through CallbackRegistry by id. onDestroy releases the WebView,
 * the view manager and every field.
 */
package com.qihoo.h5game.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.h5game.activity.view.H5GameView;
import com.qihoo.h5game.activity.view.LoadingDialog;
import com.qihoo.h5game.activity.webmanager.H5GameViewManager;
import com.qihoo.h5game.callback.IDispatcherCallback;
import com.qihoo.h5game.callback.WebViewCallback;
import com.qihoo.h5game.util.CallbackRegistry;
import com.qihoo.h5game.util.DeviceUtils;
import com.qihoo.h5game.util.Logger;
import com.qihoo.h5game.webview.JsBridgeCallback;
import com.qihoo.h5game.webview.SDKJsHandler;
import com.qihoo.h5game.webview.WebViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class H5GameActivity extends Activity {

    WebView webView; // 当前页
    H5GameView gameContainerView; // 加载web和错误页面的布局页
    private String gameUrl; // 游戏中心地址

    ArrayList history; // webView历史记录

    RelativeLayout titleBar; // 标题栏布局
    Button refreshButton; // 刷新按钮
    Button backButton; // 返回按钮

    TextView titleTv; // 标题

    /**
     * Only read, as a count, when a back step removes the last history entry; releaseFields resets
     * it to 0.
     */
    int historyIndex; // 访问的历史记录条目数量

    Handler handler; // 异步主线程task Handler
    private Intent intent; // 上一个界面传递过来的值
    /**
     * Key into CallbackRegistry supplied by the starting activity; it is 0 when the extra is
     * absent.
     */
    private long callbackId;// 回调id
    private int screenOrientation;// 游戏屏幕方向
    private boolean titleVisible;// 游戏是否显示标题栏
    /**
     * Receives share requests as JSON, and is passed on to the next instance when a game is
     * opened.
     */
    IDispatcherCallback dispatcherCallback;// 回调接口
    /**
     * Set when openGame keeps this activity alive, so that onResume reloads the page once on
     * return.
     */
    private boolean pendingReload = false; // onResume刷新标志

    /**
     * Fallbacks for keys missing from openGame options; org.json's lenient parser accepts the
     * single quotes.
     */
    private String defaultOptions = "{'orientation':0,'closeRefer':false,'titleVisible':true}";

    /**
     * Bridge passed to SDKJsHandler. Methods that touch views post to handler and do nothing once
     * releaseFields has nulled it.
     */
    private JsBridgeCallback callback = new JsBridgeCallback() {

        private final H5GameActivity activity = H5GameActivity.this;
        
        @Override
        public void refreshStatus() {
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (activity.webView != null) {
                            // The dialog is closed again by webViewCallback, either at 50%
                            // progress or when the 5-second timer ends.
                            LoadingDialog.INSTANCE.show(activity, "加载中...");
                            WebViewUtil.reloadWebView(activity.webView);
                        }
                    }
                });
            }
        }

        @Override
        public void showToast(String msg) {
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void openGame(String url, String optionsString) {
            try {
                Logger.debug("", "H5GameActivity", "openGame = " + optionsString); 
                // Example: optionsString {"orientation":1} gives orientation 1, and closeRefer
                // false and titleVisible true from the defaults. Malformed JSON throws, is caught
                // below, and no game is opened.
                JSONObject optionsObject = new JSONObject(optionsString);
                JSONObject defaults = new JSONObject(activity.defaultOptions);
                int orientation = optionsObject.optInt("orientation", defaults.getInt("orientation"));
                boolean closeRefer = optionsObject.optBoolean("closeRefer", defaults.getBoolean("closeRefer"));
                boolean titleVisible = optionsObject.optBoolean("titleVisible", defaults.getBoolean("titleVisible"));
                activity.openGame(orientation, url, closeRefer, titleVisible);
                 
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void shareInSdk(String title, String description, String targetUrl,
                String imageUrl) {
            // Pairs the keys with the arguments in order, so the description is stored under
            // "message", the target under "url" and the image under "picUrl".
            Map<String, String> substanceMap = DeviceUtils.toMap(
                    new String[] { "title", "message", "url", "picUrl" }, title,
                    description, targetUrl, imageUrl);
            JSONObject substance = new JSONObject(substanceMap);
            String json = DeviceUtils.buildTypedJson(1, 200, substance.toString());
            Logger.debug("", "H5GameActivity", json);
            // When no dispatcher callback was taken from the registry, the share request is
            // dropped after logging.
            if (activity.dispatcherCallback != null) {
                activity.dispatcherCallback.onNotify(json);
            }
        }

        @Override
        public void goBack() {
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        activity.goBack();
                    }
                });
            }
            
        }

        @Override
        public void showTitle(final String title) {
            // A null or empty title is ignored and the bar keeps its current state.
            if (!TextUtils.isEmpty(title) && activity.handler != null) {
                activity.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        activity.titleTv.setText(title);
                        activity.titleBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void close() {
            Logger.debug("", "H5GameActivity", "close():run");
            // Finishes directly without posting; onDestroy then performs the cleanup.
            activity.finish();
        }

        @Override
        public String getM2() {
            String key = DeviceUtils.getDeviceKey(activity.getApplicationContext());
            Toast.makeText(activity.getApplicationContext(), key,
                    Toast.LENGTH_SHORT).show();
            return key;
        }

        @Override
        public String getPhoneType() {
            String infos = DeviceUtils.buildDeviceInfoJson(activity.getApplicationContext());
            Toast.makeText(activity.getApplicationContext(), infos,
                    Toast.LENGTH_SHORT).show();
            return infos;
        }

        @Override
        public int getNetStatus() {
            int code = DeviceUtils.getNetworkTypeCode(activity.getApplicationContext());
            Toast.makeText(activity.getApplicationContext(), code + "",
                    Toast.LENGTH_SHORT).show();
            return code;
        }

        @Override
        public void hideTitle() {
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        activity.hideViews(activity.titleBar);
                    }
                });
            }
        }
        
        @Override
        public int getOrientation() {
        	// This is the value initData set from the "screen_oritation" extra, unless something
        	// changed it later.
        	return activity.getRequestedOrientation();
        }
    };
    
    /**
     * Registered in initData; it drives the loading dialog and the error view from page events.
     */
    private WebViewCallback webViewCallback = new WebViewCallback() {

        private final H5GameActivity activity = H5GameActivity.this;
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100. For example, 49 keeps the dialog and 50 dismisses it,
            // and every later update repeats the dismiss.
            if (newProgress >= 50) {
                LoadingDialog.INSTANCE.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Leaves the UI untouched when initViews stopped early or the fields were already
            // released.
            if (activity.gameContainerView == null
                    || activity.backButton == null
                    || activity.titleTv == null
                    || activity.refreshButton == null) {
                return;
            }
            // Shows the title bar with back and refresh so the user can retry or leave after a
            // failed load.
            activity.gameContainerView.setVisibility(View.VISIBLE);
            activity.titleBar.setVisibility(View.VISIBLE);
            activity.backButton.setVisibility(View.VISIBLE);
            activity.titleTv.setVisibility(View.VISIBLE);
            activity.refreshButton.setVisibility(View.VISIBLE);
            activity.titleTv.setText("加载失败");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            
            // Every page start runs its own 5-second timer that ticks each second. It closes the
            // dialog if it is still showing, so the dialog does not stay up when progress never
            // reaches 50.
            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 剩余时间：millisUntilFinished/1000
                    Logger.debug("", "H5GameActivity", "倒计时：" + millisUntilFinished/1000);
                }

                @Override
                public void onFinish() {
                    Logger.debug("", "H5GameActivity", "倒计时结束。");
                    if (activity.handler != null) {
                        activity.handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (LoadingDialog.INSTANCE.isShowing()) {
                                    LoadingDialog.INSTANCE.dismiss();
                                }
                            }
                        });
                    }
                }
            }.start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
        
        @Override
        public void onTitleReceived(String title) {
            
        }
        
        @Override
        public void onDownloadStatus(final int status, final String message) {
            if (activity.webView != null) {
                // Calls the page's global downloadStatus function and passes both values as quoted
                // strings.
                WebViewUtil.loadUrl(activity.webView, "javascript:downloadStatus('" + status + "','" + message + "');");
            }
        }
    };

    /**
     * Starts a fresh instance of this activity. The extra keys must match the ones read in
     * initData and initViews, and the dispatcher callback is stored in CallbackRegistry under the
     * id that the new instance takes back.
     */
    private void openGame(int orientation, String newUrl,
            boolean closeRefer, boolean isTitleVisible) {
        Logger.debug("", "H5GameActivity", "doOpenGame, url=" + newUrl);
        Logger.debug("", "H5GameActivity", "doOpenGame, closeRefer="
                                + closeRefer);
        Intent intent = new Intent(H5GameActivity.this, H5GameActivity.class);
        intent.putExtra("call_back_id", CallbackRegistry.addCallback(dispatcherCallback));
        intent.putExtra("screen_oritation", orientation);
        intent.putExtra("title_visible", isTitleVisible);
        intent.putExtra("game_center_url", newUrl);
        intent.putExtra("source", "手机游戏大厅");
        startActivity(intent);
        // closeRefer true ends this activity; otherwise this activity stays below the new one and
        // reloads when it is resumed.
        if (closeRefer) {
            finish();
        } else {
            pendingReload = true;
        }
    }

    /**
     * Posts one GONE change per view. Since hideTitle already posts, the title bar hides two
     * main-thread turns after the bridge call.
     */
    private void hideViews(final View... views) {
        if (views == null || views.length == 0) {
            return;
        }
        for (final View view : views) {
            // Stops posting if the activity was released while looping.
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Must run before initViews, which reads intent and titleVisible. The Handler is created here,
     * inside onCreate, so posted tasks run on the main thread.
     */
    private void initData() {
        history = new ArrayList();
        handler = new Handler();
        intent = getIntent();

        // Defaults are id 0, orientation 0 and a visible title bar.
        callbackId = intent.getLongExtra("call_back_id", 0);
        screenOrientation = intent.getIntExtra("screen_oritation", 0);
        titleVisible = intent.getBooleanExtra("title_visible", true);

        setRequestedOrientation(screenOrientation);
        H5GameViewManager.getInstance().setCallback(webViewCallback);
        // Takes the callback out of the registry only when none is set yet.
        if (dispatcherCallback == null) {
            dispatcherCallback = CallbackRegistry.takeCallback(callbackId);
        }
    }

    /**
     * Requires initViews to have found both buttons.
     */
    private void bindListeners() {
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }
    
    /**
     * Each lookup needs the container, so they run after createGameView. A null result returns at
     * once and leaves the later fields null.
     */
    private void initViews() {
        if (intent == null) return;
        gameUrl = intent.getStringExtra("game_center_url");
        gameContainerView = H5GameViewManager.getInstance().createGameView(this);
        if (gameContainerView == null) return;
        setContentView(gameContainerView);
        
        titleBar = H5GameViewManager.getInstance().getTitleBar(this, gameContainerView);
        if (titleBar == null) return;
        if (!titleVisible) {
            // Hides the bar from the start when the opener asked for no title; the bridge can
            // still show it later.
            titleBar.setVisibility(View.GONE);
        }
        titleTv = H5GameViewManager.getInstance().getTitleView(this, gameContainerView);
        if (titleTv == null) return;
        webView = H5GameViewManager.getInstance().setupWebView(this, gameContainerView);
        if (webView == null) return;
        backButton = H5GameViewManager.getInstance().getBackButton(this, gameContainerView);
        if (backButton == null) return;
        refreshButton = H5GameViewManager.getInstance().getRefreshButton(this, gameContainerView);
        if (refreshButton == null) return;
        
        // The bridge becomes the page's global mWebView object.
        webView.addJavascriptInterface(new SDKJsHandler(webView, callback), "mWebView");
        // Without a game URL the user is told to configure one and the activity finishes.
        if (TextUtils.isEmpty(gameUrl)) {
            Toast.makeText(getApplicationContext(), "请配置游戏中心", Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        
        if (gameContainerView == null || webView == null
                || titleBar == null || titleTv == null
                || backButton == null || refreshButton == null) {
            Toast.makeText(getApplicationContext(),
                      "出现异常",
                      Toast.LENGTH_LONG)
                      .show();
            finish();
        }
    }

    /**
     * Drops every reference so that the destroyed activity keeps no views, callbacks or handler.
     * The null handler also turns later bridge calls into no-ops.
     */
    private void releaseFields() {
        backButton = null;
        gameContainerView = null;
        gameUrl = null;
        handler = null;
        intent = null;
        callback = null;
        refreshButton = null;
        historyIndex = 0;
        titleTv = null;
        titleBar = null;
        history = null;
        dispatcherCallback = null;
        pendingReload = false;
        WebViewUtil.destroyWebView(webView);
        webView = null;
    }

    // 重新加载url
    public void reload() {
        // Does nothing until both a WebView and a game URL exist.
        if (webView != null && !TextUtils.isEmpty(gameUrl)) {
            LoadingDialog.INSTANCE.show(this, "加载中...");
            WebViewUtil.reloadWebView(webView);
        }
    }

    // 返回
    public void goBack() {
        if (handler != null && webView != null) {
            // Posted so that calls from the bridge touch the WebView on the main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Steps back through WebView history when possible; with nothing to go back
                    // to, it closes the activity.
                    if (webView.canGoBack()) {
                        LoadingDialog.INSTANCE.show(H5GameActivity.this, "加载中...");
                        WebViewUtil.goBackWebView(webView);
                        // Removes an entry only when historyIndex is positive, so an index of 0
                        // leaves history unchanged.
                        if (historyIndex > 0) {
                            history.remove(historyIndex - 1);
                        }
                    } else {
                        finish();
                    }
                }
            });
        }
        
    }

    // 物理键监听
    @Override
    public void onBackPressed() {
        // 物理键返回上一页面
        if (webView != null) {
            // The back key walks the WebView history first and closes the activity only when there
            // is no earlier page. With a null WebView the key does nothing.
            if (webView.canGoBack()) {
                WebViewUtil.goBackWebView(webView);
                if (historyIndex > 0) {
                    history.remove(historyIndex - 1);
                }
            } else {
               super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation; the super call keeps the default handling.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug("", "H5GameActivity", "onConfigurationChanged-> run! orientation=竖屏");
            Logger.debug("", "H5GameActivity", "onConfigurationChanged-> run! orientation=" + orientation);
            
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("", "H5GameActivity", "onConfigurationChanged-> run! orientation=横屏");
            Logger.debug("", "H5GameActivity", "onConfigurationChanged-> run! orientation=" + orientation);
            
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Logger.debug("", "H5GameActivity", "onCreate-> run!");
        
        // Order matters: data, then views, then listeners, then load.
        initData();
        initViews();
        bindListeners();
        LoadingDialog.INSTANCE.show(this, "加载中...");
        WebViewUtil.loadUrl(webView, gameUrl);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("", "H5GameActivity", "onDestroy-> run!");
        super.onDestroy();
        // Cleanup runs only when a WebView was created.
        if (webView != null) {
            WebViewUtil.destroyWebView(webView);
            H5GameViewManager.getInstance().release();
            releaseFields();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the page it is paused by calling its global onWebViewPause.
        WebViewUtil.loadUrl(webView, "javascript:onWebViewPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Reloads once after returning from a game opened without closing this one, then
            // clears the flag; every resume also calls onWebViewResume.
            if (pendingReload) {
                LoadingDialog.INSTANCE.show(this, "加载中...");
                WebViewUtil.reloadWebView(webView);
                pendingReload = false;
            }
            WebViewUtil.loadUrl(webView, "javascript:onWebViewResume()");
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug("", "H5GameActivity", "onSaveInstanceState-> run!");
    }

}
