/*
 * Drives page-load feedback for a WebView, keeping the view hidden behind an EMWarnDialog until a
 * page finishes without a same-host error, then revealing it. Load and HTTP errors for the page's
 * own host set isError and switch the single shared dialog to that code. The dialog's retry action
 * resets it, reloads and hides the view again. It also pushes the status bar height into each
 * page's JavaScript and, when caching is enabled, picks the cache mode from connectivity after
 * each load.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;

public class EMWebViewClient extends WebViewClient {

    private EMWarnDialog alertDialog;
    private final Activity activity;
    private final WebView webView;
    private final boolean enableCache;
    /**
     * Set by a same-host error during a load and cleared at the end of every onPageFinished, so
     * one failed load does not block the reveal on the next.
     */
    private boolean isError = false;

    public EMWebViewClient(Activity activity, WebView webView, boolean enableCache) {
        this.activity = activity;
        this.webView = webView;
        this.enableCache = enableCache;
        this.webView.setVisibility(View.GONE);

        ShowWarnDialog(EMWarnDialog.SUCCESS_CODE, false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Sets a global JavaScript variable heightStatusBar for the page's layout; above
        // UPSIDE_DOWN_CAKE it is 0.
        view.loadUrl(String.format("javascript:heightStatusBar = %d",
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ?
                        EMGeneralInfo._GetHeightStatusBar(this.activity) : 0));
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        // Online uses normal loading; offline forces cache only, so later loads stay off the
        // network.
        if(enableCache)
            view.getSettings().setCacheMode(EMGeneralInfo._IsInternetConnectionAvailable(this.activity, 1, 2) ?
                    WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ONLY);

        // The view is revealed only while the dialog is up and no error occurred; the 200 ms delay
        // is posted to the current thread's Handler.
        if(!isError && alertDialog!=null && alertDialog.isShowing()){
            new Handler().postDelayed(() -> {
                view.setVisibility(View.VISIBLE);
                // onDestroy may have cleared the dialog in the meantime.
                if(alertDialog != null)
                    alertDialog.dismiss();
            }, 200);
        }

        isError = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Uri uri = request.getUrl();

        String requestHost = uri.getHost() != null ? uri.getHost() : "";
        String pageHost = view.getOriginalUrl() != null ? Uri.parse(view.getOriginalUrl()).getHost() : requestHost;

        // Errors for other hosts are ignored, so a page on a.com with a failing script from b.com
        // leaves the dialog alone. A page URL with no host gives a null pageHost, which never
        // matches.
        if(!requestHost.equals(pageHost))
            return;

        isError = true;
        ShowWarnDialog(error.getErrorCode(), false);
        EMDebug._I( error.getErrorCode() +  " ==> " + error.getDescription() + " >>> " + pageHost );
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        Uri uri = request.getUrl();

        String xhost = uri.getHost() != null ? uri.getHost() : "";
        String mhost = view.getOriginalUrl() != null ? Uri.parse(view.getOriginalUrl()).getHost() : xhost;

        if(!xhost.equals(mhost))
            return;

        int statusCode = response.getStatusCode();
        if (statusCode >= 400 && statusCode < 600 ){
            String path = uri.getPath();
            // Failing requests whose path contains images are tolerated without a dialog.
            if(path != null && (path.contains("images")))
                return;

            isError = true;
            ShowWarnDialog(statusCode, true);
            EMDebug._I(">>onReceivedHttpError-statusCode:" + statusCode+" >>> " + mhost + " >> " + uri.getPath());
            super.onReceivedHttpError(view, request, response);
        }
    }

    private void ShowWarnDialog(int errorCode, boolean isError){
        if(this.activity.isFinishing())
            return;

        // One dialog is reused, and later calls only switch its code and error flag.
        if(alertDialog != null){
            alertDialog._Show(errorCode, isError);
            return;
        }

        // The retry lambda uses the isError argument of the call that first created the dialog,
        // not the field of the same name.
        alertDialog = new EMWarnDialog(this.activity, () -> {
            ShowWarnDialog(EMWarnDialog.SUCCESS_CODE, isError);
            this.webView.reload();
            this.webView.setVisibility(View.GONE);
        });
        alertDialog._Show(errorCode, isError);
    }

    public void onDestroy(){
        if(alertDialog!=null)
            alertDialog.dismiss();
        alertDialog = null;
    }
}
