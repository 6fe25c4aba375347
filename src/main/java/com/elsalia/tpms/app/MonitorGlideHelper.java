package com.elsalia.tpms.app;

import android.view.View;

import com.bumptech.glide.e_2;

public final class MonitorGlideHelper {
    /**
     * Casts the manager that e_2.a returns. A manager of any other type throws ClassCastException.
     */
    public static AppRequestManager from(android.support.v4.app.f fragment) {
        return (AppRequestManager) e_2.a(fragment);
    }

    public static AppRequestManager from(View view) {
        return (AppRequestManager) e_2.a(view);
    }
}
