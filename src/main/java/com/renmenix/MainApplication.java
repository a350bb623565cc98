/*
 * Sets up the application's single React Native host and loads native libraries when the process
 * starts. The host is created once per application and returned on every getReactNativeHost call.
 * Developer support is off, and it supplies the core React Native modules plus the
 * offer-notification module. SoLoader is initialized in onCreate with the merged library mapping;
 * a failed load is rethrown unchecked, so the app stops at startup.
 */
package com.renmenix;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Order matters only for lookup; OfferNotificationPackage is what puts
            // OfferNotificationHelper into the module registry that JavaScript calls.
            return Arrays.asList(new MainReactPackage(), new OfferNotificationPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
