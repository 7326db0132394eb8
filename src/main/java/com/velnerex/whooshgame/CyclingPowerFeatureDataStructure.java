/*
 * Decodes a Cycling Power Feature value, given as hex, into one boolean per bit for bits 0-19.
 * ReadCyclingPowerFeature passes up to four bytes through BTLEConstants.GetBinaryFromHex, which
 * reads them little-endian and zero-pads the result to 32 bits. It then reverses that string so
 * character i is bit i. Each set bit switches its flag on; flags are never cleared, so a reused
 * object keeps earlier true values.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class CyclingPowerFeatureDataStructure {
    public boolean PedalPowerBalancedSupported;
    public boolean AccumulatedTorqueSupported;
    public boolean WheelRevolutionDataSupported;
    public boolean CrankRevolutionDataSupported;
    public boolean ExtremeMagnitudesSupported;
    public boolean ExtremeAnglesSupported;
    public boolean TopandBottomDeadSpotAnglesSupported;
    public boolean AccumulatedEnergySupported;
    public boolean OffsetCompensationIndicatorSupported;
    public boolean SensorMeasurementContext;
    public boolean InstantaneousMeasurementDirectionSupported;
    public boolean OffsetCompensationSupported;
    public boolean CyclingPowerMeasurementCharacteristicContentMaskingSupported;
    public boolean MultipleSensorLocationsSupported;
    public boolean CrankLengthAdjustmentSupported;
    public boolean ChainLengthAdjustmentSupported;
    public boolean ChainWeightAdjustmentSupported;
    public boolean SpanLengthAdjustmentSupported;
    public boolean FactoryCalibrationDateSupported;
    public boolean EnhancedOffsetCompensationSupported;

    public void ReadCyclingPowerFeature(String hex)
    {
        // Up to the four bytes of the feature word are parsed; input shorter than four hex
        // characters leaves every flag unchanged.
        if(hex.length() >= 4)
        {
            // For example, "0C000000" is reordered to "0000000C", which is 12 or binary "1100",
            // then padded to 32 characters and reversed. Only indices 2 and 3 then hold "1", so
            // only WheelRevolutionDataSupported and CrankRevolutionDataSupported become true. A
            // two-byte input such as "0C00" gives the same result, while an odd character count
            // makes the byte-pair reordering throw.
            hex = BTLEConstants.ReverseString(BTLEConstants.GetBinaryFromHex(hex.substring(0, Math.min(hex.length(), 8)), 32));

            // The binary string is 32 characters long here, so each index test below reaches its
            // bit; bits 20-31 are not read.
            if(hex.length() >= 1 && hex.substring(0, 1).equals("1")) PedalPowerBalancedSupported = true;
            if(hex.length() >= 2 && hex.substring(1, 2).equals("1")) AccumulatedTorqueSupported = true;
            if(hex.length() >= 3 && hex.substring(2, 3).equals("1")) WheelRevolutionDataSupported = true;
            if(hex.length() >= 4 && hex.substring(3, 4).equals("1")) CrankRevolutionDataSupported = true;

            if(hex.length() >= 5 && hex.substring(4, 5).equals("1")) ExtremeMagnitudesSupported = true;
            if(hex.length() >= 6 && hex.substring(5, 6).equals("1")) ExtremeAnglesSupported = true;
            if(hex.length() >= 7 && hex.substring(6, 7).equals("1")) TopandBottomDeadSpotAnglesSupported = true;
            if(hex.length() >= 8 && hex.substring(7, 8).equals("1")) AccumulatedEnergySupported = true;

            if(hex.length() >= 9 && hex.substring(8, 9).equals("1")) OffsetCompensationIndicatorSupported = true;
            if(hex.length() >= 10 && hex.substring(9, 10).equals("1")) SensorMeasurementContext = true;
            if(hex.length() >= 11 && hex.substring(10, 11).equals("1")) InstantaneousMeasurementDirectionSupported = true;
            if(hex.length() >= 12 && hex.substring(11, 12).equals("1")) OffsetCompensationSupported = true;

            if(hex.length() >= 13 && hex.substring(12, 13).equals("1")) CyclingPowerMeasurementCharacteristicContentMaskingSupported = true;
            if(hex.length() >= 14 && hex.substring(13, 14).equals("1")) MultipleSensorLocationsSupported = true;
            if(hex.length() >= 15 && hex.substring(14, 15).equals("1")) CrankLengthAdjustmentSupported = true;
            if(hex.length() >= 16 && hex.substring(15, 16).equals("1")) ChainLengthAdjustmentSupported = true;

            // Bits 16-19 come from the third input byte, so they stay false when only two bytes
            // are given.
            if(hex.length() >= 17 && hex.substring(16, 17).equals("1")) ChainWeightAdjustmentSupported = true;
            if(hex.length() >= 18 && hex.substring(17, 18).equals("1")) SpanLengthAdjustmentSupported = true;
            if(hex.length() >= 19 && hex.substring(18, 19).equals("1")) FactoryCalibrationDateSupported = true;
            if(hex.length() >= 20 && hex.substring(19, 20).equals("1")) EnhancedOffsetCompensationSupported = true;
        }
    }
}
