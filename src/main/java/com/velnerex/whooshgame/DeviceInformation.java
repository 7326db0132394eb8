/*
 * Holds one device's name, id, type, protocol, capability flags and connection state as public
 * mutable fields, and flattens them into a single ':x:'-delimited string. The constructor fills
 * every field with an empty or none value, so a new instance holds no null references, which
 * toString needs because it calls ordinal() on deviceType.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
class DeviceInformation {

    public String deviceName;
    public String deviceUuid;
    public EDeviceTypeEnum deviceType;
    public EHardwareProtocolType hardwareProtocolType;
    public String displayValue;
    public boolean hasPower;
    public boolean hasCadence;
    public boolean hasHeart;
    public boolean hasSpeed;
    public boolean hasControllable;

    public boolean isConnected;

    public DeviceInformation() {

        deviceName = "" ;
        deviceUuid = "" ;
        deviceType = EDeviceTypeEnum.E_DeviceTypeNone;
        hardwareProtocolType =  EHardwareProtocolType.E_ProtocolNone;
        displayValue = "";
        hasPower = false;
        hasCadence = false;
        hasHeart = false;
        hasSpeed = false;
        hasControllable = false;

        isConnected = false;

    }

    @NonNull
    @Override
    public String toString() {

        // Output is 13 fields in fixed order (name, uuid, type ordinal, display value, six flags,
        // then three "none" entries) joined by 12 separators with none trailing.
        String outData = "";
        outData += deviceName; outData += ":x:";
        outData += deviceUuid; outData += ":x:";

        // The type is written as its ordinal, so E_HeartRate encodes as 4, and reordering
        // EDeviceTypeEnum changes every encoded value.
        outData += deviceType.ordinal(); outData += ":x:";
        if (deviceType == EDeviceTypeEnum.E_PowerSource) {
            outData += displayValue; outData += ":x:";
        } else if (deviceType == EDeviceTypeEnum.E_SecondaryPower) {
            outData += displayValue; outData += ":x:";
        } else if (deviceType == EDeviceTypeEnum.E_Cadence) {
            outData += displayValue; outData += ":x:";
        } else if (deviceType == EDeviceTypeEnum.E_HeartRate) {
            outData += displayValue; outData += ":x:";
        } else if (deviceType == EDeviceTypeEnum.E_RunSpeedSensor) {
            outData += displayValue; outData += ":x:";
        } else if (deviceType == EDeviceTypeEnum.E_Treadmill) {
            outData += displayValue; outData += ":x:";
        } else if (deviceType == EDeviceTypeEnum.E_CycleSpeedSensor) {
            outData += displayValue; outData += ":x:";
        } else {
            outData += " "; outData += ":x:";
        }

        outData += hasPower; outData += ":x:";
        outData += hasCadence; outData += ":x:";
        outData += hasHeart; outData += ":x:";
        outData += hasSpeed; outData += ":x:";
        outData += hasControllable; outData += ":x:";
        outData += isConnected; outData += ":x:";
        outData += "none"; outData += ":x:";
        outData += "none"; outData += ":x:";
        outData += "none";
        return outData;
    }
}
