/*
 * Base activity that hosts the app's WebView with JavaScript and DOM storage enabled, wiring in
 * EMWebChromeClient and EMWebViewClient. It sizes black spacer views to the system bar insets and,
 * while the WebView has history, routes the back button to the page's own JavaScript. It also
 * finishes the file chooser flow: onActivityResult reads the static callback and captured Uri left
 * by EMWebChromeClient, resolves the page's callback and clears it. Subclasses adjust behaviour
 * through GetChromeClient, ENABLE_CACHE and IS_HTML.
 */
package au.alrevo.webview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import au.alrevo.EMPermissionsController;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import com.quametro.android_utilities.R;

public class EMWebViewDefault extends EMPermissionsController {
    //<editor-fold defaultstate="collapsed" desc="Init">
    protected WebView _webView;
    protected WebSettings webSettings;
    protected String objAPPName = "Mobile";

    EMWebChromeClient webChromeClient;
    //</editor-fold>

    private EMWebViewClient webClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, since the views looked up below and in FixedScreenApp come
        // from it.
        this.setContentView(R.layout.ac_webview);
        EMLocalRequest._Setup(this);
        FixedScreenApp();

        this._webView = findViewById(R.id.webView);

        webSettings = this._webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        if(ENABLE_CACHE())
            SetActiveCache();

        webChromeClient = GetChromeClient();
        _webView.setWebChromeClient(webChromeClient);

        // Created last; its constructor hides the WebView and shows the warning dialog until the
        // first page finishes.
        webClient = new EMWebViewClient(this, _webView, ENABLE_CACHE());
        _webView.setWebViewClient(webClient);
    }

    private void FixedScreenApp(){
        callbackInsets callback;

        // Above UPSIDE_DOWN_CAKE, both the top and bottom spacer views are sized to the bar
        // insets. Below it, only IS_HTML apps size the top one, and every other case just gets a
        // black status bar.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getWindow().setNavigationBarContrastEnforced(false);

            WindowInsetsController wic = getWindow().getInsetsController();

            // Passing 0 with both masks clears the light-bar flags, giving light icons on the
            // black bars.
            if (wic != null)
                wic.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);

            callback = top -> {
                LinearLayout content_app_bar = findViewById(R.id.content_app_bar);
                LinearLayout barNavigation = findViewById(R.id.content_bar_navigation);

                for (LinearLayout componentElement : new LinearLayout[]{content_app_bar, barNavigation}) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) componentElement.getLayoutParams();
                    // The app bar takes the top inset and the navigation spacer the bottom one;
                    // stable insets of top 63 and bottom 42 give heights of 63 and 42 pixels.
                    params.height = componentElement.getId() == content_app_bar.getId() ? top.top : top.bottom;
                    componentElement.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack));
                    componentElement.setLayoutParams(params);
                }
            };

            GetInsets(findViewById(R.id.content_app), callback);
            return;
        }

        if(IS_HTML()) {
            callback = top -> {
                LinearLayout content_app_bar = findViewById(R.id.content_app_bar);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content_app_bar.getLayoutParams();
                params.height = top.top;
                content_app_bar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack));
                content_app_bar.setLayoutParams(params);
            };

            GetInsets(findViewById(R.id.content_app), callback);
            return;
        }

        getWindow().setStatusBarColor(getColor(R.color.colorBlack));
    }

    private void GetInsets(View view, callbackInsets callback){
        // Stable insets stay the same when the bars are hidden; the insets are returned unconsumed
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets inset = windowInsets.getStableInsets();
            callback.GetInsets(inset);
            return windowInsets;
        });
    }

    public void SetActiveCache(){
        // Offline, the cache is used even if stale, falling back to the network; after each page
        // EMWebViewClient switches to cache only instead.
        this.webSettings.setCacheMode(EMGeneralInfo._IsInternetConnectionAvailable(this, 1, 2) ?
                WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive the activity, and so a pending reveal skips
        // dismissing it.
        webClient.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With history, the page decides what back means through Mobile._OnBack(), and the WebView
        // is not navigated back here. Without history the activity handles back as usual.
        if (this._webView.canGoBack()) {
            final String callbackScript = String.format("javascript:Mobile._OnBack();");
            this._webView.post(new Runnable() {
                @Override
                public void run() {
                    _webView.loadUrl(callbackScript);
                }
            });
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != EMWebChromeClient.FILECHOOSER_RESULTCODE)
            return;

        if(EMWebChromeClient.mUploadMessages == null)
            return;

        // The same static flag chose the launcher in EMWebChromeClient, so the matching reader
        // runs for the result.
        if(!EMWebChromeClient.usefileChooser)
            handleUploadMessage(requestCode, resultCode, data);
        else
            handleUploadMessages(requestCode, resultCode, data);
    }


    private void handleUploadMessage(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        // Any other result, such as a cancel, passes null, which still resolves the page's pending
        // chooser.
        if (resultCode == RESULT_OK) {
            try {
                // A gallery pick returns its Uri in the data. The camera wrote to the captured Uri
                // and returns none, so that Uri is used instead.
                Uri dataUri = data != null && data.getData() != null ? data.getData() : EMWebChromeClient.mCapturedImageURI;
                results = new Uri[]{dataUri};
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        EMWebChromeClient.mUploadMessages.onReceiveValue(results);
        // Cleared so the next chooser starts with a fresh callback.
        EMWebChromeClient.mUploadMessages = null;
    }

    private void handleUploadMessages(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            try {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // Multiple picks arrive as ClipData with one Uri per item, so three files give
                    // a three-element array.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    // A non-null data string replaces any ClipData list with that single Uri.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                } else
                    results = new Uri[]{EMWebChromeClient.mCapturedImageURI};
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        EMWebChromeClient.mUploadMessages.onReceiveValue(results);
        EMWebChromeClient.mUploadMessages = null;
        EMWebChromeClient.mCapturedImageURI = null;
    }

    /**
     * Subclasses override this to supply their own chrome client.
     */
    protected EMWebChromeClient GetChromeClient(){
        return new EMWebChromeClient(this);
    }

    /**
     * When true, the cache mode is set in onCreate and EMWebViewClient switches it after each
     * page.
     */
    protected boolean ENABLE_CACHE(){
        return false;
    }

    /**
     * When true, the top spacer is sized to the status bar inset on versions up to
     * UPSIDE_DOWN_CAKE.
     */
    protected boolean IS_HTML(){
        return false;
    }

    /**
     * Receives all four stable insets despite the parameter name, and the lambdas read both top
     * and bottom.
     */
    private interface callbackInsets{
        void GetInsets(Insets top);
    }

}
