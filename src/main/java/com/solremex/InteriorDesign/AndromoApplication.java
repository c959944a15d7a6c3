package com.solremex.InteriorDesign;

import android.app.Application;

/** The app's Application; gives code without a context of its own (the provider's messages) one. */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance returns null until the Application is created.
        instance = this;
    }
}
