/*
 * Exercises BTLEManager as the game sees it, through the host base class, simulated peripherals
 * and the recorded game side. The tests cover start-up and adapter listening, runtime permission
 * requests, and scan lists filtered by device type. They also cover dropping one role of a shared
 * peripheral, reconnecting saved devices, the focus and adapter lifecycle, and the no-response
 * task. Most asynchronous steps are followed by idle() before the assertions that depend on them.
 */
package com.velnerex.whooshgame;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static com.velnerex.whooshgame.EDeviceTypeEnum.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import stubs.SimulatedPeripheral;
import stubs.UnityGame;

/** Start, permissions, scanning, disconnecting and the game's lifecycle. */
public class BTLEManagerTest extends PlugInHost {

    /**
     * One address reused across tests; the last test gives it to a heart rate monitor instead of a
     * meter.
     */
    static final String METER = "AA:00:00:00:00:01";
    /**
     * A saved record in the manager's save text, with fields joined by ":x:" and beginning with
     * the name and address of the meter.
     */
    static final String SAVED_METER = "Meter 1:x:" + METER + ":x:1:x:0 Watt:x:true:x:true:x:false:x:false:x:false";

    @Test
    public void constructorMakesTheInstanceThatListensToTheAdapter() {
        start();
        // GetBTLEManager is expected to return the very manager that start() built.
        assertSame(game, BTLEManager.GetBTLEManager());

        adapterState(BluetoothAdapter.STATE_OFF);
        // An adapter switched off is expected to reach the game as a Bluetooth connect failure,
        // which shows the new instance listens to adapter state.
        assertFailure(EConnectionFailTypeEnum.E_BluetoothConnectFail);
    }

    @Test
    public void permissionAndAdapterChecksFollowTheSystem() {
        // Built directly before any permission is granted, so both checks begin false.
        game = new BTLEManager(activity, "guid");
        assertFalse(game.CheckBluetoothPermission());
        assertFalse(game.CheckLocationPermission());

        // Scanning without permission asks for what is missing
        game.StartScan(E_PowerSource.ordinal());
        // Without permission, StartScan requests the three Bluetooth runtime permissions in this
        // order.
        assertArrayEquals(new String[] {BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        game.RequestLocationPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION);
        assertFalse("the adapter is still off", game.CheckBluetoothPermission());
        game.SetBluetoothEnabled(true);
        assertTrue(game.IsBluetoothEnabled());
        // Only once the permissions are granted and the adapter is on does the Bluetooth check
        // turn true.
        assertTrue(game.CheckBluetoothPermission());
        assertTrue(game.CheckLocationPermission());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(game.IsLocationEnabled());
        // The permission alone is not enough: with location services off, CheckLocationPermission
        // reports false.
        assertFalse(game.CheckLocationPermission());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(game.SupportsBle());
    }

    @Test
    public void scanListsTheDevicesOfTheType() {
        start();
        SimulatedPeripheral.powerMeter(METER, "Assioma Duo").advertise();
        SimulatedPeripheral.powerMeter("AB:00:00:00:00:02", null).advertise();
        SimulatedPeripheral.heartRateMonitor("AC:00:00:00:00:03", "HRM 2").advertise();
        SimulatedPeripheral.treadmill("AD:00:00:00:00:04", "Treadmill").advertise();

        game.StartScan(E_PowerSource.ordinal());
        String scanned = game.GetAllScannedDevices();
        // a name without a digit gets the address start, an unnamed device its type prefix
        assertTrue(scanned, scanned.contains("Assioma Duo AA:0:x:" + METER + ":x:1:x:"));
        assertTrue(scanned, scanned.contains("POWER-AB:0:x:AB:00:00:00:00:02:x:1:x:"));
        assertFalse(scanned, scanned.contains("HRM"));
        // Only the two power meters are listed, with entries separated by ":z:"; the heart rate
        // monitor and the treadmill are filtered out.
        assertEquals(2, scanned.split(":z:").length);

        // power meters are hidden from a treadmill scan
        game.ReScanDevices(E_Treadmill.ordinal());
        scanned = game.GetAllScannedDevices();
        // A rescan with a new type replaces the list, leaving only the treadmill.
        assertTrue(scanned, scanned.startsWith("Treadmill AD:0:x:AD:00:00:00:00:04:x:7:x:"));
        assertEquals(1, scanned.split(":z:").length);

        game.StopScan();
        // StopScan also clears the scan list.
        assertEquals("", game.GetAllScannedDevices());
    }

    @Test
    public void disconnectKeepsAPeripheralThatStillServesAnotherRole() {
        start();
        SimulatedPeripheral meter = SimulatedPeripheral.powerMeter(METER, "Meter 1");
        connect(meter, E_PowerSource);
        meter.sendCyclingPower(200, 90);
        idle();
        // After one cycling power reading, the single meter is expected to fill both the power
        // source and cadence roles.
        assertEquals(types(E_PowerSource, E_Cadence), connectedTypes());

        game.DisconnectDevice(E_Cadence.ordinal());
        idle();
        assertLastCall(DISCONNECT, E_Cadence.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
        // Dropping the cadence role reports success but keeps the link up, because the peripheral
        // still provides power.
        assertTrue(meter.isConnected());
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));

        game.DisconnectDevice(E_PowerSource.ordinal());
        idle();
        assertLastCall(DISCONNECT, E_PowerSource.ordinal(), ESuccessOrFailEnum.E_Success.ordinal());
        // Only when its last role goes is the peripheral itself disconnected, which leaves the
        // connected list empty.
        assertFalse(meter.isConnected());
        assertEquals("", game.GetConnectedDevicesList());
    }

