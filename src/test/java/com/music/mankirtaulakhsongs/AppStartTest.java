/*
 * Checks the main screen after a launcher-style start: the action bar title, the number of track
 * rows and the first row's title.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTitleAndTracks() {
        AppHost host = new AppHost();
        Audio465448 activity = host.startMain().get();
        assertEquals("Mankirt Aulakh Songs", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView create its rows,
        // so the child count and titles can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getChildCount());
        assertEquals("Studio Clip", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
    }
}
