// Stand-in for com.ys.myapi.MyManager (the board vendor's system API): a reboot is recorded in
// rebootCount and logged, never done.
package com.ys.myapi;

import android.content.Context;
import android.util.Log;

public class MyManager {
    private static final String TAG = "MyManager";
    private static MyManager instance;

    /** How many times reboot() was called in this process; tests read it (and may reset it). */
    public static volatile int rebootCount = 0;
    /** Whether bindAIDLService has been called on the shared instance. */
    public static volatile boolean bound = false;

    private MyManager() {
    }

    public static synchronized MyManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyManager();
        }
        return instance;
    }

    public void bindAIDLService(Context context) {
        bound = true;
        Log.i(TAG, "bindAIDLService");
    }

    public void reboot() {
        synchronized (MyManager.class) {
            rebootCount++;
        }
        Log.w(TAG, "reboot requested (recorded, not done), count=" + rebootCount + ", bound=" + bound);
    }
}
