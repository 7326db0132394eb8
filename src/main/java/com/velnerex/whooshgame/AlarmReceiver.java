/*
 * Broadcast receiver that, on every broadcast, passes its context and intent to
 * ObbDownloader.Client.startDownloadServiceIfRequired with OBBDownloaderService as the service; a
 * NameNotFoundException from that call is printed and otherwise ignored.
 */
package com.velnerex.whooshgame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ObbDownloader.Client.startDownloadServiceIfRequired(context, intent, OBBDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
