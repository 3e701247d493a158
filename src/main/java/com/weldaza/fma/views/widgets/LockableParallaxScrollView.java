/*
 * Scroll view with two extras: a switch that makes it ignore touches entirely, and a parallax
 * effect applied on every scroll change.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView whose first inner view (the header) scrolls at half speed, and whose scrolling can be
 * switched off, e.g. while an expanded map takes the touches.
 */
public class LockableParallaxScrollView extends ScrollView {

    private boolean scrollingEnabled = true;

    public LockableParallaxScrollView(Context context) {
        super(context);
    }

    public LockableParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, neither method takes the touch, so it goes to the child views instead and
        // no scroll starts.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View content = getChildAt(0);
        // Applies only when the content is a ViewGroup with at least one child. Moving the header
        // down by half the scroll makes it rise at half speed: at 200 px scrolled, it sits 100 px
        // lower than its place.
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            ((ViewGroup) content).getChildAt(0).setTranslationY(t / 2f);
        }
    }
}
