/*
 * Keeps a draggable ad view floating over other apps as a system overlay window, driven entirely
 * through onStartCommand. The first start creates the PopUpAdView subclass, adds it near the
 * bottom-right corner and loads the ad. Later starts only snap it to an edge and show it, or hide
 * it, depending on the SHOW extra. Touches on the view flow into onDragEvent, which moves the
 * window and on release either clicks or springs it to an edge through bounceOnEnd. Expanding adds
 * a second full-screen window that slides up; onChange swaps touch flags and removes that window
 * on collapse, and onDestroy removes both.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

public class PopUpAdService extends Service {
    private static final String TAG = "[TorviTo]PopUpAdService";
    public static final String EVENT_NAME = "State";
    public static final int EVENT_DESTROY = 0;
    public static final int EVENT_START = 1;
    public static final int EVENT_PAUSE = 2;
    public static final int EVENT_RESUME = 3;
    public static final String TEST = "TEST";
    /**
     * Extra key "SHOW"; a missing value counts as true, so a plain restart shows the popup.
     */
    public static final String ORIENTATION_CHANGE = "SHOW";
    /**
     * Passed to PopUpAdView only at creation, so a change affects only the next popup created.
     */
    public static String spaceId = "1";

    /**
     * Doubles as the "already on screen" flag checked in onStartCommand; being static it is shared
     * by every instance in the process, and onDestroy resets it to null.
     */
    private static WindowManager mWindowManager;
    private PopUpAdView mPopup;
    private FrameLayout mExtendedPopup;
    private WindowManager.LayoutParams mParams;
    private WindowManager.LayoutParams mExtendedParams;
    private long mLastPressTime;
    /**
     * Raw pixel distance on each axis below which a release still counts as a tap.
     */
    private int mThreshold = 10;
    private int mInitialX;
    private int mInitialY;
    private float mInitialTouchX;
    private float mInitialTouchY;
    private int mTempX;
    private int mTempY;
    /**
     * Kept across starts, so a null intent from a sticky restart reuses the previous extras.
     */
    private Bundle mExtra;

    public PopUpAdService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mExtra = intent.getExtras();
        }

        // With no extras at all the ad is not a test ad and is shown.
        boolean isTestAd = mExtra != null ? mExtra.getBoolean(TEST) : false;
        boolean show = mExtra != null ? mExtra.getBoolean(ORIENTATION_CHANGE, true) : true;

        // The popup already exists, so no new window is added; it is only snapped or hidden.
        if (mWindowManager != null) {
            if (show) {
                Point point = mPopup.getEdgePoint(mParams.x, mParams.y);
                bounceOnEnd(point);
                mPopup.setVisibility(View.VISIBLE);
            } else {
                mPopup.setVisibility(View.INVISIBLE);
            }

            Log.i(TAG, "PopUpAdService already show");
            // A sticky service may be restarted with a null intent, which the check above handles.
            return START_STICKY;
        }
        Log.d(TAG, "startService:PopUpAdService");
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mPopup = new PopUpAdView(this, spaceId) {
            @Override
            protected void onExpand() {
                mExtendedPopup = mPopup.getExtendedView();
                // The extended window starts at this offset from the bottom and springs down to 0.
                final Point point = mPopup.getExpandLowestPoint();

                mExtendedParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                mExtendedParams.x = 0;
                mExtendedParams.y = point.y;
                mWindowManager.addView(mExtendedPopup, mExtendedParams);

                // Create a system to run the physics loop for a set of springs.
                SpringSystem springSystem = SpringSystem.create();

                // Add a spring to the system.
                final Spring spring = springSystem.createSpring();
                spring.addListener(new SpringListener() {
                    @Override
                    public void onSpringUpdate(Spring spring) {
                        // Updates can still arrive after a collapse or onDestroy removed the view.
                        if (mWindowManager == null || mExtendedPopup == null) return;
                        float val = (float) spring.getCurrentValue();
                        // With point.y = 600 the offset is 600 at val 0, 300 at val 0.5 and 0 at
                        // val 1, so the window slides up until it rests on the bottom edge.
                        mExtendedParams.y = (int) (point.y * (1 - val));

                        Log.d(TAG, "bounce, y: " + mParams.y);
                        mWindowManager.updateViewLayout(mExtendedPopup, mExtendedParams);
                    }

                    @Override
                    public void onSpringAtRest(Spring spring) {
                    }

                    @Override
                    public void onSpringActivate(Spring spring) {
                    }

                    @Override
                    public void onSpringEndStateChange(Spring spring) {
                    }
                });

                // Clamping keeps val from passing 1, so the offset never goes negative.
                spring.setOvershootClampingEnabled(true);
                spring.setVelocity(5);

                SpringConfig config = new SpringConfig(10, 2);
                spring.setSpringConfig(config);

                // Set the spring in motion; moving from 0 to 1
                spring.setEndValue(1);
            }

            @Override
            protected boolean onChange() {
                if (mPopup != null && mWindowManager != null) {
                    if (mPopup.isExpand()) {
                        // While expanded FLAG_NOT_FOCUSABLE is dropped so the popup can take key
                        // events such as back in dispatchKeyEvent, and touches outside it still
                        // reach other windows.
                        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

                        mWindowManager.updateViewLayout(mPopup, mParams);
                    } else {
                        mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        mWindowManager.updateViewLayout(mPopup, mParams);
                        // The extended window is removed and the field nulled, so pending spring
                        // updates and onDestroy skip it.
                        mWindowManager.removeView(mExtendedPopup);
                        mExtendedPopup = null;
                    }
                    return true;
                }
                // False means the service was already torn down and nothing was changed.
                return false;
            }

            @Override
            protected boolean onDrag(View v, MotionEvent event) {
                return PopUpAdService.this.onDragEvent(v, event);
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                try {
                    // Back while expanded collapses the ad and consumes the key; any exception
                    // falls through to normal dispatch.
                    if (mPopup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        mPopup.shrinkAds(true);
                        return true;
                    }
                } catch (Exception e) {
                    //Ignored
                }
                return super.dispatchKeyEvent(event);
            }
        };
        mPopup.setTesting(isTestAd);
        // Wrap-content overlay that is not focusable, so keys keep going to the app underneath
        // until onChange alters the flags.
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mExtendedParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With bottom-right gravity, x and y are offsets from the right and bottom edges, which is
        // why drags subtract the finger delta.
        mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        Point point = mPopup.getEdgePoint(0, 0);
        mParams.x = point.x;
        mParams.y = point.y;
        mParams.windowAnimations = android.R.style.Animation_Dialog;
        mWindowManager.addView(mPopup, mParams);
        // Loading starts only after the view is attached to the window manager.
        mPopup.loadAd();
        return START_STICKY;
    }

    /**
     * Moves the popup linearly from its current spot to point as the spring runs from 0 to 1; for
     * example start x 40 and point.x 0 give diffX 40, so val 0.5 puts x at 20.
     */
    private void bounceOnEnd(Point point) {
        final int startBounceX = mParams.x;
        final int startBounceY = mParams.y;
        final int diffX = startBounceX - point.x;
        final int diffY = startBounceY - point.y;

        // Create a system to run the physics loop for a set of springs.
        SpringSystem springSystem = SpringSystem.create();

        // Add a spring to the system.
        final Spring spring = springSystem.createSpring();
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // Stops updates once onDestroy has cleared the window manager.
                if (mWindowManager == null) return;
                float val = (float) spring.getCurrentValue();
                mParams.x = (int) (startBounceX - diffX * val);
                mParams.y = (int) (startBounceY - diffY * val);

                mWindowManager.updateViewLayout(mPopup, mParams);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
            }

            @Override
            public void onSpringActivate(Spring spring) {
            }

            @Override
            public void onSpringEndStateChange(Spring spring) {
            }
        });

        int tension = 10;
        int friction = 1;
        // Friction rises from 1 to 10 when the window sits at mTempX/mTempY, damping the bounce.
        if (mParams.x == mTempX && mParams.y == mTempY) {
            friction = 10;
        }

        spring.setOvershootClampingEnabled(true);
        spring.setVelocity(10);

        SpringConfig config = new SpringConfig(tension, friction);
        spring.setSpringConfig(config);
        spring.setEndValue(1);
    }

    /**
     * Drag handler fed by PopUpAdView; it returns true for every event, so the view never sees
     * them itself.
     */
    private boolean onDragEvent(View v, MotionEvent event) {
        long currentTime = System.currentTimeMillis();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastPressTime = currentTime;
                mInitialX = mParams.x;
                mInitialY = mParams.y;
                mInitialTouchX = event.getRawX();
                mInitialTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release within 500 ms that moved under mThreshold on both axes; it
                // triggers a click and skips the edge snap.
                if (currentTime - mLastPressTime < 500
                        && Math.abs(mInitialTouchX - event.getRawX()) < mThreshold
                        && Math.abs(mInitialTouchY - event.getRawY()) < mThreshold) {
                    Log.d(TAG, "onClick");
                    mPopup.performClick();
                    break;
                }
                Point point = mPopup.getEdgePoint(mParams.x, mParams.y);
                bounceOnEnd(point);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger 30 px right gives a raw delta of +30, so x falls by 30; since
                // x is measured from the right edge, the window follows the finger.
                mParams.x = mInitialX - (int) (event.getRawX() - mInitialTouchX);
                mParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
                mWindowManager.updateViewLayout(mPopup, mParams);
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "stopService:PopUpAdService");
        // Runs only if a popup was created; clearing mWindowManager lets the next start build a
        // fresh one.
        if (mPopup != null) {
            mPopup.stopLoading();
            mWindowManager.removeView(mPopup);
            if (mExtendedPopup != null) {
                mWindowManager.removeView(mExtendedPopup);
            }
            mWindowManager = null;
            mPopup = null;
        }
    }
}
