/*
 * Reads a CSC Feature value given as hex: the first two bytes are decoded little-endian into 16
 * bits and reversed so that character i is bit i. Bits 0-2 set the three flags, which are only
 * ever set and never cleared.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class CSCFeatureDataStructure {
    public boolean WheelRevolutionDataSupported;
    public boolean CrankRevolutionDataSupported;
    public boolean MultipleSensorLocationsSupported;

    public void ReadCSCFeature(String hex)
    {
        if(hex.length() >= 4)
        {
            hex = BTLEConstants.ReverseString(BTLEConstants.GetBinaryFromHex(hex.substring(0, 4), 16));

            if(hex.length() >= 1 && hex.substring(0, 1).equals("1")) WheelRevolutionDataSupported = true;
            if(hex.length() >= 2 && hex.substring(1, 2).equals("1")) CrankRevolutionDataSupported = true;
            if(hex.length() >= 3 && hex.substring(2, 3).equals("1")) MultipleSensorLocationsSupported = true;

        }
    }
}
