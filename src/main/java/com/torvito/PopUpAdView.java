/*
 * Builds a round bubble view and a separate FrameLayout that holds a WebView for the ad page, and
 * leaves window placement to a subclass through three hooks. Every touch on the bubble goes first
 * to onDrag. If that returns false, Android's normal touch handling turns a tap into a click. The
 * click either sets mExpand and calls onExpand then onChange, or collapses the ad through
 * shrinkAds. loadAd builds the page address from the static base, the space id and the testing
 * flag, so setTesting must be called before it.
 */
package com.torvito;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The popup ad: a small bubble that expands into the ad page held by {@link #getExtendedView()}.
 * The owner decides where the windows go through {@link #onExpand()}, {@link #onChange()} and
 * {@link #onDrag(View, MotionEvent)}.
 */
public class PopUpAdView extends FrameLayout {
    private static final String TAG = "[TorviTo]PopUpAdView";
    private static String mAdUrl = "http://www.ads.example/popup/?os=android";
    private static final int SIZE_DP = 60;

    private final String mSpaceId;
    /**
     * Bubble side in pixels: SIZE_DP times the screen density, truncated; at density 1.5 it is 90.
     */
    private final int mSize;
    private final FrameLayout mExtendedView;
    private final WebView mWebView;
    /**
     * When set, loadAd adds test=1 to the address; nothing else reads it.
     */
    private boolean mTesting;
    /**
     * True from an expanding click until the next shrinkAds; the click listener reads it to choose
     * between expanding and collapsing.
     */
    private boolean mExpand;

    public PopUpAdView(Context context, String spaceId) {
        super(context);
        mSpaceId = spaceId;
        mSize = (int) (SIZE_DP * getResources().getDisplayMetrics().density);

        // Placeholder bubble: a solid circle with a word on it.
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(Color.rgb(0xE6, 0x4A, 0x19));
        TextView label = new TextView(context);
        label.setText("AD");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setBackground(bubble);
        addView(label, new LayoutParams(mSize, mSize));

        mWebView = new WebView(context);
        mExtendedView = new FrameLayout(context);
        mExtendedView.addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so View's own touch handling, and with it the
                // click listener below, never sees it; the default false keeps taps clickable.
                return onDrag(v, event);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpand) {
                    shrinkAds(true);
                    return;
                }
                Log.d(TAG, "expand");
                // Set before the hooks run, so onExpand and onChange already see isExpand() as
                // true.
                mExpand = true;
                onExpand();
                onChange();
            }
        });
    }

    /** Called once the ad is expanded, before {@link #onChange()}. */
    protected void onExpand() {
    }

    /** Called when the ad expands or collapses; see {@link #isExpand()}. */
    protected boolean onChange() {
        return false;
    }

    /** Receives every touch on the bubble. */
    protected boolean onDrag(View v, MotionEvent event) {
        return false;
    }

    public void setTesting(boolean testing) {
        mTesting = testing;
    }

    public void loadAd() {
        // With space id abc and testing on, this appends &space_id=abc&test=1 to the base address.
        String url = mAdUrl + "&space_id=" + mSpaceId + (mTesting ? "&test=1" : "");
        Log.d(TAG, "loadAd: " + url);
        mWebView.loadUrl(url);
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public boolean isExpand() {
        return mExpand;
    }

    /**
     * Clears the flag even if it was already false; with notify false, a caller can collapse the
     * ad without triggering onChange.
     */
    public void shrinkAds(boolean notify) {
        mExpand = false;
        if (notify) {
            onChange();
        }
    }

    public FrameLayout getExtendedView() {
        return mExtendedView;
    }

    /** Distance from the screen's bottom edge to the bubble's top edge, where the ad slides from. */
    public Point getExpandLowestPoint() {
        // Reads y from the window params, so this works only after the bubble was added through
        // WindowManager with WindowManager.LayoutParams; for y 100 and a 90-pixel bubble it gives
        // (0, 190).
        return new Point(0, ((WindowManager.LayoutParams) getLayoutParams()).y + mSize);
    }

    /**
     * The nearest side edge for a bubble at offsets x, y from the right and bottom edges, with y
     * kept on screen.
     */
    public Point getEdgePoint(int x, int y) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Turns the right-edge offset into the screen x of the bubble's centre.
        int centre = metrics.widthPixels - x - mSize / 2;
        // A centre in the right half snaps to offset 0, the right edge; otherwise it snaps to
        // width minus size, the left edge. With width 320, size 60 and x 250, the centre is 40, so
        // edgeX is 260.
        int edgeX = centre >= metrics.widthPixels / 2 ? 0 : metrics.widthPixels - mSize;
        // Clamps y into 0 to height minus size, so a negative offset becomes 0.
        int edgeY = Math.max(0, Math.min(y, metrics.heightPixels - mSize));
        return new Point(edgeX, edgeY);
    }
}
