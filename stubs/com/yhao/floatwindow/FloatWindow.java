/**
 * Stand-in for FloatWindow (com.yhao.floatwindow), not served here: one overlay view added
 * through WindowManager (TYPE_APPLICATION_OVERLAY, needs SYSTEM_ALERT_WINDOW). show()/hide()
 * say whether it is wanted; it is then visible on the filtered activities while the app is in
 * front, and on the desktop while the app is in the background if setDesktopShow(true).
 * With MoveType.slide it can be dragged and slides to the nearer side edge on release.
 */
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class FloatWindow {
    /**
     * Only the most recently built window is kept here, and a new build() replaces this reference
     * without removing the earlier overlay, unlike the library, which keeps its windows by tag.
     */
    private static IFloatWindow instance;

    public static IFloatWindow get() {
        return instance;
    }

    public static Builder with(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static class Builder {
        final Context context;
        View view;
        int width = WindowManager.LayoutParams.WRAP_CONTENT, height = WindowManager.LayoutParams.WRAP_CONTENT;
        int x, y, moveType, slideLeftMargin, slideRightMargin;
        long duration = 300;
        TimeInterpolator interpolator = new DecelerateInterpolator();
        boolean filterShow;
        Class<?>[] filter;
        boolean desktopShow;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int screenType, float ratio) {
            x = (int) (screenSize(screenType) * ratio);
            return this;
        }

        public Builder setY(int screenType, float ratio) {
            y = (int) (screenSize(screenType) * ratio);
            return this;
        }

        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            this.moveType = moveType;
            this.slideLeftMargin = slideLeftMargin;
            this.slideRightMargin = slideRightMargin;
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        public Builder setFilter(boolean show, Class<?>... activities) {
            filterShow = show;
            filter = activities;
            return this;
        }

        public Builder setDesktopShow(boolean show) {
            desktopShow = show;
            return this;
        }

        public void build() {
            if (view == null) throw new IllegalArgumentException("View has not been set!");
            instance = new OverlayWindow(this);
        }

        private int screenSize(int screenType) {
            return screenType == Screen.width ? context.getResources().getDisplayMetrics().widthPixels
                    : context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    private static class OverlayWindow extends FrameLayout implements IFloatWindow, Application.ActivityLifecycleCallbacks {
        private final Builder b;
        private final WindowManager wm;
        private final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        private final int touchSlop;
        private boolean wanted = true, added, dragging;
        private int startedActivities;
        private Class<?> current;
        private float downX, downY;
        private int downLpX, downLpY;

        OverlayWindow(Builder b) {
            super(b.context);
            this.b = b;
            wm = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
            touchSlop = ViewConfiguration.get(b.context).getScaledTouchSlop();
            addView(b.view);
            lp.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            lp.format = PixelFormat.TRANSLUCENT;
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.width = b.width;
            lp.height = b.height;
            lp.x = b.x;
            lp.y = b.y;
            ((Application) b.context).registerActivityLifecycleCallbacks(this);
            update();
        }

        @Override
        public void show() {
            wanted = true;
            update();
        }

        @Override
        public void hide() {
            wanted = false;
            update();
        }

        @Override
        public View getView() {
            return b.view;
        }

        private void update() {
            boolean visible = wanted && (startedActivities > 0 ? passesFilter() : b.desktopShow);
            if (visible && !added) {
                try {
                    wm.addView(this, lp);
                    added = true;
                } catch (RuntimeException e) {
                    Log.w("FloatWindow", "悬浮窗添加失败（需要悬浮窗权限）", e);
                }
            }
            if (added) setVisibility(visible ? VISIBLE : GONE);
        }

        private boolean passesFilter() {
            if (b.filter == null || current == null) return true;
            for (Class<?> c : b.filter) {
                if (c.isAssignableFrom(current)) return b.filterShow;
            }
            return !b.filterShow;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Every move type other than slide leaves the window fixed in this stub, whereas the
            // library also lets its other draggable move types be moved by touch.
            if (b.moveType != MoveType.slide) return false;
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getRawX();
                downY = ev.getRawY();
                downLpX = lp.x;
                downLpY = lp.y;
                dragging = false;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                dragging = Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (b.moveType != MoveType.slide) return super.onTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    downLpX = lp.x;
                    downLpY = lp.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    lp.x = downLpX + (int) (ev.getRawX() - downX);
                    lp.y = downLpY + (int) (ev.getRawY() - downY);
                    if (added) wm.updateViewLayout(this, lp);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    slideToEdge();
                    return true;
            }
            return true;
        }

        private void slideToEdge() {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int target = lp.x + getWidth() / 2 < screenWidth / 2 ? b.slideLeftMargin
                    : screenWidth - getWidth() - b.slideRightMargin;
            ValueAnimator animator = ValueAnimator.ofInt(lp.x, target);
            animator.setDuration(b.duration);
            animator.setInterpolator(b.interpolator);
            animator.addUpdateListener(a -> {
                lp.x = (int) a.getAnimatedValue();
                if (added) wm.updateViewLayout(this, lp);
            });
            animator.start();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            current = activity.getClass();
            update();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            current = activity.getClass();
            update();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            update();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
