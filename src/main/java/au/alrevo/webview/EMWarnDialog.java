/*
 * Full-screen dialog that shows a web-load error with a reload button, or a progress bar while
 * reloading. _Show calls show() first, so onCreate has bound the three views before ShowDetails
 * sets their text and visibility. Passing SUCCESS_CODE switches to the progress state; any other
 * code shows a Spanish message chosen from WebViewClient error codes or a single HTTP message.
 * Reload clicks go to the OnClick listener, and back presses are ignored so the dialog cannot be
 * dismissed that way.
 */
package au.alrevo.webview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quametro.android_utilities.R;

public class EMWarnDialog extends Dialog {
    /**
     * Not a WebViewClient code; it selects the reloading state: progress bar visible, text and
     * button hidden.
     */
    public static final int SUCCESS_CODE = 1000;
    private final OnClick _listener;
    private TextView _txtErrorDescription;
    private Button _btnReload;
    private ProgressBar _pgrBar;

    public EMWarnDialog(Context context, OnClick listener) {
        super(context, R.style.Dialog);
        _listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_warn_dialog);
        _txtErrorDescription = findViewById(R.id.txtDescriptionError);
        _btnReload = findViewById(R.id.btnReload);
        _pgrBar = findViewById(R.id.progReload);
        _btnReload.setOnClickListener((view) -> this._listener.OnReload());
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void _Show(int code) {
        show();
        ShowDetails(code, false);
    }

    public void _Show(int code, boolean isHTTPCode) {
        show();
        ShowDetails(code, isHTTPCode);
    }

    private void ShowDetails(int code, boolean isHTTPCode) {
        int visibility = View.VISIBLE;
        int progVisibility = View.GONE;
        String description = "";
        if (code == SUCCESS_CODE) {
            progVisibility = View.VISIBLE;
            visibility = View.GONE;
        } else {
            description = isHTTPCode ? GetHTTPDescription(code) : GetDescription(code);
        }
        _txtErrorDescription.setText(description);
        _txtErrorDescription.setVisibility(visibility);
        _btnReload.setVisibility(visibility);
        _pgrBar.setVisibility(progVisibility);
    }

    /**
     * Known WebViewClient errors map to "connection failed", "authentication error", "no internet
     * access" and "connection timed out" in Spanish; any other code falls back to a generic
     * "connection error".
     */
    private String GetDescription(int code) {
        switch (code) {
            case WebViewClient.ERROR_CONNECT:
                return "¡Error al conectar!";
            case WebViewClient.ERROR_AUTHENTICATION:
                return "¡Error de autenticación!";
            case WebViewClient.ERROR_HOST_LOOKUP:
                return "¡Sin acceso a internet!";
            case WebViewClient.ERROR_TIMEOUT:
                return "¡Tiempo de conexión agotado!";
        }
        return "¡Error de conexión!";
    }

    /**
     * The code is ignored; every HTTP error shows the same "page failed to load" text.
     */
    private String GetHTTPDescription(int code) {
        return "¡Error al cargar la página!";
    }

    /**
     * Empty on purpose, so back does not close the dialog; it goes away only when the code
     * dismisses it.
     */
    @Override
    public void onBackPressed() {

    }

    public interface OnClick {
        void OnReload();
    }
}
