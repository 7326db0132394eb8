/*
 * Checks that Sterzo angle notifications reach the game as onSteerModeInput strings, in the order
 * sent, and that steering data pairs no further roles.
 */
package com.velnerex.whooshgame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import stubs.SimulatedPeripheral;
import stubs.UnityGame;

/** Steering notifications reach the game as directions. */
public class SteeringTest extends PlugInHost {

    @Test
    public void steeringTurnsReachTheGameInOrder() {
        start();
        SimulatedPeripheral sterzo = SimulatedPeripheral.sterzo("CA:00:00:00:00:01", "STERZO 1");
        connect(sterzo, EDeviceTypeEnum.E_Steering);
        assertEquals(types(EDeviceTypeEnum.E_Steering), connectedTypes());

        // left, inside the dead zone, right
        sterzo.sendSteeringAngle(-20f);
        sterzo.sendSteeringAngle(3f);
        sterzo.sendSteeringAngle(20f);
        PlugInHost.idle();

        List<Object> inputs = UnityGame.received("onSteerModeInput").stream().map(call -> call.args.get(0)).collect(Collectors.toList());
        // Three angles give four inputs: a leading "true:y:0", then left as 1, the 3-degree angle
        // as 0 and right as 2.
        assertEquals(List.of("true:y:0", "false:y:1", "false:y:0", "false:y:2"), inputs);
        assertEquals(types(EDeviceTypeEnum.E_Steering), connectedTypes());
    }
}
