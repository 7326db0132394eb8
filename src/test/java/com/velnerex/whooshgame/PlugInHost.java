package com.velnerex.whooshgame;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.SimulatedPeripheral;
import stubs.UnityGame;

/**
 * Does the game's part for the tests: an activity, the plug-in, and the calls the game makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlugInHost {

    static final String CONNECT = "onConnectSuccessOrFailCallbackDelegate";
    static final String DISCONNECT = "onDisconnectSuccessOrFailCallbackDelegate";

    Application app;
    Activity activity;
    BTLEManager game;

    @Before
    public void loadPlugIn() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own adapter, as the game's process does when it loads the plug-in
        ReflectionHelpers.setStaticField(BTLEManager.class, "mBluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the recorded calls so that each test's assertions see only its own calls.
        UnityGame.reset();
    }

    @After
    public void stopTimers() {
        // game stays null in tests that never call start().
        if (game != null) {
            game.StopUserNoResponseTimer();
            game.StopScanTimer();
        }
    }

    /** Permissions granted, adapter on, plug-in created. */
    BTLEManager start() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        game = new BTLEManager(activity, "guid");
        return game;
    }

    /** Scans for the type and connects the peripheral as it, as the game's device list does. */
    void connect(SimulatedPeripheral peripheral, EDeviceTypeEnum type) {
        // Advertise before the scan, because the result is put where the next scan finds it.
        peripheral.advertise();
        game.StartScan(type.ordinal());
        game.ConnectDevice(type.ordinal(), peripheral.address);
        // The peripheral hands its callbacks over on the main looper, so the connect completes
        // only here.
        idle();
    }

    /** The adapter changes state and the system tells the registered receivers. */
    void adapterState(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        // The state is set before the broadcast, so a receiver that asks the adapter sees the new
        // state.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device types of the successful connect callbacks, in order. */
    static List<Integer> connectedTypes() {
        List<Integer> types = new ArrayList<>();
        for (UnityGame.Call call : UnityGame.received(CONNECT)) {
            // args[1] is the success or failure ordinal and args[0] is the device type; failures
            // are skipped.
            if (call.args.get(1).equals(ESuccessOrFailEnum.E_Success.ordinal())) {
                types.add((Integer) call.args.get(0));
            }
        }
        return types;
    }

    static List<Integer> types(EDeviceTypeEnum... types) {
        List<Integer> ordinals = new ArrayList<>();
        for (EDeviceTypeEnum type : types) {
            ordinals.add(type.ordinal());
        }
        return ordinals;
    }

    static void assertLastCall(String method, Object... args) {
        List<UnityGame.Call> calls = UnityGame.received();
        // Throws when no call was recorded, since the index is then -1.
        UnityGame.Call last = calls.get(calls.size() - 1);
        // This compares text, so a call must print as the method name followed by the list of its
        // arguments.
        assertEquals(method + Arrays.asList(args), last.toString());
    }

    static void assertFailure(EConnectionFailTypeEnum failType) {
        // A failed connect reports no device type and an empty address.
        assertLastCall(CONNECT, EDeviceTypeEnum.E_DeviceTypeNone.ordinal(), ESuccessOrFailEnum.E_Failure.ordinal(), "", failType.ordinal());
    }
}
