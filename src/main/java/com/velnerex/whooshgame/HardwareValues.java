/*
 * Holds six sensor readings and renders them as one delimited string.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
class HardwareValues {
    public int Power;
    public int Cadence;
    public int HeartRate;

    public float Speed;

    public int SecondaryPower;
    public int SecondaryCadence;

    /**
     * Order is Power, Cadence, HeartRate, Speed, SecondaryPower, SecondaryCadence; for example
     * 200, 90, 140, 30.5, 0, 0 gives 200:y:90:y:140:y:30.5:y:0:y:0.
     */
    @NonNull
    @Override
    public String toString() {
        // Values joined with ":y:" as separator
        String ret = ""+Power;
        ret += ":y:";
        ret += ""+Cadence;
        ret += ":y:";
        ret += ""+HeartRate;
        ret += ":y:";
        ret += ""+Speed;
        ret += ":y:";
        ret += ""+SecondaryPower;
        ret += ":y:";
        ret += ""+SecondaryCadence;
        return ret;
    }
}
