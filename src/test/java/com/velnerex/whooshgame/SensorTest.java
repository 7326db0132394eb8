/*
 * Drives the plug-in against simulated trainers, power meters, heart rate monitors, foot pods and
 * treadmills, and checks both what it reports to the game and the bytes it writes. Each test
 * starts the plug-in, connects a peripheral through PlugInHost.connect and has the peripheral send
 * notifications. It then runs the main looper with idle(), because every peripheral callback is
 * posted there. Writes are read back per characteristic from the peripheral's record, so the
 * expected bytes are little-endian.
 */
package com.velnerex.whooshgame;

import static com.velnerex.whooshgame.BTLEConstants.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT;
import static com.velnerex.whooshgame.BTLEConstants.CHARACTERISTIC_MANUFACTURER_NAME_STRING;
import static com.velnerex.whooshgame.BTLEConstants.SERVICE_DEVICE_INFORMATION;
import static com.velnerex.whooshgame.BTLEConstants.TACX_FEC_WRITE_CHARACTERISTIC;
import static com.velnerex.whooshgame.EDeviceTypeEnum.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import stubs.SimulatedPeripheral;
import stubs.UnityGame;

/** Connecting, live data, trainer control, calibration, treadmill and ANT. */
public class SensorTest extends PlugInHost {

    static final String TRAINER = "BA:00:00:00:00:01";
    static final String METER = "BB:00:00:00:00:02";
    static final String HRM = "BC:00:00:00:00:03";
    static final String POD = "BD:00:00:00:00:04";

