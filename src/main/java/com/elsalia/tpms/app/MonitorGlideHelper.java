package com.elsalia.tpms.app;

import android.view.View;

import com.bumptech.glide.Glide;

public final class MonitorGlideHelper {
    /**
     * Casts the manager that Glide.with returns. A manager of any other type throws ClassCastException.
     */
    public static AppRequestManager from(android.support.v4.app.FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager from(View view) {
        return (AppRequestManager) Glide.with(view);
    }
}
