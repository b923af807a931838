/*
 * Keeps a static, app-wide list of activities used as a stack, with the last element as the top.
 * Callers push activities themselves. The finish methods both call Activity.finish and drop
 * entries, and topActivity lets other utilities reach the current screen.
 */
package com.pridato.home.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    private static List<Activity> activities = new ArrayList<>();//堆栈声明定义

    /**
     * 往堆栈中添加Activity
     */
    public static void pushActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 从堆栈中取出顶部的Activity
     */
    public static Activity popActivity() {
        // An empty stack yields null rather than throwing.
        if (activities.size() == 0) return null;
        Activity activity = activities.get(activities.size() - 1);
        activities.remove(activities.size() - 1);
        return activity;
    }

    /**
     * 移除Activity
     */
    public static void removeActivity(Activity activity) {
        if (activity == null) return;
        activities.remove(activity);
    }


    /**
     * 获取堆栈顶部的Activity，但不做出栈操作
     */
    public static Activity topActivity() {
        if (activities.size() == 0) return null;
        return activities.get(activities.size() - 1);
    }

    /**
     * 清除Activity
     */
    public static void finish(Activity activity) {
        if (activity == null) return;
        activity.finish();
        activities.remove(activity);
    }

    /**
     * 清除Activity
     *
     * @param number 清理的页面数量
     */
    public static void finish(int number) {
        if (activities.size() == 0) return;
        // Negative counts and counts larger than the stack are ignored entirely, so nothing is
        // finished partially. With three entries, finish(2) closes and removes the top two, and
        // finish(4) does nothing.
        if (number > activities.size() || number < 0) return;
        for (int i = 0; i < number; i++) {
            int end = activities.size() - 1;
            Activity activity = activities.get(end);
            // Entries that are already finishing are still removed from the list but are not
            // finished twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
            activities.remove(end);
        }
    }

    /**
     * 结束所有Activity
     */
    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
