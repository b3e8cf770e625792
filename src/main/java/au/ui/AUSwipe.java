/*
 * Turns drags on a view into one-axis swipes. Once a drag moves more than 40 pixels from
 * touch-down, it locks to that axis, testing horizontal first, and an optional indicator view
 * follows the finger, clamped to its own size. On release the indicator returns to its start. If
 * the drag passed half the indicator's size, the listener gets _OnEnd with ±1 for horizontal or ±2
 * for vertical. Drags toward a disabled direction are ignored for the rest of the gesture.
 */
package au.ui;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.Consumer;

public class AUSwipe extends GestureDetector.SimpleOnGestureListener
{

    private boolean __toBottom, __toTop, __toLeft, __toRight, __startedX, __startedY, __ignored;
    private View __indicator, __horizontalIndicator, __verticalIndicator;
    /**
     * __stX/__stY hold the touch-down point, __axisStart the coordinate where the swipe locked,
     * __distance the latest offset from it.
     */
    private float __indicatorStart, __indicatorSize, __axisStart, __stX, __stY, __distance;
    private Consumer<Float> __indicatorAxis;
    private boolean __hasDown;

    protected AUIGestureRecognizer __swListener;

    public AUSwipe(Context context, View viewElem, View horizontalIndicator, View verticalIndicator, AUIGestureRecognizer listener)
    {
        __toBottom = __toTop = __toLeft = __toRight = true; __startedX = __startedY = __hasDown = __ignored = false; __indicatorStart = __indicatorSize = __axisStart = __stX = __stY = __distance = 0f;
        __horizontalIndicator = horizontalIndicator; __verticalIndicator = verticalIndicator; __swListener = listener;

        final GestureDetector gestureDetector = new GestureDetector(context, this);
        viewElem.setOnTouchListener((view, ev) -> {
            // On release with no swipe started and no drag ignored, End returns false and the touch
            // is treated as a click; End also resets __hasDown.
            if( ev.getAction() == MotionEvent.ACTION_UP && !End(__startedX) ){
                return view.performClick();
            }
            return gestureDetector.onTouchEvent(ev);
        });
    }

    @Override
    public boolean onDown(MotionEvent ev)
    {
        __hasDown = true; __startedX = __startedY = __ignored = false; __axisStart = __distance = 0f;
        __stX = ev.getX(); __stY = ev.getY();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY)
    {
        // Without a seen onDown, this point becomes the start and the move is not counted.
        if(!__hasDown){
            onDown(e2);
            return true;
        }else if(__ignored){
            return super.onScroll(e1, e2, distanceX, distanceY);
        }else if(__startedX || __startedY)
        {
            // Offset is measured from where the swipe locked, so the indicator starts at rest;
            // lock at x=150 and finger at 230 gives 80.
            MoveIndicator(__distance = __startedX ? e2.getX() - __axisStart : e2.getY() - __axisStart, __startedX);
            return true;
        }


        float x = e2.getX(), y = e2.getY(), incX = x - __stX, incY = y - __stY;
        // E.g. after _SetToRight(false), a move of +50 on x rejects the drag.
        __ignored = OutOfBounds(__toRight, __toLeft, incX) || OutOfBounds(__toBottom, __toTop, incY);
        // Try a horizontal swipe first, then a vertical one
        if(!__ignored && !Start(x, true)) Start(y, false);

        return true;
    }

    /**
     * Returns false and changes nothing until the offset from touch-down exceeds 40 pixels; then
     * it locks the axis and records the indicator's position and size for MoveIndicator and End.
     */
    private boolean Start(float n, boolean horizontal)
    {
        float inc = n - (horizontal ? __stX : __stY);
        if(Math.abs(inc) <= 40) return false;

        __axisStart = n; __startedX = horizontal; __startedY = !horizontal;

        if( (__indicator = GetIndicator(inc, horizontal)) != null )
        {
            __indicatorStart = horizontal ? __indicator.getX() : __indicator.getY(); __indicatorSize = horizontal ? __indicator.getWidth() : __indicator.getHeight();
            View indicator = __indicator; __indicatorAxis = horizontal ? _n -> indicator.setX(_n) : _n -> indicator.setY(_n);
        }

        return true;
    }

    /**
     * Subclasses may pick an indicator by direction from n; the base ignores n.
     */
    protected View GetIndicator(float n, boolean horizontal){ return horizontal ? __horizontalIndicator : __verticalIndicator; }

    private void MoveIndicator(float n, boolean horizontal)
    {
        if(__indicator == null) return;

        float accAbs = Math.abs(n);

        // Size 100 and n = -130 gives -100.
        n = accAbs>__indicatorSize ? Math.copySign(__indicatorSize,n) : n;

        // java.util.function.Consumer exists from API 24, so older versions call setX/setY
        // directly.
        if(Build.VERSION.SDK_INT >= 24) __indicatorAxis.accept(__indicatorStart + n);
        else if(horizontal) __indicator.setX(__indicatorStart + n);
        else  __indicator.setY(__indicatorStart + n);
    }

    /**
     * Returns the ignored flag when no swipe locked, otherwise true; a horizontal swipe with width
     * 100 ending at -60 reports -1.
     */
    private boolean End(boolean withX)
    {
        __hasDown = false;
        if(!__startedX && !__startedY) return __ignored;

        MoveIndicator(0f, withX);

        if(Math.abs(__distance) > __indicatorSize / 2){
            int side = withX ? __distance < 0 ? -1 : 1 : __distance < 0 ? -2 : 2;
            __swListener._OnEnd(side); return true;
        }
        return !__ignored;
    }

    public void _SetToTop(boolean can){ __toTop = can; }
    public void _SetToBottom(boolean can){ __toBottom = can; }
    public void _SetToLeft(boolean can){ __toLeft = can; }
    public void _SetToRight(boolean can){ __toRight = can; }

    private boolean OutOfBounds(boolean canIncrease, boolean canDecrease, float inc){ return (!canIncrease && inc > 40f) || (!canDecrease && inc < -40f); }
}
