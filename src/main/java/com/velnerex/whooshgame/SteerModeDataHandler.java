package com.velnerex.whooshgame;

import androidx.annotation.Keep;

/**
 * Turns steering notifications into a direction and reports each one to the game. Angles are in
 * degrees, negative to the left.
 */
@Keep
class SteerModeDataHandler {
    // Angles closer to zero than this still count as straight
    public static final float DEAD_ZONE = 5.0f;

    // Steer mode data: the angle is a little-endian 32-bit float in the first 4 bytes
    public void handleSteering(String hex) {
        // The hex needs at least 8 characters, or substring throws
        // StringIndexOutOfBoundsException. The int's bits are reinterpreted as a float, not
        // converted.
        reportAngle(Float.intBitsToFloat((int) BTLEConstants.GetDecimalFromHex(hex.substring(0, 8))));
    }

    // Steering block: the angle is a little-endian signed 16-bit value in the first 2 bytes
    public void handleJetBlackSteering(String hex) {
        // The short cast sign-extends, so "FFFF" reads 0xFFFF and becomes -1, which falls inside
        // the dead zone and counts as straight.
        reportAngle((short) BTLEConstants.GetDecimalFromHex(hex.substring(0, 4)));
    }

    // Sterzo: the angle is a little-endian signed 16-bit value in the first 2 bytes
    public void handleSterzoSteering(String hex) {
        reportAngle((short) BTLEConstants.GetDecimalFromHex(hex.substring(0, 4)));
    }

    private void reportAngle(float angle) {
        // A new SteerData is already DIR_STRAIGHT, so no branch is needed for the dead zone.
        SteerData steerData = new SteerData();
        // Exactly -5 or 5 already counts as a turn. NaN fails both tests and stays straight.
        if (angle <= -DEAD_ZONE) {
            steerData.SteerDirection = SteerDirectionStatus.DIR_LEFT;
        } else if (angle >= DEAD_ZONE) {
            steerData.SteerDirection = SteerDirectionStatus.DIR_RIGHT;
        }
        BTLEManager.onSteerModeInput(steerData.toString());
    }
}
