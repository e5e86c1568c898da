package com.talnotra.AlfarizkiDev;

import android.app.Application;

/** Runs before any of the app's components when its process starts. */
public class AlfarizkiDevApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
    }
}
