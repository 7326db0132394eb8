// Stand-in for the Google Play expansion-file download service and its licence server, which
// can't be had here. The licence is always refused: nothing is downloaded and the service stops.
package com.velnerex.whooshgame;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OBBDownloaderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed()) {
            BTLEConstants.FORCELog("OBBDownloaderService:: licence refused, nothing downloaded");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    // The licence server stand-in refuses every check
    boolean isLicensed() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
