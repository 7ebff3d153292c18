/*
 * Builds a list view with a header, a footer, two items and a counting listener inside a
 * Robolectric activity. It then drives the view with synthetic touch gestures and footer clicks.
 * The refreshes and loads counters show how often each callback fired. The header's state and
 * visible height show what a pull left behind.
 */
package com.alvitra.patient.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A pull past the header starts one refresh and a footer tap one load-more, each held until it is
 * stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    PullToRefreshListView listView;
    XListViewHeader header;
    XListViewFooter footer;
    /**
     * The listener bumps these counters, and JUnit makes a new test instance for each test method,
     * so each test starts them at zero.
     */
    int refreshes;
    int loads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new PullToRefreshListView(activity);
        header = new XListViewHeader(activity);
        footer = new XListViewFooter(activity);
        listView.setHeaderView(header);
        listView.setFooterView(footer);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        listView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(listView);
    }

    /**
     * Dispatches one vertical drag as three events sharing downTime t: down at y=10, a single move
     * to 10+distance 50 ms later, and up at the same spot at 100 ms.
     */
    private void pull(float distance) {
        long t = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }

    @Test
    public void pullingPastTheHeaderRefreshesOnceUntilStopped() {
        // The header's content height is the unit every pull distance is measured in.
        int contentHeight = header.getContentHeight();

        // A pull of exactly one content height fires no refresh, and the header closes back to
        // zero visible height on release.
        pull(contentHeight);
        assertEquals(0, refreshes);
        assertEquals(0, header.getVisibleHeight());

        // A pull of three content heights fires one refresh, and the header stays open at exactly
        // its content height while refreshing.
        pull(contentHeight * 3);
        assertEquals(1, refreshes);
        assertEquals(XListViewHeader.STATE_REFRESHING, header.getState());
        assertEquals(contentHeight, header.getVisibleHeight());

        // Pulling again while the refresh is still running must not call onRefresh a second time.
        pull(contentHeight * 3);
        assertEquals(1, refreshes);

        // Only stopRefresh returns the header to normal and closed, after which the next long pull
        // starts refresh number two.
        listView.stopRefresh();
        assertEquals(XListViewHeader.STATE_NORMAL, header.getState());
        assertEquals(0, header.getVisibleHeight());
        pull(contentHeight * 3);
        assertEquals(2, refreshes);
    }

    @Test
    public void theFooterLoadsMoreOnlyWhileEnabledAndOnceUntilStopped() {
        // Load-more starts disabled, so a footer click does nothing until setPullLoadEnable(true).
        footer.performClick();
        assertEquals(0, loads);

        listView.setPullLoadEnable(true);
        footer.performClick();
        // This second click arrives while the first load is still pending, so it is ignored.
        footer.performClick();
        assertEquals(1, loads);

        // Ending the pending load makes the next click count again.
        listView.stopLoadMore();
        footer.performClick();
        assertEquals(2, loads);

        // Disabling load-more again makes the footer inert, which leaves the count at 2.
        listView.setPullLoadEnable(false);
        footer.performClick();
        assertEquals(2, loads);
    }
}
