/*
 * Drives PopUpAdService through a Robolectric ServiceController and checks the windows it adds by
 * reading them from the shadow WindowManager. Each test gets a fresh service started with the TEST
 * extra and destroyed afterwards. The helpers feed touches to the bubble and run the main looper
 * so that snapping and sliding can finish before positions are checked.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopUpAdServiceTest {
    private ServiceController<PopUpAdService> mController;

    @Before
    public void startPopup() {
        mController = start(new Intent().putExtra(PopUpAdService.TEST, true));
    }

    @After
    public void stopPopup() {
        mController.destroy();
    }

    private ServiceController<PopUpAdService> start(Intent intent) {
        return Robolectric.buildService(PopUpAdService.class, intent).create().startCommand(0, 1);
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) mController.get().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    private PopUpAdView popup() {
        // Assumes the bubble is the first window added, ahead of any expanded page.
        return (PopUpAdView) windows().get(0);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static void settle() {
        // Runs tasks posted up to 10 s ahead, so delayed moves settle before the assertions.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with meta state 0.
        popup().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startAddsOnePopupAtTheEdgeAndLoadsTheTestAd() {
        assertEquals(1, windows().size());
        WindowManager.LayoutParams params = params(popup());
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // The WebView is child 0 of the extended view, as PopUpAdView's constructor adds it.
        WebView page = (WebView) popup().getExtendedView().getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("space_id=" + PopUpAdService.spaceId) && url.contains("test=1"));
    }

    @Test
    public void repeatedStartHidesOrShowsTheSameWindow() {
        View popup = popup();
        mController.withIntent(new Intent().putExtra(PopUpAdService.ORIENTATION_CHANGE, false)).startCommand(0, 2);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // A sticky restart keeps the last extras.
        mController.get().onStartCommand(null, 0, 3);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // An intent without ORIENTATION_CHANGE makes the same window visible again rather than
        // adding a second one.
        mController.withIntent(new Intent()).startCommand(0, 4);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(1, windows().size());
    }

    @Test
    public void dragMovesThePopupThenSnapsItToTheNearestSide() {
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 250, 350);
        // Moving the finger 50 left and 50 up raises x and y by 50 each, so both offsets grow
        // toward the left and the top.
        assertEquals(50, params(popup()).x);
        assertEquals(50, params(popup()).y);
        touch(MotionEvent.ACTION_UP, 250, 350);
        settle();
        // Released in the right half, the bubble snaps to x 0 and keeps its y of 50.
        assertEquals(0, params(popup()).x);
        assertEquals(50, params(popup()).y);

        // Released in the left half, it goes to the left edge.
        touch(MotionEvent.ACTION_DOWN, 250, 350);
        touch(MotionEvent.ACTION_MOVE, 50, 350);
        touch(MotionEvent.ACTION_UP, 50, 350);
        settle();
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Moving 200 further left makes x 250, and the snap then puts x at width minus bubble
        // width.
        assertEquals(metrics.widthPixels - popup().getWidth(), params(popup()).x);
    }

    @Test
    public void tapExpandsTheAdAndTapOrBackCollapsesIt() {
        PopUpAdView popup = popup();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // A tap at a single point counts as a click, so the extended page gets its own window.
        assertEquals(2, windows().size());
        FrameLayout extended = popup.getExtendedView();
        // The page starts one bubble height down and slides to 0 once the looper settles.
        assertEquals(popup.getHeight(), params(extended).y);
        settle();
        assertEquals(0, params(extended).y);
        // When expanded, the bubble loses FLAG_NOT_FOCUSABLE, so the Back key dispatched next can
        // reach it.
        assertEquals(0, params(popup).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // A Back ACTION_DOWN alone is enough to collapse the ad and remove the page window.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(popup.isExpand());
        assertEquals(1, windows().size());
        assertTrue((params(popup).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        popup.performClick();
        assertEquals(2, windows().size());
        // A second click goes through shrinkAds(true) and removes the page window.
        popup.performClick();
        assertEquals(1, windows().size());
    }

    @Test
    public void destroyRemovesTheWindowsAndALaterStartBuildsAFreshPopup() {
        PopUpAdView old = popup();
        // The ad is expanded first so the test shows that destroy removes both windows.
        popup().performClick();
        mController.destroy();
        assertTrue(windows().isEmpty());

        // Started without TEST; the test then checks that a new bubble instance is built rather
        // than the old one reused.
        mController = start(new Intent());
        assertEquals(1, windows().size());
        assertNotSame(old, popup());
    }
}
