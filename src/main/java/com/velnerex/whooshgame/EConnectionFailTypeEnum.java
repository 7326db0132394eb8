/*
 * Reasons a connection can fail, from Bluetooth setup, scanning and connecting to missing user or
 * device responses.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
enum EConnectionFailTypeEnum {

    E_FailTypeNone,
    E_BlutoothCreateFail,
    E_BlutoothInitiateFail,
    E_BluetoothInitFromSaveFail,
    E_BluetoothScanFail,
    E_BluetoothGetArrayFail,
    E_BluetoothConnectFail,
    E_BluetoothBackgroundCheckFail,
    E_UserNoReponse,
    E_DeviceNoResponse

}
