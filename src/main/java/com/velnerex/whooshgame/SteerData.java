package com.velnerex.whooshgame;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
class SteerData {
    /**
     * Stays false unless set, so a fresh SteerData writes "false".
     */
    public boolean isIndicatingSteerFound;
    public SteerDirectionStatus SteerDirection = SteerDirectionStatus.DIR_STRAIGHT;

    /**
     * Field order here is the wire order a reader must split on; the direction goes as its
     * ordinal.
     */
    @NonNull
    @Override
    public String toString() {
        // Values joined with ":y:" as separator
        String ret = ""+isIndicatingSteerFound;
        ret += ":y:";
        // For example, a fresh SteerData turned left gives "false:y:1".
        ret += ""+SteerDirection.ordinal();
        return ret;
    }
}