    /**
     * Each int is narrowed to a byte, so values above 127 such as 0xA4 can be written as plain
     * numbers.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void connectPairsTheTrainerInEveryRoleItServes() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42");
        connect(trainer, E_PowerSource);
        assertEquals(types(E_PowerSource), connectedTypes());
        assertTrue(trainer.isConnected());
        assertTrue(game.IsDeviceConnected(E_PowerSource.ordinal()));

        trainer.sendIndoorBikeData(30f, 90, 200);
        idle();
        // the one trainer also serves cadence and control, but is never its own secondary power
        assertEquals(types(E_PowerSource, E_Cadence, E_Controllable), connectedTypes());
        assertTrue(game.IsDeviceConnected(E_Controllable.ordinal()));
        assertFalse(game.IsDeviceConnected(E_SecondaryPower.ordinal()));
        assertEquals(3, game.GetConnectedDevicesList().split(":x:", -1).length);
    }

    @Test
    public void liveDataReadsBackAsTheDevicesSentIt() {
        start();
        SimulatedPeripheral meter = SimulatedPeripheral.powerMeter(METER, "Meter 1");
        connect(meter, E_PowerSource);
        // Two messages give two crank events, one revolution and 682 time units (61440 / 90,
        // integer division) apart. At 1024 units a second, that is about 90 rpm.
        meter.sendCyclingPower(250, 90);
        meter.sendCyclingPower(250, 90);
        SimulatedPeripheral heart = SimulatedPeripheral.heartRateMonitor(HRM, "HRM 1");
        connect(heart, E_HeartRate);
        heart.sendHeartRate(142);
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42");
        // The trainer is connected in the secondary power role, so its power and cadence show up
        // in the secondary getters.
        connect(trainer, E_SecondaryPower);
        // Cadence goes out in half-rpm units, as 190, and reads back as 95.
        trainer.sendIndoorBikeData(30f, 95, 300);
        SimulatedPeripheral pod = SimulatedPeripheral.footPod(POD, "Stryd 1");
        connect(pod, E_RunSpeedSensor);
        // Speed is sent in metres per second times 256: 10.8 / 3.6 = 3.0, so 768.
        pod.sendRunningSpeed(10.8f, 85);
        idle();

        assertEquals(250, game.GetPower());
        assertEquals(90, game.GetCadence());
        assertEquals(142, game.GetHeart());
        assertEquals(300, game.GetSecondaryPower());
        assertEquals(95, game.GetSecondaryCadence());
        assertEquals(10.8f, game.GetSpeed(), 0.01f);
        // At least one data callback carried the meter's 250 W as its first field, with every
        // other field zero.
        assertTrue(UnityGame.received("ConnectivityDataCallback").stream()
                .anyMatch(call -> call.args.get(0).equals("250:y:0:y:0:y:0.0:y:0:y:0")));

        // Field index 3 of some callback holds the trainer's 30 km/h, which was sent as 3000
        // hundredths.
        assertTrue("the trainer's own speed", UnityGame.received("ConnectivityDataCallback").stream()
                .anyMatch(call -> call.args.get(0).toString().split(":y:")[3].equals("30.0")));

        // 950 rpm goes out as 1900 half-rpm units, but the reported secondary cadence stops at
        // 900.
        trainer.sendIndoorBikeData(30f, 950, 300);
        idle();
        assertEquals("held at the cadence maximum", 900, game.GetSecondaryCadence());
    }

    @Test
    public void ftmsTrainerTakesGradeAndErgAfterTheControlHandshake() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42")
                .offerText(SERVICE_DEVICE_INFORMATION, CHARACTERISTIC_MANUFACTURER_NAME_STRING, BTLEConstants.WHOOSH_TRAINER_NAME);
        connect(trainer, E_PowerSource);
        // request control, then, once granted, the zero grade: 0.2 %, rolling resistance 0.004
        assertArrayEquals(bytes(0x00), trainer.written(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT).get(0));
        // The 20 is 0.2 % in 0.01 % units and the 40 is 0.004 in 0.0001 units; each is a
        // little-endian 16-bit field after op code 0x11.
        assertArrayEquals(bytes(0x11, 0, 0, 20, 0, 40, 0x33), trainer.lastWritten(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT));

        // the first bike data pairs the trainer as the controllable
        trainer.sendIndoorBikeData(30f, 90, 200);
        idle();
        game.WriteGrade(4.5f, 0.004f);
        // 4.5 % becomes 450 = 0x01C2, written low byte first as 0xC2, 0x01; the rolling resistance
        // stays at 40.
        assertArrayEquals(bytes(0x11, 0, 0, 0xC2, 0x01, 40, 0x33), trainer.lastWritten(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT));

        // this maker's trainer takes the power and grade multipliers
        game.SetWhooshTrainerParams(1.5f, 2f);
        // The last bike data carried 200 W, so a power multiplier of 1.5 reads back as 300.
        assertEquals(300, game.GetPower());
        game.WriteGrade(2f, 0.004f);
        // Grade 2 % with a multiplier of 2 goes out as 4 %: 400 = 0x0190, written as 0x90, 0x01.
        assertArrayEquals(bytes(0x11, 0, 0, 0x90, 0x01, 40, 0x33), trainer.lastWritten(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT));

        assertTrue(game.CheckERGMode());
        game.SetERGModeState(true);
        assertTrue(game.GetERGModeState());
        game.SetERGPower(200);
        // Op code 0x05 carries the target power, 200 W, as a little-endian 16-bit value.
        assertArrayEquals(bytes(0x05, 200, 0), trainer.lastWritten(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT));
        int writes = trainer.writeCount();
        game.WriteGrade(3f, 0.004f);
        // While ERG is on, WriteGrade writes nothing, so the peripheral's write count does not
        // change.
        assertEquals("no grade while in ERG", writes, trainer.writeCount());

        // the adapter comes back on: connected again, but its services not yet found
        game.OnInitialized();
        adapterState(BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Sensor sensor = game.pairedList.get(E_Controllable);
        // Tasks run one at a time, at most 20, so the check lands just after the link returns.
        // idle() would also have run the service discovery.
        for (int i = 0; i < 20 && !sensor.isConnected; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(sensor.isConnected && sensor.writeCharacteristic == null);
        assertFalse(game.GetERGModeState());
    }

    @Test
    public void fecTrainerTakesGradeAndErgPages() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.fecTrainer(TRAINER, "Tacx Neo 2T");
        connect(trainer, E_PowerSource);
        // A power meter with the FE-C service pairs as controllable straight away, without waiting
        // for any data.
        assertEquals(types(E_PowerSource, E_Controllable), connectedTypes());

        // track resistance page: grade 4.5 % as (4.5 + 200) * 100, rolling resistance 80, checksum
        game.WriteGrade(4.5f, 0.004f);
        // (4.5 + 200) * 100 = 20450 = 0x4FE2, written as 0xE2, 0x4F; 0x50 is the 80, and page 0x33
        // follows the four leading bytes.
        assertArrayEquals(bytes(0xA4, 0x09, 0x4F, 0x05, 0x33, 0xFF, 0xFF, 0xFF, 0xFF, 0xE2, 0x4F, 0x50, 0x29),
                trainer.lastWritten(TACX_FEC_WRITE_CHARACTERISTIC));

        // target power page: 200 W in quarter watts
        game.SetERGModeState(true);
        game.SetERGPower(200);
        // Page 0x31: 200 W × 4 = 800 = 0x0320, written as 0x20, 0x03 after five 0xFF bytes.
        assertArrayEquals(bytes(0xA4, 0x09, 0x4F, 0x05, 0x31, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x20, 0x03, 0x0A),
                trainer.lastWritten(TACX_FEC_WRITE_CHARACTERISTIC));
    }

    @Test
    public void spinDownFollowsTheTrainersAnswers() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42").spinDownTargets(20, 30);
        connect(trainer, E_PowerSource);
        trainer.sendIndoorBikeData(0f, 0, 0);
        idle();
        assertTrue(game.CheckSpinDown());

        game.RequestSpinDown();
        // Op code 0x13 with 0x01 starts the spin-down. The peripheral answers with success and the
        // targets 2000 and 3000 in 0.01 km/h units.
        assertArrayEquals(bytes(0x13, 0x01), trainer.lastWritten(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT));
        idle();
        assertTrue(game.GetCalibrationState());
        CalibrationData data = game.GetCalibrationData();
        assertEquals(5, data.status);
        assertEquals(20, data.lowTargetSpeed);
        assertEquals(30, data.highTargetSpeed);

        trainer.sendIndoorBikeData(27.5f, 0, 0);
        trainer.sendSpinDownStatus(2);
        idle();
        // 27.5 km/h goes out as 2750 and reads back truncated to 27.
        assertEquals(27, data.speed);
        assertEquals(2, data.status);

        // five seconds after success the calibration ends and the zero grade goes out again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(game.GetCalibrationState());
        assertArrayEquals(bytes(0x11, 0, 0, 20, 0, 40, 0x33), trainer.lastWritten(CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT));
    }

    @Test
    public void treadmillSpeedReadsBackAndItsControlsSendNothing() {
        start();
        SimulatedPeripheral treadmill = SimulatedPeripheral.treadmill(TRAINER, "Treadmill");
        connect(treadmill, E_Treadmill);
        treadmill.sendTreadmillSpeed(12.5f);
        idle();
        assertEquals(12.5f, game.GetSpeed(), 0.001f);

        // the characteristic these write to is hidden by the code, so it is never found
        game.SetTreadmillGrade(2f);
        game.SetTreadmillSpeed(10f);
        game.StepTreadmillGrade(true, true);
        game.StepTreadmillSpeed(false, false);
        idle();
        assertEquals(0, treadmill.writeCount());
    }

    @Test
    public void antCheckSendsNothingToATrainerWithoutTheHiddenCharacteristic() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42");
        connect(trainer, E_PowerSource);
        int writes = trainer.writeCount();

        game.CheckControlViaAnt();
        idle();
        // The count is taken after connecting, so only writes made by the check itself could
        // change it.
        assertEquals(writes, trainer.writeCount());
        assertTrue(UnityGame.received("onWahooANTCallback").isEmpty());
    }
}
