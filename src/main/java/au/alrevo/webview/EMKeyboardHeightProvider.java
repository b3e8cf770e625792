/*
 * Turns each layout pass of a decor view into a keyboard height, root view height minus the
 * visible frame's bottom, and calls the listener only when that value changes; the constructor
 * registers the layout hook at once.
 */
package au.alrevo.webview;

import android.graphics.Rect;
import android.view.View;

/**
 * Follows the layout of a window's decor view and reports the keyboard height, in pixels, each
 * time it changes.
 */
public class EMKeyboardHeightProvider {

    private final View __decorView;
    private final EMIKeyboardHeightListener __listener;
    /**
     * Starts at zero, so a first layout with the keyboard hidden reports nothing.
     */
    private int __lastHeight = 0;

    public EMKeyboardHeightProvider(View decorView, EMIKeyboardHeightListener listener) {
        __decorView = decorView;
        __listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this::OnLayout);
    }

    private void OnLayout() {
        final Rect frame = new Rect();
        __decorView.getWindowVisibleDisplayFrame(frame);
        final int screenHeight = __decorView.getRootView().getHeight();
        // Example: root height 2400 and visible bottom 1500 give 900; a frame reaching past the
        // root clamps to 0.
        final int height = Math.max(0, screenHeight - frame.bottom);
        if (height == __lastHeight)
            return;

        __lastHeight = height;
        __listener.OnKeyboardHeightChanged(height, screenHeight);
    }

    public interface EMIKeyboardHeightListener {
        void OnKeyboardHeightChanged(float height, float frame);
    }
}
