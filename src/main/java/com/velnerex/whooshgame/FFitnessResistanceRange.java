/*
 * Plain holder for a resistance range: minimum, maximum and step, all zero by default.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class FFitnessResistanceRange {
    public int minResistance = 0;
    public int maxResistance = 0;
    public int incrementResistance = 0;
}
