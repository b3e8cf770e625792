/*
 * Bridge object exposed to a WebView's JavaScript and used to call back into the page. Its
 * @JavascriptInterface methods run off the UI thread, so every WebView call is posted to the view.
 * The page reports its height through _SetSizeWindow or _ScrollWithFocus, and a keyboard height
 * provider built in the constructor feeds onKeyboardHeightChanged, which scales the keyboard size
 * to page units and sends it to Mobile._SetKeyBoardSize at most once per 500 ms.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Date;

public class EMJScriptInterface {
    protected WebView webView;
    protected Context context;
    protected int _screenHeight = 0;
    protected long lastInvokeMethod = 0L;
    protected boolean isLoadedWeb = false;
    /**
     * Minimum gap in milliseconds between keyboard-size reports; a change arriving sooner is
     * dropped, not deferred.
     */
    protected int keyboardHeightChangeLimitMs = 500;

    public EMJScriptInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        // The context is cast to Activity to reach its decor view, so it must be an Activity.
        new EMKeyboardHeightProvider(((Activity) context).getWindow().getDecorView(), this::onKeyboardHeightChanged);
    }

    @JavascriptInterface
    public void _ShowMessage(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void _ClearHistory() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public void _ClearCache() {
        webView.post(() -> webView.clearCache(true));
    }

    @JavascriptInterface
    public void _ScrollWithFocus(int top, int bottom, boolean active) {
        this._screenHeight = top;
    }

    @JavascriptInterface
    public void _SetSizeWindow(int width, int height) {
        this._screenHeight = height;
    }

    // Scales the keyboard height to the web page's height and reports it, throttled
    private void onKeyboardHeightChanged(float height, float frame) {
        // Nothing is reported until the page has given its height. For example, a 600 px keyboard
        // on an 1800 px frame with a 900-unit page gives 600 / (1800 / 900) = 300, and a closed
        // keyboard (height 0) reports 0.
        if (_screenHeight == 0) {
            return;
        }
        long currentTime = new Date().getTime();
        float value = 0;
        if (height > 0) {
            value = height / (frame / _screenHeight);
        }
        if ((currentTime - this.lastInvokeMethod) > this.keyboardHeightChangeLimitMs) {
            this.lastInvokeMethod = currentTime;
            this.CallMethod(String.format("_SetKeyBoardSize(%s);", value));
        }
    }

    /**
     * With quoted true, the value is wrapped in single quotes, for example ("set", "abc", true)
     * gives javascript:Mobile.set('abc'). Calls made before isLoadedWeb is true are dropped.
     */
    protected void PostWebviewMessage(String stringScript, Object value, boolean quoted) {
        if(!this.isLoadedWeb){
            return;
        }
        String script = String.format("javascript:Mobile.%s(%s)", stringScript, quoted ? ("'" + value + "'") : value);
        WebView view = webView;
        view.post(()-> {
                view.loadUrl(script);
        });
    }

    /**
     * Same as PostWebviewMessage with quoted false: the value is inserted as written, so it must
     * already be a valid JavaScript expression.
     */
    protected void PostWebviewMessageV2(String stringScript, Object value) {
        if(!this.isLoadedWeb){
            return;
        }
        String script = String.format("javascript:Mobile.%s(%s)", stringScript, value);
        WebView view = webView;
        view.post(()-> {
                view.loadUrl(script);
        });
    }

    /**
     * Unlike the two methods above, this does not check isLoadedWeb.
     */
    protected void CallMethod(String stringScript) {
        String script = String.format("javascript:Mobile.%s", stringScript);
        WebView view = webView;
        view.post(()-> {
                view.loadUrl(script);
        });
    }

}
