/*
 * Checks ItemAdapter's swipe-to-delete on a laid-out ListView. A 5-pixel move keeps the row's
 * delete view hidden, a 160-pixel leftward move shows it, and clicking it removes the entry from
 * the very list given to the adapter.
 */
package com.jalviria.vacronmoto.util;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalviria.vacronmoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    /**
     * Sends one touch event at horizontal position x, with y fixed at 10 and equal down and event
     * times.
     */
    private static void touch(View row, int action, float x) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void swipeRevealsDeleteAndDeleteRemovesTheEntry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> names = new ArrayList<>(Arrays.asList("one", "two", "three"));
        ListView list = new ListView(activity);
        list.setAdapter(new ItemAdapter(activity, names));
        activity.setContentView(list);
        // Measured and laid out by hand so the ListView creates its row views; getChildAt(1) needs
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        View delete = row.findViewById(R.id.del);
        touch(row, MotionEvent.ACTION_DOWN, 100);
        touch(row, MotionEvent.ACTION_UP, 95);
        assertEquals("a tap is no swipe", View.GONE, delete.getVisibility());

        // Down at 200 and up at 40 is a 160-pixel move to the left, far more than the 5 pixels
        // treated as a tap above.
        touch(row, MotionEvent.ACTION_DOWN, 200);
        touch(row, MotionEvent.ACTION_UP, 40);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // The adapter removes "two" from the caller's list itself and its count drops from 3 to 2.
        assertEquals(Arrays.asList("one", "three"), names);
        assertEquals(2, list.getAdapter().getCount());
    }
}
