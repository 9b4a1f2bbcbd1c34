package com.weldalia.mykifamily;

import android.app.Application;

import com.yariksoffice.lingver.Lingver;

public class MyKiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Lingver.init(this, Preferences.getString(getApplicationContext(), "appLanguage", "en"));
    }
}