    @Test
    public void savedPowerDeviceConnectsWhenTheGameIsReady() {
        start();
        SimulatedPeripheral meter = SimulatedPeripheral.powerMeter(METER, "Meter 1");

        // The save is loaded first, and OnInitialized then connects the saved meter.
        game.LoadSaveFile(SAVED_METER);
        game.OnInitialized();
        idle();

        assertTrue(meter.isConnected());
        assertEquals(types(E_PowerSource), connectedTypes());
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));
    }

    @Test
    public void savedPowerDeviceFoundAtALaterStartConnectsThroughItsOwnSensor() {
        start();
        game.LoadSaveFile(SAVED_METER);
        game.OnInitialized();
        idle();
        // the meter comes into range only now
        SimulatedPeripheral.powerMeter(METER, "Meter 1");
        // A second OnInitialized retries the saved meter that was out of range the first time.
        game.OnInitialized();
        idle();
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));
    }

    @Test
    public void savedPowerDeviceFoundWhenTheAdapterComesOnConnectsThroughItsOwnSensor() {
        start();
        game.LoadSaveFile(SAVED_METER);
        game.OnInitialized();
        idle();
        SimulatedPeripheral.powerMeter(METER, "Meter 1");
        // Cycling the adapter off and on is the other trigger expected to reconnect the saved
        // meter once it is in range.
        adapterState(BluetoothAdapter.STATE_OFF);
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));
    }

    @Test
    public void focusLossDisconnectsOnceAndFocusReconnects() {
        start();
        game.OnInitialized();
        SimulatedPeripheral meter = SimulatedPeripheral.powerMeter(METER, "Meter 1");
        connect(meter, E_PowerSource);

        game.OnApplicationLostFocus();
        // Focus loss is sent twice, and the failure check below expects exactly one failure to
        // reach the game.
        game.OnApplicationLostFocus();
        idle();
        assertFalse(meter.isConnected());
        // Collects the fourth argument of each connect callback, the failure type, and drops the
        // none entries.
        List<Object> failures = UnityGame.received(CONNECT).stream().map(call -> call.args.get(3))
                .filter(failType -> !failType.equals(EConnectionFailTypeEnum.E_FailTypeNone.ordinal())).collect(Collectors.toList());
        assertEquals(List.of(EConnectionFailTypeEnum.E_BluetoothConnectFail.ordinal()), failures);

        // Regaining focus is expected to reconnect the meter that focus loss dropped.
        game.OnApplicationGainedFocus();
        idle();
        assertTrue(meter.isConnected());
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));

        game.StartScan(E_PowerSource.ordinal());
        // DisconnectOnExit is expected to end both the running scan and every connection.
        game.DisconnectOnExit();
        idle();
        assertFalse(meter.isConnected());
        assertEquals("", game.GetConnectedDevicesList());
        assertEquals("", game.GetAllScannedDevices());
    }

    @Test
    public void adapterOffResetsAndAdapterOnReconnects() {
        start();
        game.OnInitialized();
        SimulatedPeripheral meter = SimulatedPeripheral.powerMeter(METER, "Meter 1");
        connect(meter, E_PowerSource);
        meter.sendCyclingPower(200, 0);
        idle();
        assertEquals(200, game.GetPower());
        // A heart rate scan is left running so that the end of the test can show it restarts after
        // the adapter interrupts it.
        game.StartScan(E_HeartRate.ordinal());

        // The meter is already dropped on TURNING_OFF, before OFF arrives.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(meter.isConnected());
        adapterState(BluetoothAdapter.STATE_OFF);
        assertFailure(EConnectionFailTypeEnum.E_BluetoothConnectFail);
        // After OFF the power reading is reset to -1.
        assertEquals(-1, game.GetPower());

        adapterState(BluetoothAdapter.STATE_ON);
        // ON reconnects the previously connected meter without another OnInitialized.
        assertTrue(meter.isConnected());
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));

        // the scan cut off by the adapter can be started again
        SimulatedPeripheral.heartRateMonitor("AB:00:00:00:00:02", "HRM 2").advertise();
        game.StartScan(E_HeartRate.ordinal());
        // A fresh StartScan lists the new monitor, so the interrupted scan does not block a new
        // one.
        assertTrue(game.GetAllScannedDevices().startsWith("HRM 2:x:"));
    }

    @Test
    public void noResponseStopsScanningAndDisconnectsWhatIsNotPaired() {
        start();
        SimulatedPeripheral paired = SimulatedPeripheral.heartRateMonitor(METER, "HRM 1");
        SimulatedPeripheral second = SimulatedPeripheral.heartRateMonitor("AB:00:00:00:00:02", "HRM 2");
        connect(paired, E_HeartRate);
        // the heart rate role is taken: the second monitor connects without being paired
        connect(second, E_HeartRate);
        assertTrue(second.isConnected());
        game.StartScan(E_HeartRate.ordinal());

        // Running the returned task directly triggers the no-response handling without any wait.
        game.DisconnectAllTask().run();
        idle();
        assertFalse(game.isScanning);
        // The scanner must hold no callbacks, so the scan was stopped at the adapter and not only
        // flagged.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(second.isConnected());
        // Only the unpaired second monitor is dropped; the paired one keeps its connection.
        assertTrue(paired.isConnected());
        assertFailure(EConnectionFailTypeEnum.E_UserNoReponse);
    }
}
