/*
 * Deprecated web-view activity that styles the window from its own EMIWebConfigScreen answers
 * before the rest of onCreate runs. It drops the translucent status bar, lets the window draw the
 * bar background, adds the layout-fullscreen and light-status-bar flags when asked for, and makes
 * the bar transparent.
 */
package au.alrevo.webview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import au.alrevo.EMIWebConfigScreen;
import au.alrevo.EMWebView;

@Deprecated
public abstract class EMFullWebView extends EMWebView implements EMIWebConfigScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int uiOptions=0;
        if (IS_FULL_SCREEN()) {
            uiOptions|=View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        if (IS_BAR_LIGHT()) {
            uiOptions|=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if(uiOptions!=0) {
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // super.onCreate runs only after the window flags are set.
        super.onCreate(savedInstanceState);
    }

}
