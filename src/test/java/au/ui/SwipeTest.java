package au.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import au.dranetia.adapter.item.holder.EMBaseHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Swipe gestures (AUSwipe, AUSwipeSpinner) and list holders (EMBaseHolder). */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Drags from (x0, y0) through each point and releases at the last one. */
    private static void drag(View view, float x0, float y0, float... points) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 0; i < points.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i + 10, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
    }

    private static View indicator(Context context) {
        View indicator = new View(context);
        indicator.layout(0, 0, 60, 60);
        return indicator;
    }

    @Test
    public void swipePastHalfTheIndicatorReportsTheSide() {
        View area = new View(context);
        View horizontal = indicator(context);
        List<Integer> sides = new ArrayList<>();
        new AUSwipe(context, area, horizontal, indicator(context), sides::add);

        drag(area, 100, 100, 150, 100, 200, 100); // 50 px past the start, indicator is 60 wide
        drag(area, 100, 100, 150, 100, 170, 100); // 20 px: short of half
        drag(area, 100, 100, 100, 50, 100, 0);    // upwards
        assertEquals(Arrays.asList(1, -2), sides);
        drag(area, 300, 100, 350, 100, 420, 100);
        drag(area, 300, 100, 245, 100);           // a left flick locks its axis and ends there
        assertEquals(Arrays.asList(1, -2, 1), sides);
        assertEquals(0f, horizontal.getX(), 0); // the indicator returns to its place

        AUSwipe blocked = new AUSwipe(context, area, horizontal, indicator(context), sides::add);
        blocked._SetToRight(false);
        drag(area, 100, 100, 150, 100, 200, 100);
        assertEquals(3, sides.size());
    }

    @Test
    public void spinnerMovesThroughItsItemsAndWraps() {
        View area = new View(context);
        AUSwipeSpinner<String> spinner = new AUSwipeSpinner<>(context, area, indicator(context), String::compareTo);
        List<String> selected = new ArrayList<>();
        spinner._SetOnSelectedListener(selected::add);

        spinner._LoadData(Arrays.asList("a", "b", "c"));
        drag(area, 100, 100, 100, 50, 100, 0);     // up: one step back, wraps to the end
        drag(area, 100, 100, 100, 150, 100, 200);  // down: one step on, wraps to the start
        drag(area, 100, 100, 150, 100, 200, 100);  // sideways swipes are off
        assertEquals(Arrays.asList("a", "c", "a"), selected);
        assertEquals("a", spinner._GetSelected());

        drag(area, 100, 100, 100, 150, 100, 200);
        drag(area, 100, 100, 100, 150, 100, 200);
        spinner._LoadData(Arrays.asList("x", "y")); // a shorter list without "c"
        drag(area, 100, 100, 100, 150, 100, 200);
        assertEquals("x", spinner._GetSelected());
    }

    /** A row holder as a list adapter would write it. */
    private static final class NameHolder extends EMBaseHolder<String> {
        String shown;

        NameHolder(View row) {
            super(row);
        }

        @Override
        protected void LoadInfo() {
            shown = _holderInfo.toUpperCase();
        }
    }

    @Test
    public void holderIsFoundFromItsRowAndLoadsItsItem() {
        View row = new View(context);
        NameHolder holder = new NameHolder(row);
        assertSame(holder, row.getTag());
        ((NameHolder) row.getTag())._ConfigureItem("ana");
        assertEquals("ANA", holder.shown);
        assertEquals("ana", holder._GetHolderInfo());
        assertTrue(holder._rootItemView == row);
    }
}
