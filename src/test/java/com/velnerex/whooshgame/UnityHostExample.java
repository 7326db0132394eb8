/*
 * Walks the plug-in through one session the way the game would, printing what it reports rather
 * than asserting. It grants permissions and advertises a trainer and a heart rate monitor, then
 * scans for and connects each one. It then sends live data, writes a grade and an ERG target, and
 * disconnects. Last, it fires the download alarm and builds a Firebase snapshot leaf. Each step
 * that waits on a peripheral callback is followed by idle(), since the peripherals post their
 * callbacks to the main looper.
 */
package com.velnerex.whooshgame;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.snapshot.EmptyNode;
import com.google.firebase.database.snapshot.Node;
import com.google.firebase.database.snapshot.LongNode;
import com.google.firebase.database.snapshot.StringNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.SimulatedPeripheral;

/**
 * The start: does the game's part and no more, against the stand-in trainer and heart rate
 * monitor. Run it with {@code mvn -B test -Dtest=UnityHostExample}; "Unity <-" lines are what
 * the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Both peripherals advertise before any scan, so each StartScan below finds them among its
        // results.
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer("C0:FF:EE:00:00:01", "KICKR 42").advertise();
        SimulatedPeripheral heart = SimulatedPeripheral.heartRateMonitor("C0:FF:EE:00:00:02", "HRM Pro 2").advertise();

        BTLEManager game = new BTLEManager(activity, "game-guid");
        game.OnInitialized();

        game.StartScan(EDeviceTypeEnum.E_PowerSource.ordinal());
        System.out.println("Scanned power: " + game.GetAllScannedDevices());
        game.ConnectDevice(EDeviceTypeEnum.E_PowerSource.ordinal(), trainer.address);
        // Connecting posts the GATT callbacks; idle() runs them, so the power role is paired
        // before the next scan starts.
        idle();
        game.StartScan(EDeviceTypeEnum.E_HeartRate.ordinal());
        game.ConnectDevice(EDeviceTypeEnum.E_HeartRate.ordinal(), heart.address);
        idle();

        trainer.sendIndoorBikeData(32.5f, 90, 250);
        heart.sendHeartRate(142);
        idle();
        // Prints the values the trainer and the monitor just sent, as the plug-in now reports
        // them.
        System.out.println("Power " + game.GetPower() + " W, cadence " + game.GetCadence() + " rpm, heart "
                + game.GetHeart() + " bpm");

        game.WriteGrade(4.5f, 0.004f);
        System.out.println("Grade 4.5 % sent: " + BTLEConstants.BytesToHex(trainer.lastWritten(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)));
        game.SetERGModeState(true);
        game.SetERGPower(200);
        idle();
        System.out.println("ERG 200 W sent: " + BTLEConstants.BytesToHex(trainer.lastWritten(BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT)));

        // Dropping power also drops the roles that depend on it, as PairingRulesTest checks;
        // DisconnectOnExit then runs the exit path.
        game.DisconnectDevice(EDeviceTypeEnum.E_PowerSource.ordinal());
        idle();
        game.DisconnectOnExit();
        idle();

        // An external directory is registered before the alarm broadcast. The broadcast may still
        // start no service, so the result is checked for null.
        ShadowEnvironment.addExternalDir("sdcard");
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Download alarm started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
        if (started != null) {
            // Android runs the started service: the stand-in asks for the licence and is refused
            Robolectric.buildService(OBBDownloaderService.class, started).create().startCommand(0, 1);
        }

        LongNode leaf = new LongNode(42L, new StringNode("first", EmptyNode.INSTANCE));
        // Prints the leaf's value and its hash text under both hash versions; the string node is
        // passed as the leaf's priority.
        System.out.println("Snapshot leaf " + leaf.getValue() + ", hash text V1 " + leaf.getHashRepresentation(Node.HashVersion.V1) + ", V2 " + leaf.getHashRepresentation(Node.HashVersion.V2));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
