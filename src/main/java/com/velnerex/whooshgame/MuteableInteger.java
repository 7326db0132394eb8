package com.velnerex.whooshgame;

import androidx.annotation.Keep;

// Mutable holder so an integer value can be passed by reference.

@Keep
class MuteableInteger<T> {
    public Integer Value;

    /**
     * The cast throws ClassCastException unless the value is an Integer or null.
     */
    public MuteableInteger(T value) {
        Value = (Integer) value;
    }
}
