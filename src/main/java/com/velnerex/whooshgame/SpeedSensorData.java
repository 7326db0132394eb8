/*
 * Plain pair of revolution delta and time delta, both zero by default.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class SpeedSensorData {
    int deltaRevolutions;
    float deltaTime;
}
