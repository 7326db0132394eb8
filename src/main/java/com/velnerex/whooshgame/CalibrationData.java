/*
 * Mutable calibration record of status, speed, and low and high target speeds, all set to zero by
 * the constructor through reset().
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class CalibrationData {
    public int status;
    public int speed;
    public int lowTargetSpeed;
    public int highTargetSpeed;

    public CalibrationData() {
        reset();
    };
    public void reset() {
        status = 0;
        speed = 0;
        lowTargetSpeed = 0;
        highTargetSpeed = 0;
    }
}
