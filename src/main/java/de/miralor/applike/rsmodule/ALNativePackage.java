/*
 * Hands React Native's bridge five native modules, each built with the same application context,
 * and contributes no view managers.
 */
package de.miralor.applike.rsmodule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the native modules; the app adds it to its package list.
 */
public class ALNativePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list. New module instances are made on every call, so
        // each bridge that asks gets its own objects.
        return Arrays.asList(
                new ALNativeAQTHelper(reactContext),
                new ALNativeAppQuery(reactContext),
                new ALNativeCreateDevice(reactContext),
                new ALNativeDeviceHelper(reactContext),
                new ALNativeFriendInviteHelper(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The list is empty because the package adds no native UI components.
        return Collections.emptyList();
    }
}
