/*
 * A WebView that cooperates with a parent SwipeRefreshLayout so pull-to-refresh starts only once
 * the page has been scrolled to an edge. onOverScrolled records that a scroll was clamped, and
 * onTouchEvent uses that flag and the vertical drag direction to switch the parent on or off.
 * Every event still reaches the base WebView handling.
 */
package com.pridato.home.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainWebView extends WebView {
    /**
     * Set whenever a scroll is clamped on either axis, so reaching a horizontal edge also counts.
     */
    private boolean overScrolled = false;
    private float initY;
    /**
     * Guards against enabling the parent and injecting a DOWN event more than once per gesture.
     */
    private boolean refreshEnabled = false;
    public MainWebView(Context context) {
        super(context);
    }

    public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MainWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedX || clampedY) {
            overScrolled = true;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if(parent instanceof SwipeRefreshLayout){
            if(event.getActionMasked() ==MotionEvent.ACTION_DOWN){
                initY = event.getY();
            }else if(event.getActionMasked() ==MotionEvent.ACTION_MOVE){
                // Example: a DOWN at y=300 then a MOVE at y=280 gives -20, an upward drag, so
                // refresh is switched off and the overscroll flag is cleared.
                if(event.getY()-initY<0){
                    overScrolled = false;
                    refreshEnabled = false;
                    ((SwipeRefreshLayout) parent).setEnabled(false);
                }
                if (overScrolled&&!refreshEnabled){
                    refreshEnabled = true;
                    SwipeRefreshLayout parentView = (SwipeRefreshLayout) parent;
                    parentView.setEnabled(true);
                    // The copied event is turned into a DOWN and sent to both views so the parent
                    // starts tracking the gesture from this point. Dispatching it to this view
                    // runs onTouchEvent again, which resets initY to the current position.
                    MotionEvent motionEvent = MotionEvent.obtain(event);
                    motionEvent.setAction(MotionEvent.ACTION_DOWN);
                    dispatchTouchEvent(motionEvent);
                    parentView.dispatchTouchEvent(motionEvent);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
