/*
 * Stand-in for Capacitor's Plugin base class: the activity and context a plugin works in.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }
}
