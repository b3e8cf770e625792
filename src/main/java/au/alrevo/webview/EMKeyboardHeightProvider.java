package au.alrevo.webview;

import android.graphics.Rect;
import android.view.View;

/**
 * Follows the layout of a window's decor view and reports the keyboard height, in pixels, each
 * time the visible frame changes.
 */
public class EMKeyboardHeightProvider {

    private final View __decorView;
    private final EMIKeyboardHeightListener __listener;
    private final Rect __lastFrame = new Rect();

    public EMKeyboardHeightProvider(View decorView, EMIKeyboardHeightListener listener) {
        __decorView = decorView;
        __listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this::OnLayout);
    }

    private void OnLayout() {
        final Rect frame = new Rect();
        __decorView.getWindowVisibleDisplayFrame(frame);
        if (frame.equals(__lastFrame))
            return;

        __lastFrame.set(frame);
        final int screenHeight = __decorView.getRootView().getHeight();
        __listener.OnKeyboardHeightChanged(Math.max(0, screenHeight - frame.bottom), screenHeight);
    }

    public interface EMIKeyboardHeightListener {
        void OnKeyboardHeightChanged(float height, float frame);
    }
}
