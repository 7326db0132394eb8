/*
 * Two-value result enum; @Keep keeps it through code shrinking.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

@Keep
enum ESuccessOrFailEnum {
    E_Success,
    E_Failure
}
