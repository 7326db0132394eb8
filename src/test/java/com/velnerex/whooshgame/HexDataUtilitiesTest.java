/*
 * Feeds hand-built hex packets to the HexDataUtilities decoders and checks the stored values. It
 * covers how flag bits shift field offsets, that a first crank or wheel reading only sets a
 * baseline, and caps on spikes. It also checks that packets too short for a field leave the last
 * power value in place. The last two tests cover the zero-smoothing helpers and three feature-flag
 * readers.
 */
package com.velnerex.whooshgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedList;

/** The measurement decoders' flag and offset branches, short packets, and the zero smoothing. */
public class HexDataUtilitiesTest {

    /**
     * JUnit builds a new test object for each method, so each test starts with a fresh decoder;
     * within a test, readings build on each other's baselines.
     */
    final HexDataUtilities hex = new HexDataUtilities();

    @Test
    public void cyclingPowerSkipsEveryOptionalFieldBeforeTheCrankData() {
        // flags: pedal balance, accumulated torque, wheel and crank data; 250 W
        String head = "3500" + "FA00" + "32" + "1000" + "0A000000" + "0004";
        hex.CalculateCadenceFrom2A63(head + "0100" + "0004", "");
        assertEquals("the first reading only sets the baseline", 0, (int) hex.cadenceFrom2A63.Value);
        // two revolutions in 1.5 s
        hex.CalculateCadenceFrom2A63(head + "0300" + "000A", "");
        // Event times count 1024 ticks per second: 2 revolutions over (2560 - 1024) / 1024 = 1.5
        // s, times 60, gives 80 rpm.
        assertEquals(80, (int) hex.cadenceFrom2A63.Value);

        hex.CalculatePowerFrom2A63(head, "");
        assertEquals(250, (int) hex.powerFrom2A63.Value);
        // B80B read little-endian is 0x0BB8 = 3000 W, which is above the cap, so 2500 is stored.
        hex.CalculatePowerFrom2A63("0000B80B", "");
        assertEquals("capped", 2500, (int) hex.powerFrom2A63.Value);
        // Only one of the two power bytes is present.
        hex.CalculatePowerFrom2A63("0000FA", "");
        assertEquals("a short packet changes nothing", 2500, (int) hex.powerFrom2A63.Value);
    }

    @Test
    public void speedAndCadenceCrankDataFollowsTheWheelData() {
        // Flags 0x03 mark both wheel and crank data, and the 4-byte wheel count and 2-byte time
        // come before the crank fields.
        String wheel = "03" + "0A000000" + "0004";
        hex.CalculateCadenceFrom2A5B(wheel + "0100" + "0004", "");
        hex.CalculateCadenceFrom2A5B(wheel + "0300" + "000A", "");
        assertEquals(80, (int) hex.cadenceFrom2A5B.Value);
        // twenty revolutions in one second is a spike
        hex.CalculateCadenceFrom2A5B(wheel + "1700" + "000E", "");
        // The count goes from 3 to 0x17 = 23, 20 revolutions, while the time goes from 2560 to
        // 0x0E00 = 3584, one second: 1200 rpm, cut to 500.
        assertEquals("capped", 500, (int) hex.cadenceFrom2A5B.Value);

        // two wheel revolutions of 2.16 m in one second
        hex.CalculateSpeedFrom2A5B("01" + "0A000000" + "0004", "");
        hex.CalculateSpeedFrom2A5B("01" + "0C000000" + "0008", "");
        // The wheel count goes from 10 to 12 and the time from 1024 to 2048, one second: 2 × 2.16
        // m gives 4.32 per second.
        assertEquals(4.32f, hex.speedFrom2A5B.Value, 0.001f);
    }

    @Test
    public void indoorBikeDataFieldsMoveWithTheFlags() {
        // no speed (more data), average speed, cadence 180 half-rpm
        hex.CalculateCadenceFrom2AD2("0700" + "1027" + "B400", "");
        // Flags 0x0007 drop the speed field and add average speed, so cadence 0x00B4 = 180
        // half-rpm is read two bytes later as 90.
        assertEquals(90, (int) hex.cadenceFrom2AD2.Value);

        // every field before power: average speed, cadence, average cadence, 3-byte distance, resistance
        String beforePower = "7F00" + "1027" + "B400" + "B400" + "102700" + "0A00";
        hex.CalculatePowerFrom2AD2(beforePower + "2C01", "");
        // Flags 0x007F put seven fields first, and power 0x012C = 300 follows them.
        assertEquals(300, (int) hex.powerFrom2AD2.Value);
        hex.CalculatePowerFrom2AD2(beforePower + "2C", "");
        assertEquals("a short packet changes nothing", 300, (int) hex.powerFrom2AD2.Value);

        hex.CalculateSpeedFrom2AD2("0000" + "C409", "");
        // 0x09C4 = 2500, which divided by 100 gives 25.
        assertEquals(25, (int) hex.speedFrom2AD2.Value);
        hex.CalculateSpeedFrom2AD2("0100" + "1027", "");
        assertEquals("no speed field with more data set", 25, (int) hex.speedFrom2AD2.Value);
    }

