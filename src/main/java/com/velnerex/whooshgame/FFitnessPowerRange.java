/*
 * Plain holder for a power range: minimum, maximum and step, all zero by default.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class FFitnessPowerRange {
    public int minPower = 0;
    public int maxPower = 0;
    public int incrementPower = 0;
}
