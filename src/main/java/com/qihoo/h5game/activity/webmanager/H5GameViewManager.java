/*
 * Single shared helper that turns an H5GameView's WebView into a game browser. setupWebView
 * applies the settings and installs clients that forward page, progress, title and error events to
 * a WebViewCallback. The callback field is read each time an event fires, not captured at setup,
 * so setCallback must come before the page starts loading. Links with the weixin: scheme go to
 * outside apps. URLs ending in .apk are downloaded on a worker thread into external storage, then
 * installed through the system installer on the handler's thread. Download failures reach the
 * callback as Handler messages whose what field carries the error code.
 */
package com.qihoo.h5game.activity.webmanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.h5game.activity.view.H5GameView;
import com.qihoo.h5game.callback.WebViewCallback;
import com.qihoo.h5game.hosts.HttpErrorMessages;
import com.qihoo.h5game.hosts.HttpErrorType;
import com.qihoo.h5game.hosts.HttpExecutor;
import com.qihoo.h5game.util.Logger;
import com.qihoo.h5game.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class H5GameViewManager {
    /**
     * Created eagerly and shared, so one callback serves every WebView set up here; a later
     * setCallback replaces it for all of them.
     */
    private static final H5GameViewManager instance = new H5GameViewManager();

    /**
     * 获取下载路径
     * 外部存储/360gamecentersdk-h5/download/md5(downloadUrl).apk
     */
    private String getDownloadPath(Context ctx, String downloadUrl) {
        // Builds <external storage>/360gamecentersdk-h5/download/ and creates it if absent, then
        // appends the MD5 of the URL plus ".apk". The same URL always maps to the same file path.
        StringBuilder apkDownloadDir = new StringBuilder();
        apkDownloadDir.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        apkDownloadDir.append(File.separator).append("360gamecentersdk-h5").append(File.separator).append("download").append(File.separator);
        File file = new File(apkDownloadDir.toString());
        if (!file.exists()) {
            file.mkdirs();
        }
        apkDownloadDir.append(DeviceUtils.md5(downloadUrl)).append(".apk");
        return apkDownloadDir.toString();
    }

    /**
     * Read when each event or download result arrives, not copied at setup time.
     */
    WebViewCallback callback;
    /**
     * Runnables posted through post() run in super.dispatchMessage and carry what 0, so only
     * messages with a positive what reach the callback. For example, what 5 is reported but what
     * -3 is dropped.
     */
    Handler  handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg != null && msg.what > 0) {
                doCallbackForDownload(msg.what, (String) msg.obj, callback);
            }
        }
    };

    /**
     * 通过回调通知下载结果
     */
    final void doCallbackForDownload(int ret, String msg, WebViewCallback callback) {
        // A null callback makes this a no-op. A null or empty message is sent as "".
        if (callback != null) {
            if (TextUtils.isEmpty(msg)) {
                msg = "";
            }
            Logger.debug("", H5GameViewManager.class.getSimpleName(), "doCallbackForDownload:code", ret, ",msg", msg);
            callback.onDownloadStatus(ret, msg);
        }
    }


    /**
     * 安装下载好的apk
     */
    private void installApk(Context context, Uri uri) {

        // Opens the file with the package-archive MIME type. NEW_TASK lets a non-Activity context
        // start it. Any failure is only logged.
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("", H5GameViewManager.class.getSimpleName(), e);
        } catch (Throwable t) {
            Logger.error("", H5GameViewManager.class.getSimpleName(), t);
        }

    }


    private H5GameViewManager() {
    }


    public static H5GameViewManager getInstance() {
        return instance;
    }


    /**
     * 配置webview
     */
    public WebView setupWebView(final Activity activity, H5GameView h5GameView) {
        // Configures and returns the same WebView held by h5GameView; the activity supplies the
        // window, toasts and private storage dirs.
        WebView webView = h5GameView.getWebView();
        Window window = activity.getWindow();
        // 开启硬件加速
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // removeJavascriptInterface exists only from API 11, so the call is guarded by the SDK
            // check.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onProgressChanged: newProgress = " + newProgress);
                callback.onProgressChanged(view, newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onReceivedTitle: " + title);
                super.onReceivedTitle(view, title);
                callback.onTitleReceived(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onPageFinished: url=" + url);
                callback.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onPageStarted: url=" + url);
                callback.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only codes from -14 to -2 show the network toast; -1 and all other codes are
                // just logged and forwarded to the callback.
                if (errorCode < -1 && errorCode > -15) {
                    // Posted through the handler so the toast is shown on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(activity, "您的网络环境异常，请检查网络。", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onReceivedError: errorCode=" + errorCode);
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onReceivedError: description=" + description);
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onReceivedError: failingUrl=" + failingUrl);
                callback.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = true;
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "shouldOverrideUrlLoading: " + url);
                // Returns true for weixin: URLs so the WebView does not try to load them. When no
                // app handles the scheme, the failure is only logged.
                if (url.startsWith("weixin:")) {
                    // 微信协议交给外部应用处理
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("", H5GameViewManager.class.getSimpleName(), e);
                    }
                    ret = true;
                } else {
                    // WebViewClient's default returns false, so the WebView loads the URL itself.
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Adds ",h5gamesdk" to the platform user agent so pages can tell they run inside this
        // view.
        settings.setUserAgentString(settings.getUserAgentString()+",h5gamesdk");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDatabaseEnabled(true);
        // Every load skips the HTTP cache; the app cache and DOM storage set below work
        // separately.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Web databases and the app cache live in private app dirs, named by these strings.
        final String databasePath = activity.getDir("sdkWebDatabases", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(databasePath);

        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDefaultTextEncodingName("UTF-8");

        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes for the app cache.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        final String appCachePath = activity.getDir("sdkWebCaches", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCachePath);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);


        // 设置下载监听
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run");
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run url=" + url);
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run userAgent=" + userAgent);
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run contentDisposition=" + contentDisposition);
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run mimetype=" + mimetype);
                Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run contentLength=" + contentLength);

                // 如果尾缀是apk文件，则直接下载
                if (url.endsWith(".apk")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(activity, "正在下载", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                    // The download and the JSON parsing run off the UI thread; toasts and install
                    // go back through the handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String downloadDir = getDownloadPath(activity, url);
                            Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run apkDownloadDir=" + downloadDir);
                            String ret = HttpExecutor.create(activity).downloadToFile(url, downloadDir);
                            Logger.debug("", H5GameViewManager.class.getSimpleName(), "onDownloadStart:run ret=" + ret);
                            JSONObject jo;
                            try {
                                // A missing error_code or content key throws JSONException, which
                                // is only printed, so the callback is never told.
                                jo = new JSONObject(ret);
                                String error_code = jo.getString("error_code");
                                String content = jo.getString("content");
                                // Success needs both error_code "0" and content "success";
                                // installation then runs from the same file path the download
                                // used.
                                if (error_code.equals("0") && content.equals("success")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "下载成功", Toast.LENGTH_SHORT).show();
                                            installApk(activity, Uri.fromFile(new File(downloadDir)));
                                        }
                                    });
                                } else if (error_code.equals("0")) {
                                    // 请求成功但文件不完整(content为fail)，按请求失败通知
                                    handler.obtainMessage(1, HttpErrorMessages.getMessage(HttpErrorType.http_req_fail)).sendToTarget();
                                } else {
                                    // The numeric error code becomes the message's what, so codes
                                    // of zero or below are dropped by dispatchMessage. error_msg
                                    // falls back to "" when absent.
                                    handler.obtainMessage(Integer.parseInt(error_code), jo.optString("error_msg")).sendToTarget();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }

            }
        });
        return webView;
    }

    /**
     * The view builds all its children here; pass its result to setupWebView.
     */
    public H5GameView createGameView(Activity activity) {
        return new H5GameView(activity);
    }

    /**
     * 设置回调监听类
     */
    public void setCallback(WebViewCallback callback) {
        // Replaces any earlier callback for all WebViews this shared manager has set up.
        this.callback = callback;
    }

    /**
     * 获取titleView
     */
    public TextView getTitleView(Activity activity, H5GameView h5GameView) {
        // Returns null when either argument is null; otherwise the activity is not used.
        if (h5GameView != null && activity!=null) {
            return h5GameView.getTitleText();
        }
        return null;
    }

    public void release() {
    }

    /**
     * 获取标题栏布局
     */
    public RelativeLayout getTitleBar(Activity activity, H5GameView h5GameView) {

        // Same null rule as getTitleView: a null activity or view returns null.
        if (h5GameView != null && activity!=null) {
            return h5GameView.getTitleBar();
        }
        return null;
    }

    /**
     * 获取返回按钮
     */
    public Button getBackButton(Activity activity, H5GameView h5GameView) {
        // Same null rule as getTitleView: a null activity or view returns null.
        if (h5GameView != null && activity!=null) {
            return h5GameView.getBackButton();
        }
        return null;
    }

    /**
     * 获取刷新按钮
     */
    public Button getRefreshButton(Activity activity, H5GameView h5GameView) {
        // Same null rule as getTitleView: a null activity or view returns null.
        if (h5GameView != null && activity!=null) {
            return h5GameView.getRefreshButton();
        }
        return null;
    }
}
