/*
 * Three phases of a connection attempt: none, started and stopped.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
enum EConnectState {

    E_ConnectNone,
    E_ConnectStarted,
    E_ConnectStopped

}
