/*
 * Checks how a saved pairing string is parsed and how one peripheral is shared between several
 * device roles. It works through the PlugInHost helpers, which build the plug-in, scan for and
 * connect simulated peripherals, and read back the callbacks the game would receive. Each test
 * calls start() first, so permissions and the adapter are in place before BTLEManager is built. A
 * save string is a run of records with nine :x:-separated fields each: name, address, a type
 * number, a blank field and five flags.
 */
package com.velnerex.whooshgame;

import static com.velnerex.whooshgame.EDeviceTypeEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import stubs.SimulatedPeripheral;
import stubs.UnityGame;

/** The save-file format and the rules for one peripheral serving several roles. */
public class PairingRulesTest extends PlugInHost {

    static final String TRAINER = "DA:00:00:00:00:01";
    static final String HRM = "DB:00:00:00:00:02";

    @Test
    public void saveFileKeepsTheLastEntryOfEachStoredType() {
        start();
        // Both type-1 records land in the same slot, and the later one wins: the power entry is
        // "Trainer" with its own flags, not "Old".
        game.LoadSaveFile("Old:x:" + TRAINER + ":x:1:x: :x:true:x:false:x:false:x:false:x:false"
                + ":x:Trainer:x:" + TRAINER + ":x:1:x: :x:true:x:true:x:false:x:false:x:true"
                + ":x:Nobody:x::x:4:x: :x:false:x:false:x:true:x:false:x:false"
                + ":x:Run:x:" + HRM + ":x:7:x: :x:false:x:false:x:false:x:true:x:false");
        assertTrue(game.autoConnect && game.autoConnectPower);
        assertFalse("an entry without an address is skipped", game.autoConnectHeart);
        assertEquals("treadmills are not stored", 1, game.autoConnectDeviceList.size());
        DeviceInformation power = game.autoConnectDeviceList.get(E_PowerSource);
        assertEquals("Trainer", power.deviceName);
        assertTrue(power.hasCadence && power.hasControllable);

        // A record cut off after its type field makes the loader index past the end of the split
        // fields, and the exception reaches the caller.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> game.LoadSaveFile("Short:x:" + TRAINER + ":x:1"));
    }

    @Test
    public void savedHeartRateMonitorWithoutPowerPairsAfterThePowerDevice() {
        start();
        SimulatedPeripheral heart = SimulatedPeripheral.heartRateMonitor(HRM, "HRM 1");
        connect(heart, E_HeartRate);
        game.DisconnectDevice(E_HeartRate.ordinal());
        SimulatedPeripheral.powerMeter(TRAINER, "Meter 1");
        game.LoadSaveFile("Meter 1:x:" + TRAINER + ":x:1:x: :x:true:x:false:x:false:x:false:x:false"
                + ":x:HRM 1:x:" + HRM + ":x:4:x: :x:false:x:false:x:true:x:false:x:false");
        game.OnInitialized();
        idle();
        // The first heart-rate success is the manual connect above. After the load, the monitor
        // pairs again only once the power device has, so the order is heart, power, heart.
        assertEquals(types(E_HeartRate, E_PowerSource, E_HeartRate), connectedTypes());
    }

    @Test
    public void anotherRoleOnAPairedPeripheralReusesItsSensor() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42");
        connect(trainer, E_PowerSource);
        game.ConnectDevice(E_HeartRate.ordinal(), TRAINER);
        game.ConnectDevice(E_Steering.ordinal(), TRAINER);
        idle();
        assertEquals(types(E_PowerSource, E_HeartRate, E_Steering), connectedTypes());
        // There are three roles but one deviceList entry, because the later roles reuse the sensor
        // already connected at that address.
        assertEquals(1, game.deviceList.size());

        // steering on the power peripheral is dropped without dropping the link
        game.DisconnectDevice(E_Steering.ordinal());
        idle();
        assertTrue(trainer.isConnected());
    }

    @Test
    public void unpairingPowerUnpairsTheRolesThatDependOnItFirst() {
        start();
        SimulatedPeripheral trainer = SimulatedPeripheral.ftmsTrainer(TRAINER, "KICKR 42");
        connect(trainer, E_PowerSource);
        trainer.sendIndoorBikeData(30f, 90, 200);
        SimulatedPeripheral heart = SimulatedPeripheral.heartRateMonitor(HRM, "HRM 1");
        connect(heart, E_HeartRate);

        game.DisconnectDevice(E_PowerSource.ordinal());
        idle();
        List<Object> unpaired = UnityGame.received(DISCONNECT).stream().map(call -> call.args.get(0)).collect(Collectors.toList());
        // The dependent roles come first in the disconnect callbacks, controllable and cadence,
        // then the heart rate monitor, with power last.
        assertEquals(types(E_Controllable, E_Cadence, E_HeartRate, E_PowerSource), unpaired);
        assertFalse(trainer.isConnected());
        assertFalse("a separate heart rate monitor goes with the power device", heart.isConnected());
    }
}
