package com.velnerex.whooshgame;

import androidx.annotation.Keep;

/**
 * SteerData.toString writes the ordinal, so keep this order stable.
 */
@Keep
enum SteerDirectionStatus {

    /**
     * Ordinals 0, 1 and 2. DIR_STRAIGHT is also the default a new SteerData starts with.
     */
    DIR_STRAIGHT,
    DIR_LEFT,
    DIR_RIGHT

}
