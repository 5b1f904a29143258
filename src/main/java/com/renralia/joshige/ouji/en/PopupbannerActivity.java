/*
 * Shows a sequence of popup banners, one at a time, and then closes itself. onCreate reads a
 * comma-separated id list through findWebViews, and onResume starts the first banner. popupWebview
 * POSTs the current id to a server page, sizes the layouts from the display width and advances
 * popupBannerListNumber. A close button plays the shared scale animation, whose end listener loads
 * the next id or, after the last one, stores the read time, empties the stored ids and leaves.
 * Links in the banner that start with a key prefix can open an external viewer or a second
 * announce WebView, in full-screen or popup size. Static flags on WebviewActivity are set here and
 * read there.
 */
package com.renralia.joshige.ouji.en;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renralia.joshige.ouji.en.util.JsgCommonHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * JavaScript is enabled on both WebViews in findWebViews.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PopupbannerActivity extends BaseActivity {
    /**
     * densityDpi value matched as the extra-high case in getStatusBarHeight; it equals the
     * platform's extra-high density value of 320.
     */
    private static final int METRICS_DENSITY_XHIGH = 320;
    /**
     * Fallback status bar heights in pixels, one per density. They are used only when the window's
     * visible frame reports a top of 0.
     */
    private static final int HIGH_STATUS_BAR_HEIGHT = 38;
    private static final int XHIGH_STATUS_BAR_HEIGHT = 50;
    private static final int MEDIUM_STATUS_BAR_HEIGHT = 25;
    private static final int LOW_STATUS_BAR_HEIGHT = 19;


    /**
     * Helper used for the stored popup ids and read date, the user-agent suffix, link value lookup
     * and the tablet check.
     */
    private JsgCommonHelper mJoshigeCommonIf;
    private WebView popupBannerWebView;
    private WebView jsgAnnounceWebView;
    private RelativeLayout popupBannerLayout;
    private Button popupBannerCloseButton;
    private View popupBannerLoadView;
    private ProgressBar popupBannerProgressBar;
    private RelativeLayout popupWebViewLayout;
    private ImageView backImage;
    private Animation scaleAnimation;
    private RelativeLayout jsgAnnounceLayout;
    private RelativeLayout jsgAnnounceWebViewLayout;
    private Button jsgWebViewCloseButton;
    private ProgressBar jsgWebViewProgressBar;
    private View jsgAnnounceLoadView;
    /**
     * Display size in pixels, filled by popupWebview. shouldOverrideUrlLoading reuses these and
     * the popup sizes below to lay out the announce view, so they hold the values from the most
     * recent banner.
     */
    private float displayWidth = 0;
    private float displayHeight = 0;
    private float fullViewHeight = 0;
    private float popupLayoutWidth = 0;
    private float popupLayoutHeight = 0;
    private float popupWebviewLayoutHeight = 0;
    private float popupLayoutTopMargin = 0;
    private float popupLayoutLeftMargin = 0;
    private float popupWebviewTopMargin = 0;
    private float closeButtonWidth = 0;
    private float closeButtonHeight = 0;
    /**
     * Server base URL, chosen in onCreate from the debug flag.
     */
    private String jsgpf_url;
    private RelativeLayout popupBannerBackLayout;
    /**
     * Index of the next id to show. popupWebview reads it and then increments it, and the
     * animation end listener compares it with popupBannerCount.
     */
    private int popupBannerListNumber = 0;
    /**
     * Size of popupIdList. It is at least 1, because findWebViews always adds at least one entry.
     */
    private int popupBannerCount = 0;
    private ArrayList<String> popupIdList = null;
    private String popupIds = "";
    /**
     * Set from the "activity_name" extra on every onResume. The values "attention" and "webview"
     * change behavior in onResume, onPause, the animation end and the error dialog.
     */
    private String activityName = "";

    /**
     * @fn
     * 画面起動処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The test server URL is used when the debug_flag resource is exactly "1".
        if (getString(R.string.debug_flag).equals("1")) {
            // デバッグ版のjsgpfURL.
            jsgpf_url = getString(R.string.joshige_test_url);
        } else {
            jsgpf_url = getString(R.string.joshige_url);
        }

        mJoshigeCommonIf = new JsgCommonHelper(this);
        // Static flag that onPause checks before setting popupRestart.
        WebviewActivity.popupBannerActive = true;

        setContentView(R.layout.activity_popupbanner);

        // ポップアップバナー表示設定.
        popupBannerLayout = (RelativeLayout) findViewById(R.id.popupbannerLayout);
        // Kept hidden until popupWebview sizes and shows it, so the visibility check in onResume
        // triggers the first load.
        popupBannerLayout.setVisibility(View.GONE);

        // アニメーションの設定を読み込む
        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);

        // アニメーションのリスナーを設定する
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The announce layout is GONE, so the animation just ended was the banner's close.
                if (jsgAnnounceLayout.getVisibility() == View.GONE) {

                    String popupId = "";
                    // Example: ids "a,b" give a count of 2. After the first load the index is 1,
                    // so 2-1>=1 picks "b", which is then loaded and the index becomes 2. On the
                    // next close 1>=2 fails, popupId stays "", and the sequence ends. An empty
                    // entry in the list also ends it.
                    if (popupBannerCount - 1 >= popupBannerListNumber) {
                        popupId = popupIdList.get(popupBannerListNumber);
                    }

                    // クローズボタンが押されたらレイアウトを元に戻す.
                    popupBannerLayout.setVisibility(View.GONE);
                    // The old page is cleared before the next id is posted into the same WebView.
                    clearWebView(popupBannerWebView);

                    // 次のWebViewをセットする.
                    if (!(popupId.equals(""))) {
                        popupWebview();
                    } else {
                        // All banners are done. The current time in epoch milliseconds is saved as
                        // the read date, and the stored id list is emptied.
                        long currentDate = System.currentTimeMillis();
                        String popupReadDate = String.valueOf(currentDate);

                        mJoshigeCommonIf.savePopupReadDate(popupReadDate);
                        mJoshigeCommonIf.savePopupIds("");

                        //「注意！/デバイス再起動設定」 から来た場合
                        if (activityName.equals("attention")) {
                            // Webviewアクティビティを呼び出す
                            Intent i = new Intent(PopupbannerActivity.this,
                                    WebviewActivity.class);
                            i.putExtra("activity_name", "popupBanner");
                            startActivity(i);
                            finish();
                        } else {
                            // startNotify is reset only when onPause has not marked a restart.
                            if (WebviewActivity.popupRestart == false) {
                                WebviewActivity.startNotify = false;
                            }
                            // 自アクティビティを消す
                            finish();
                        }
                    }
                } else {
                    // The animation was the announce close. Only the announce view is hidden; the
                    // banner stays on screen.
                    jsgAnnounceLayout.setVisibility(View.GONE);
                    clearWebView(jsgAnnounceWebView);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        popupWebViewLayout = (RelativeLayout) findViewById(R.id.popupWebViewLayout);

        // Must run before any popupWebview call, because it fills popupIdList and
        // popupBannerCount.
        findWebViews();

        backImage = (ImageView) findViewById(R.id.popupBannerBackImage);

        // On tablets the background image is resized to two thirds of the display width.
        if (mJoshigeCommonIf.checkIsTablet() == true) {
            isTabletBackgroundResize();
        }

        popupBannerBackLayout = (RelativeLayout) findViewById(R.id.popupBannerBackLayout);
        // The back layout is made visible only in onResume, for the attention case.
        popupBannerBackLayout.setVisibility(View.GONE);

        // ロード画面.
        popupBannerLoadView = findViewById(R.id.popupBannerLoadView);

        // クローズボタン処理.
        popupBannerCloseButton = (Button) findViewById(R.id.popupBannerCloseButton);
        popupBannerCloseButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupBannerCloseButton_OnClick();
                    }

                });
        // プログレスダイアログ
        popupBannerProgressBar = (ProgressBar) findViewById(R.id.popupBannerProgressBar);

        // ジョシゲアナウンスViewの設定
        jsgAnnounceLayout = (RelativeLayout) findViewById(R.id.jsgAnnounceLayout);
        // Hidden until a link in the banner opens it in shouldOverrideUrlLoading.
        jsgAnnounceLayout.setVisibility(View.GONE);

        // ジョシゲアナウンスWebView 閉じるボタン処理.
        jsgWebViewCloseButton = (Button) findViewById(R.id.jsgWebViewCloseButton);
        jsgWebViewCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsgWebViewCloseButton_OnClick();
            }
        });

        // ジョシゲアナウンスWebViewの設定
        jsgAnnounceWebViewLayout = (RelativeLayout) findViewById(R.id.jsgAnnounceWebViewLayout);
        // ジョシゲアナウンスWebViewプログレスダイアログ
        jsgWebViewProgressBar = (ProgressBar) findViewById(R.id.jsgWebViewProgressBar);
        // ロード画面.
        jsgAnnounceLoadView = findViewById(R.id.jsgAnnounceLoadView);
    }

    /**
     * @fn
     * 画面再開処理
     */
    public void onResume() {
        super.onResume();

        // Read again on every resume, from the intent that started this activity.
        activityName = getIntent().getStringExtra("activity_name");
        if (activityName.equals("attention")) {
            popupBannerBackLayout.setVisibility(View.VISIBLE);
        }

        // The first banner is loaded only while the banner is not visible, so a resume while a
        // banner is on screen does not post it again.
        if (popupBannerLayout.getVisibility() != View.VISIBLE) {
            popupWebview();
        }
    }

    /**
     * @fn
     * 画面停止処理
     */
    public void onPause() {
        super.onPause();
        // Applies only when opened from the webview screen. popupBannerActive is set true in
        // onCreate and is not reset in this class, so in that case any pause sets popupRestart.
        if (activityName.equals("webview")) {
            if (WebviewActivity.popupBannerActive == true) {
                WebviewActivity.popupRestart = true;
            }
        }
    }

    /**
     * @fn
     * 画面破棄処理
     */
    public void onDestroy() {
        super.onDestroy();

        // Both WebViews are stopped, detached from their clients and destroyed. The fields are
        // then nulled, so the null check in clearWebView skips them.
        if (popupBannerWebView != null) {
            popupBannerWebView.clearCache(true);
            popupBannerWebView.clearHistory();
            popupBannerWebView.stopLoading();
            popupBannerWebView.setWebChromeClient(null);
            popupBannerWebView.setWebViewClient(null);
            popupBannerWebView.destroy();
            popupBannerWebView = null;
        }

        if (jsgAnnounceWebView != null) {
            jsgAnnounceWebView.clearCache(true);
            jsgAnnounceWebView.clearHistory();
            jsgAnnounceWebView.stopLoading();
            jsgAnnounceWebView.setWebChromeClient(null);
            jsgAnnounceWebView.setWebViewClient(null);
            jsgAnnounceWebView.destroy();
            jsgAnnounceWebView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns false without calling super, so it does not finish the activity. The close
        // buttons or the error dialog are the ways out.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void findWebViews() {
        // Ids are stored as one comma-separated string.
        popupIds = mJoshigeCommonIf.getPopupIds();

        // SPLIT分割して、配列に格納する.
        if (-1 != popupIds.indexOf(',')) {
            String[] popupIds_split = popupIds.split(",");
            popupIdList = new ArrayList<String>(Arrays.asList(popupIds_split));
            popupBannerCount = popupIdList.size();

        } else {
            popupIdList = new ArrayList<String>();
            popupIdList.add(popupIds);
            popupBannerCount = popupIdList.size();
        }

        // ポップアップバナーWeb表示エリア
        popupBannerWebView = (WebView) findViewById(R.id.popupBannerWebView);
        // The banner client intercepts key-prefixed links; the announce client below only manages
        // its loading overlay.
        popupBannerWebView
                .setWebViewClient(new CustomPopupBannerWebViewClient() {
                });
        // Touches are consumed while the load overlay is visible, so the page cannot be used until
        // onPageFinished hides it.
        popupBannerWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ウェブビューが来る前のタッチ事象に応答しない.
                if (popupBannerLoadView.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }
        });

        // ジョシゲアナウンスエリア
        jsgAnnounceWebView = (WebView) findViewById(R.id.jsgAnnounceWebView);
        jsgAnnounceWebView
                .setWebViewClient(new CustomJsgAnnounceWebViewClient() {
                });
        jsgAnnounceWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ウェブビューが来る前のタッチ事象に応答しない.
                if (jsgAnnounceLoadView.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }
        });

        // Both WebViews use DOM storage in the same private "localstorage" app directory.
        String mDatabaseDirPath = getApplicationContext().getDir("localstorage", MODE_PRIVATE).getPath();
        popupBannerWebView.getSettings().setDomStorageEnabled(true);
        popupBannerWebView.getSettings().setDatabasePath(mDatabaseDirPath);
        jsgAnnounceWebView.getSettings().setDomStorageEnabled(true);
        jsgAnnounceWebView.getSettings().setDatabasePath(mDatabaseDirPath);

        //UAの設定
        String user_voltage_string = mJoshigeCommonIf.getUA();
        String ua_popup = popupBannerWebView.getSettings().getUserAgentString();
        String ua_jsgAnnounce = jsgAnnounceWebView.getSettings().getUserAgentString();
        popupBannerWebView.getSettings().setUserAgentString(
                ua_popup + user_voltage_string);
        jsgAnnounceWebView.getSettings().setUserAgentString(
                ua_jsgAnnounce + user_voltage_string);

        popupBannerWebView.getSettings().setJavaScriptEnabled(true);
        jsgAnnounceWebView.getSettings().setJavaScriptEnabled(true);

        // cache clear
        popupBannerWebView.clearCache(true);
        jsgAnnounceWebView.clearCache(true);

        // 縦スクロールバーオーバーレイはtrueに設定されます.
        popupBannerWebView.setVerticalScrollbarOverlay(true);
        jsgAnnounceWebView.setVerticalScrollbarOverlay(true);

        // 特定機種ではハードウェアアクセラレーションを無効にする.
        if ("SC-04E".equals(Build.MODEL)) {
            popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            jsgAnnounceWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } else if ("L-05E".equals(Build.MODEL)) {
            popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            jsgAnnounceWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Scales the background image to two thirds of the display width, keeps its 320:569 ratio, and
     * pins it top-center. Example: a width of 1200 gives 800 x (569*800/320 = 1422.5), which is
     * cast to 1422.
     */
    private void isTabletBackgroundResize() {
        /**
         * @fn
         * タブレット大サイズの時に背景画像を伸ばし、メニューバーは横に埋めて上部から表示
         */
        WindowManager wm = getWindowManager();
        Display disp = wm.getDefaultDisplay();
        float backImageWidth = disp.getWidth();

        // 画像オリジナルのサイズ
        float backImagePixelWidth = 320; // 「初期横幅」
        float backImagePixelHeight = 569; // 「初期高さ」

        // 背景画像を２／３掛け
        backImageWidth = (backImageWidth / 3) * 2;

        // Calc height
        float backImageHeight = backImagePixelHeight * backImageWidth
                / backImagePixelWidth;

        RelativeLayout.LayoutParams backImageParams = new RelativeLayout.LayoutParams(
                (int) backImageWidth, (int) backImageHeight);
        backImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        backImage.setLayoutParams(backImageParams);
    }

    /**
     * The WebView area is hidden at once, then the outer banner layout plays the 500 ms animation.
     * Advancing to the next banner happens in onAnimationEnd, which runs the banner branch while
     * the announce layout is GONE.
     */
    private void PopupBannerCloseButton_OnClick() {
        popupWebViewLayout.setVisibility(View.GONE);
        // アニメーション持続時間を設定する
        scaleAnimation.setDuration(500);
        // アニメーションをボタンに設定する
        popupBannerLayout.startAnimation(scaleAnimation);

    }

    /**
     * The announce page is cleared at once. The announce layout is still VISIBLE when the
     * animation ends, so the listener hides it and leaves the banner alone.
     */
    private void JsgWebViewCloseButton_OnClick() {
        jsgAnnounceWebViewLayout.setVisibility(View.GONE);
        clearWebView(jsgAnnounceWebView);
        // アニメーション持続時間を設定する
        scaleAnimation.setDuration(500);
        // アニメーションをボタンに設定する
        jsgAnnounceLayout.startAnimation(scaleAnimation);

    }

    /**
     * Posts the current id, then lays out the popup at a scale of displayWidth/320. Example:
     * 720x1280 with a 50 px status bar gives a rate of 2.25, a popup of 600.75x798.75, a WebView
     * height of 684 and a button of 211.5x76.5. The top margin is (1230-798.75)/3=143.75, the left
     * margin is 59.625 and the WebView top margin is 38.25.
     */
    private void popupWebview() {
        // The POST body is the parameter string followed by the current id. The index must be
        // inside popupIdList, otherwise get throws.
        String postData = getString(R.string.pop_up_banner_display_param)
                + popupIdList.get(popupBannerListNumber);
        String url = jsgpf_url
                + getString(R.string.pop_up_banner_display_url);
        popupBannerWebView.postUrl(url, postData.getBytes());

        int statusBarHeight = 0;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        displayWidth = disp.getWidth(); // ディスプレイの横幅
        displayHeight = disp.getHeight(); // ディスプレイの縦幅
        statusBarHeight = getStatusBarHeight(); // ステータスバーの高さを取得

        // Height available below the status bar, used both for the overflow check and for the
        // full-size announce layout.
        fullViewHeight = displayHeight - statusBarHeight; // ステータスバーを除いたブラウザ全体の高さ

        // Base sizes for a 320-pixel-wide design. They are reset on each call before scaling, so
        // repeated calls do not compound the rate.
        popupLayoutWidth = 267; // ポップアップ全体の横幅
        popupLayoutHeight = 355; // ポップアップ全体の高さ
        popupWebviewLayoutHeight = 304; // ポップアップのwebviewレイアウトの高さ
        closeButtonWidth = 94; // 閉じるボタンの横幅
        closeButtonHeight = 34; // 閉じるボタンの縦幅

        // 画像に対する倍率. popupLayout全体が横に収まる倍率
        float popupLayoutSizeRate = displayWidth / 320.0f;

        if (mJoshigeCommonIf.checkIsTablet() == true) {
            //　当クライアントアプリでのズーム動作を可能にします
            popupBannerWebView.getSettings().setSupportZoom(true);
            // The initial scale is a percentage. Example: a width of 1536 gives a rate of 4.8 and
            // a scale of 480.
            popupBannerWebView.setInitialScale((int)(popupLayoutSizeRate * 100));
        }
        popupLayoutWidth = popupLayoutWidth * popupLayoutSizeRate;
        popupLayoutHeight = popupLayoutHeight * popupLayoutSizeRate;

        // webviewレイアウトの倍率も全体と同じためそれを使用する
        popupWebviewLayoutHeight = popupWebviewLayoutHeight * popupLayoutSizeRate;

        closeButtonWidth = closeButtonWidth * popupLayoutSizeRate;
        closeButtonHeight = closeButtonHeight * popupLayoutSizeRate;

        // 倍率をかけてPopupLayout全体が縦画面に収まらない場合の処理
        if (fullViewHeight < popupLayoutHeight) {
            float markRate = popupLayoutHeight - fullViewHeight;
            popupLayoutHeight = fullViewHeight;
            popupWebviewLayoutHeight -= markRate;
        }

        // 余白の1/3を上に取る
        popupLayoutTopMargin = (fullViewHeight - popupLayoutHeight) / 3.0f;

        // 横方向は中央寄せ
        popupLayoutLeftMargin = (displayWidth - popupLayoutWidth) / 2.0f;

        // The WebView area sits a third of the popup's spare height below the popup top.
        popupWebviewTopMargin = (popupLayoutHeight - popupWebviewLayoutHeight) / 3.0f;

        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
                (int) popupLayoutWidth, (int) popupLayoutHeight);
        popupParams.setMargins((int) popupLayoutLeftMargin,
                (int) popupLayoutTopMargin, 0, 0);

        popupBannerLayout.setLayoutParams(popupParams);

        RelativeLayout.LayoutParams popupWebviewParams = new RelativeLayout.LayoutParams(
                (int) popupLayoutWidth, (int) popupWebviewLayoutHeight);
        popupWebviewParams.setMargins(0, (int) popupWebviewTopMargin, 0, 0);

        popupWebViewLayout.setLayoutParams(popupWebviewParams);

        popupWebViewLayout.setVisibility(View.VISIBLE);
        popupBannerLayout.setVisibility(View.VISIBLE);

        // Incremented after the layout is shown, so the index now points at the next id.
        // onAnimationEnd relies on this.
        popupBannerListNumber++;

        // Both close buttons get this same params object, anchored bottom-center in their parents.
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                (int) closeButtonWidth, (int) closeButtonHeight);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        popupBannerCloseButton.setLayoutParams(closeButtonParams);

        jsgWebViewCloseButton.setLayoutParams(closeButtonParams);
    }

    /**
     * Empties the page, cache and history but keeps the WebView alive for later loads, unlike
     * onDestroy, which destroys it.
     */
    private void clearWebView(WebView webview) {
        if (webview != null) {
            webview.clearCache(true);
            webview.clearHistory();
            webview.stopLoading();
            webview.clearView();
        }
    }


    class CustomPopupBannerWebViewClient extends WebViewClient {
        /**
         * The overlay shown here also blocks touches through the listener set in findWebViews.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // ロードビューを表示するようにする.
            popupBannerLoadView.setVisibility(View.VISIBLE);

            // プログレスバーの設定
            popupBannerProgressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            // ロードビューを消去する.
            popupBannerLoadView.setVisibility(View.GONE);

            // プログレスバーの設定
            popupBannerProgressBar.setVisibility(View.GONE);
        }

        /**
         * Only timeout, host lookup, connect and unknown errors are handled. For any other error
         * code the page is left as it is.
         */
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // ネットワークエラーの場合
            if (errorCode == WebViewClient.ERROR_TIMEOUT
                    || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                    || errorCode == WebViewClient.ERROR_CONNECT
                    || errorCode == WebViewClient.ERROR_UNKNOWN) {
                // Hides the banner content and shows a non-cancelable dialog whose only button
                // exits.
                clearWebView(popupBannerWebView);
                popupWebViewLayout.setVisibility(View.GONE);
                onNetworkErrorDialog();
            }
        }

        /**
         * Intercepts URLs that start with the link_key prefix. replace removes every occurrence of
         * that key, and the rest is searched for three keys. The first non-empty result, in order,
         * opens an external viewer, a full-size announce view or a popup-size announce view. URLs
         * without the prefix load normally.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            String sendUrl = "";
            String url_key = "";
            String linkUrlValue = "";
            Intent webIntent = null;
            url_key = getString(R.string.link_key);
            if (url.startsWith(url_key)) {
                sendUrl = url.replace(url_key, "");
                // 渡したキーが含まれていれば、当該キーの値を返す。
                // リダイレクトするかどうかを決定します.
                linkUrlValue = mJoshigeCommonIf.get_link_value(sendUrl,
                        getString(R.string.web_access_key));
                String jsgAnnounceFullSizeUrlValue = mJoshigeCommonIf.get_link_value(sendUrl,
                        getString(R.string.full_size_new_popup_access_key));
                String jsgAnnouncePopupSizeUrlValue = mJoshigeCommonIf.get_link_value(sendUrl,
                        getString(R.string.popup_size_new_popup_access_key));

                if (linkUrlValue != "") {
                    Uri uri = Uri.parse(linkUrlValue);
                    webIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(webIntent);
                } else if (jsgAnnounceFullSizeUrlValue != "") {
                    // Full size: the layout fills the display width and fullViewHeight. The
                    // WebView loses three top margins of height and is offset by one. Example:
                    // 1230-3*38.25 is 1115.25, cast to 1115.
                    RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
                            (int) displayWidth, (int) fullViewHeight);

                    jsgAnnounceLayout.setLayoutParams(popupParams);

                    float jsgAnnounceWebViewHeight = fullViewHeight - popupWebviewTopMargin * 3;

                    RelativeLayout.LayoutParams jsgAnnounceWebViewParams = new RelativeLayout.LayoutParams(
                            (int) displayWidth, (int) jsgAnnounceWebViewHeight);
                    jsgAnnounceWebViewParams.setMargins(0, (int) popupWebviewTopMargin, 0, 0);

                    jsgAnnounceWebViewLayout.setLayoutParams(jsgAnnounceWebViewParams);

                    RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                            (int) closeButtonWidth, (int) closeButtonHeight);
                    closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    closeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    jsgWebViewCloseButton.setLayoutParams(closeButtonParams);

                    jsgAnnounceWebView.loadUrl(jsgAnnounceFullSizeUrlValue);
                    jsgAnnounceWebViewLayout.setVisibility(View.VISIBLE);
                    jsgAnnounceLayout.setVisibility(View.VISIBLE);
                } else if (jsgAnnouncePopupSizeUrlValue != "") {
                    // Popup size reuses the banner geometry last computed by popupWebview, so the
                    // announce view sits exactly over the banner.
                    RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
                            (int) popupLayoutWidth, (int) popupLayoutHeight);
                    popupParams.setMargins((int) popupLayoutLeftMargin, (int) popupLayoutTopMargin, 0, 0);

                    jsgAnnounceLayout.setLayoutParams(popupParams);

                    RelativeLayout.LayoutParams popupWebviewParams = new RelativeLayout.LayoutParams(
                            (int) popupLayoutWidth, (int) popupWebviewLayoutHeight);
                    popupWebviewParams.setMargins(0, (int) popupWebviewTopMargin, 0, 0);

                    jsgAnnounceWebViewLayout.setLayoutParams(popupWebviewParams);

                    RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                            (int) closeButtonWidth, (int) closeButtonHeight);
                    closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    closeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    jsgWebViewCloseButton.setLayoutParams(closeButtonParams);

                    // 画像に対する倍率. popupLayout全体が横に収まる倍率
                    float jsgAnnounceWebViewSizeRate = displayWidth / 320.0f;

                    if (mJoshigeCommonIf.checkIsTablet() == true) {
                        //　当クライアントアプリでのズーム動作を可能にします
                        jsgAnnounceWebView.getSettings().setSupportZoom(true);
                        jsgAnnounceWebView.setInitialScale((int)(jsgAnnounceWebViewSizeRate * 100));
                    }
                    jsgAnnounceWebView.loadUrl(jsgAnnouncePopupSizeUrlValue);
                    jsgAnnounceWebViewLayout.setVisibility(View.VISIBLE);
                    jsgAnnounceLayout.setVisibility(View.VISIBLE);
                }
                // true for every prefixed URL, even one where no key matched, so the banner
                // WebView never navigates to it.
                ret = true;
            } else {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Manages the loading overlay and network errors only. With no URL override, links inside the
     * announce page load in that same WebView.
     */
    class CustomJsgAnnounceWebViewClient extends WebViewClient {

        public CustomJsgAnnounceWebViewClient() {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // プログレスバーの設定
            jsgWebViewProgressBar.setVisibility(View.VISIBLE);

            // ロードビューを表示する.
            jsgAnnounceLoadView.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            // プログレスバーを消す.
            jsgWebViewProgressBar.setVisibility(View.GONE);

            // ロードビューを消す.
            jsgAnnounceLoadView.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // ネットワークエラーの場合
            if (errorCode == WebViewClient.ERROR_TIMEOUT
                    || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                    || errorCode == WebViewClient.ERROR_CONNECT
                    || errorCode == WebViewClient.ERROR_UNKNOWN) {
                clearWebView(jsgAnnounceWebView);
                // Only the inner WebView layout is hidden. The announce layout itself stays
                // visible behind the dialog.
                jsgAnnounceWebViewLayout.setVisibility(View.GONE);
                onNetworkErrorDialog();
            }
        }
    }

    /**
     * @fn
     * ステータスバーの高さを取得
     */
    private int getStatusBarHeight() {
        // Uses the top of the window's visible display frame, which can be 0, for example before
        // the decor view is laid out. In that case a table by density is used instead. Example:
        // densityDpi 240 (high) gives 38, and an unlisted density such as 480 gives 25.
        int statusBarHeight = 0;
        // statusの高さ取得が0になる場合の対応
        Window window = getWindow();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // ステータスバーの高さが取れない場合がある為、その場合は適時の値を設定する
        if (window != null) {
            final Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }
        if (statusBarHeight == 0) {
            // density と dpi のマップを作成
            final DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            final int density = metrics.densityDpi;

            switch (density) {
                case DisplayMetrics.DENSITY_LOW:
                    statusBarHeight = LOW_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    statusBarHeight = MEDIUM_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    statusBarHeight = HIGH_STATUS_BAR_HEIGHT;
                    break;
                case METRICS_DENSITY_XHIGH:
                    statusBarHeight = XHIGH_STATUS_BAR_HEIGHT;
                    break;
                default:
                    statusBarHeight = MEDIUM_STATUS_BAR_HEIGHT;
                    break;
            }
        }

        return statusBarHeight;
    }

    /**
     * @fn
     * ネットワークエラーダイアログを表示する。
     */
    private void onNetworkErrorDialog() {

        // Not cancelable, so the only way out is the exit button. It always finishes this
        // activity. When opened from the webview screen it also sets startNotify and moves the
        // task to the back.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setIcon(R.drawable.icon_push);
        alertDialog.setTitle("Connection Error");
        alertDialog.setMessage("Check your signal and try again.");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("App Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                        // Webviewアクティビティから来た場合
                        if (activityName.equals("webview")) {
                            WebviewActivity.startNotify = true;
                            moveTaskToBack(true);
                        }
                    }
                });

        alertDialog.show();
    }
}
