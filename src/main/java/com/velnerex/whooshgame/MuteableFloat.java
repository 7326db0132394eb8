/*
 * Mutable Float holder whose constructor casts its argument, so a non-Float argument throws.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
class MuteableFloat<T> {
    public Float Value;

    public MuteableFloat(T value) {
        Value = (Float) value;
    }
}
