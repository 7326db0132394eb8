package com.velnerex.whooshgame;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import java.io.File;

@Keep
public class ObbDownloader {

    @Keep
    public static class Client {

        /**
         * Starts serviceClass, handing the alarm's intent on, only when the main expansion file
         * for this versionCode is missing from the app's OBB folder. Returns whether a download
         * was needed.
         */
        public static boolean startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
            // The caller must handle NameNotFoundException.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // With versionCode 1 this gives "main.1.com.velnerex.whooshgame.obb".
            String fileName = "main." + packageInfo.versionCode + "." + context.getPackageName() + ".obb";

            // Only existence is checked, so an empty file still counts as present.
            if (new File(context.getObbDir(), fileName).exists()) {
                return false;
            }

            // The intent is copied before the class is set, so the caller's intent keeps its own
            // component, and its extras go along.
            context.startService(new Intent(intent).setClass(context, serviceClass));
            return true;
        }
    }
}