    @Test
    public void heartRateReadsOneOrTwoBytesByItsFlag() {
        // Flag 0 means a one-byte value: 0x8E = 142.
        hex.CalculateHeartFrom2A37("00" + "8E", "");
        assertEquals(142, (int) hex.heartRateFrom2A37.Value);
        hex.CalculateHeartFrom2A37("01" + "2C01", "");
        // Flag bit 0 switches to two bytes: 0x012C = 300.
        assertEquals(300, (int) hex.heartRateFrom2A37.Value);
        hex.CalculateHeartFrom2A37("01" + "2C", "");
        // Unlike the power decoders, a short heart rate packet sets the value to 0 instead of
        // keeping 300.
        assertEquals("too short for its format", 0, (int) hex.heartRateFrom2A37.Value);
    }

    @Test
    public void zeroReadingsFadeUntilTheRecentOnesAreAllZero() {
        MuteableInteger<Integer> stored = new MuteableInteger<>(0);
        LinkedList<Integer> queue = new LinkedList<>();
        hex.CheckZeroValue(10, stored, queue);
        hex.CheckZeroValue(0, stored, queue);
        // A zero after 10 does not drop straight to 0: the stored value eases to 8, then 7.
        assertEquals(8, (int) stored.Value);
        hex.CheckZeroValue(0, stored, queue);
        assertEquals(7, (int) stored.Value);
        for (int i = 0; i < 3; i++) {
            hex.CheckZeroValue(0, stored, queue);
        }
        assertEquals("the 10 has left the five recent readings", 0, (int) stored.Value);
        assertEquals(HexDataUtilities.MAX_QUEUE_COUNT, queue.size());

        MuteableFloat<Float> storedSpeed = new MuteableFloat<>(0f);
        LinkedList<Float> speeds = new LinkedList<>();
        hex.CheckZeroFValue(12.5f, storedSpeed, speeds);
        hex.CheckZeroFValue(0f, storedSpeed, speeds);
        // The float helper eases the same way: 12.5 followed by a zero stores 10.
        assertEquals(10f, storedSpeed.Value, 0.0001f);
    }

    @Test
    public void featureFlagsComeFromTheirOwnWords() {
        FitnessMachineFeatureDataStructure ftms = new FitnessMachineFeatureDataStructure();
        // cadence and power; target power, simulation and spin down in the second word
        ftms.ReadIndoorBykeDataFeature("02400000" + "08A0");
        assertTrue(ftms.CadenceSupported && ftms.PowerMeasurementSupported);
        assertTrue(ftms.PowerTargetSettingSupported && ftms.IndoorBikeSimulationParametersSupported && ftms.SpinDownControlSupported);
        assertFalse(ftms.AverageSpeedSupported || ftms.ResistanceTargetSettingSupported);

        FitnessMachineFeatureDataStructure shortFeature = new FitnessMachineFeatureDataStructure();
        // Only one byte of the second word is present, so no target flag is set.
        shortFeature.ReadIndoorBykeDataFeature("0240000008");
        assertFalse("target flags need their whole word", shortFeature.PowerTargetSettingSupported);

        CyclingPowerFeatureDataStructure power = new CyclingPowerFeatureDataStructure();
        // 0x000C sets bits 2 and 3, wheel and crank data.
        power.ReadCyclingPowerFeature("0C00");
        assertTrue(power.WheelRevolutionDataSupported && power.CrankRevolutionDataSupported);
        assertFalse(power.AccumulatedTorqueSupported);

        CSCFeatureDataStructure csc = new CSCFeatureDataStructure();
        // 0x0002 sets only bit 1, crank data.
        csc.ReadCSCFeature("0200");
        assertTrue(csc.CrankRevolutionDataSupported);
        assertFalse(csc.WheelRevolutionDataSupported);
    }
}
