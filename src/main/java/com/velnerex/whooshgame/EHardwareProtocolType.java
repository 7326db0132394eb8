/*
 * Transport used to reach a device: none, Bluetooth, ANT or network.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
enum EHardwareProtocolType {

    E_ProtocolNone,
    E_ProtocolBluetooth,
    E_ProtocolANT,
    E_ProtocolNetwork

}
