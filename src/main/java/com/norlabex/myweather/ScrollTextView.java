package com.norlabex.myweather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls across it from right to left, one pass every
 * rndDuration ms, again and again until paused.
 */
public class ScrollTextView extends TextView {

    private Scroller scroller;
    private int rndDuration = 20000;
    private int xPaused = 0;
    private boolean paused = true;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(null);
    }

    /**
     * Starts a pass from the right edge.
     */
    public void startScroll() {
        xPaused = -getWidth();
        paused = true;
        resumeScroll();
    }

    /**
     * Goes on from where the text was paused, at the current rndDuration.
     */
    public void resumeScroll() {
        if (!paused) {
            return;
        }
        setHorizontallyScrolling(true);
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        int scrollingLen = (int) getPaint().measureText(getText().toString()) + getWidth();
        int distance = scrollingLen - (getWidth() + xPaused);
        int duration = scrollingLen > 0 ? (int) ((long) rndDuration * distance / scrollingLen) : 0;
        scroller.startScroll(xPaused, 0, distance, 0, duration);
        invalidate();
        paused = false;
    }

    public void pauseScroll() {
        if (scroller == null || paused) {
            return;
        }
        paused = true;
        xPaused = scroller.getCurrX();
        scroller.abortAnimation();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null && scroller.isFinished() && !paused) {
            startScroll();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public int getRndDuration() {
        return rndDuration;
    }

    public void setRndDuration(int duration) {
        rndDuration = duration;
    }
}
