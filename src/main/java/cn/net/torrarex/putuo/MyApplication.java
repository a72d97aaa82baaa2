/*
 * Keeps an ordered list of activities through a static instance made on first use, so screens can
 * be closed from the newest back. Callers add and remove entries; the two finish methods drop
 * entries from the end of the list.
 */
package cn.net.torrarex.putuo;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
    private static MyApplication instance;
    private List<Activity> activityList = new LinkedList<Activity>();

    private MyApplication() {
    }

    public static MyApplication getInstance() {
        if (instance == null)
            instance = new MyApplication();

        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void finish() {
        int size = activityList.size();
        // Only drops the newest entry and does not finish that activity; on an empty list this
        // throws IndexOutOfBoundsException.
        activityList.remove(size - 1);
    }

    public void finish(int count) {
        int size = activityList.size();
        // Pops from the end: with [A,B,C] and count 2, C and then B are removed and finished,
        // leaving [A]; a count larger than the list stops when it is empty.
        while(count > 0 && size > 0) {
            --size;
            --count;
            Activity activity = activityList.remove(size);
            activity.finish();
        }
    }

    public Activity getLastActivity() {
        // Throws IndexOutOfBoundsException when no activity is registered.
        return activityList.get(activityList.size() - 1);
    }
}
