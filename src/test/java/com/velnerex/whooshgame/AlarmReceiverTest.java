/*
 * Sends the alarm broadcast twice under Robolectric. The first time no expansion file exists, and
 * the download service is expected to start. After the file is created, the second broadcast is
 * expected to start nothing.
 */
package com.velnerex.whooshgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The download alarm starts the download service only while the expansion file is missing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmStartsTheDownloadOnlyWithoutTheExpansionFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's shared storage, where the OBB folder lives
        ShadowEnvironment.addExternalDir("sdcard");
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // Broadcasts are delivered on the main looper, so it is idled before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());

        // The name follows the pattern main.versionCode.package.obb that
        // startDownloadServiceIfRequired looks for, here with versionCode 1.
        File obb = new File(app.getObbDir(), "main.1.com.velnerex.whooshgame.obb");
        obb.createNewFile();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes from a queue, and the first start was already taken, so
        // null means the second broadcast started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
