/*
 * Keeps process-wide state for the app: the Application object as a static context, one shared
 * ApiResponse that screens such as OfficerActivity read back, and public static flags and ids that
 * any class can set. onCreate records the instance and then runs AppInitializer, and
 * showErrorToast builds a long red toast on that context.
 */
package com.telderix.mobile.hke;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import startup.AppInitializer;

import model.ApiResponse;

public class MyApplication extends android.app.Application {

    // Store values during this lifecycle
    public static boolean nightModeChanged = false;
    /**
     * The settings screen sets both flags to true when night mode or the language changes; nothing
     * here resets them.
     */
    public static boolean languageChanged = false;

    private static MyApplication instance;
    private static final String TAG = MyApplication.class.getName();

    // Data
    private static ApiResponse appData = new ApiResponse();

    public static boolean pendingRefresh = false;
    public static boolean pendingReload = false;

    public static boolean pendingSync = false;
    public static boolean pendingUpdate = false;

    public static String pendingStockCode, selectedWatchlistName, tradeWatchlistId, selectedWatchlistId;


    public static Context getAppContext() {
        return instance;
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before AppInitializer.init runs, so getAppContext already returns this object
        // during that call.
        instance = this;
        AppInitializer.init(this);
    }


    /**
     * Starts as an empty ApiResponse, so callers get a non-null object unless setAppData(null) is
     * called.
     */
    public static ApiResponse getAppData() {
        return appData;
    }

    public static void setAppData(ApiResponse data) {
        appData = data;
    }


    /**
     * Needs onCreate to have run, because instance is the toast's context; the toast view is
     * coloured dark red and its message text white.
     */
    public static void showErrorToast(String msg) {

        Toast toast = Toast.makeText(instance, msg, Toast.LENGTH_LONG);

        View view = toast.getView();
        view.setBackgroundColor(ContextCompat.getColor(instance, android.R.color.holo_red_dark));
        TextView messageTextView = view.findViewById(android.R.id.message);
        messageTextView.setTextColor(ContextCompat.getColor(instance, android.R.color.white));
        toast.show();
    }

}
