/*
 * Kinds of device; DeviceInformation encodes one by ordinal, so member order matters.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
enum EDeviceTypeEnum {

    E_DeviceTypeNone,
    E_PowerSource,
    E_Controllable,
    E_Cadence,
    E_HeartRate,
    E_RunSpeedSensor,
    E_CycleSpeedSensor,
    E_Treadmill,
    E_SecondaryPower,
    E_Steering

}
