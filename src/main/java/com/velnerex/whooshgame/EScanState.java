/*
 * Three phases of a device scan: none, started and stopped.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
enum EScanState {

    E_ScanNone,
    E_ScanStarted,
    E_ScanStopped

}
