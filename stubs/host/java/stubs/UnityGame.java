// Stand-in for the Unity game's native side: a Robolectric shadow of BTLEManager's five static
// native callbacks. It records each call in order and prints it as the game would receive it.
package stubs;

import com.velnerex.whooshgame.BTLEManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(BTLEManager.class)
public class UnityGame {

    /** One callback as the game received it. */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object... args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    private static final List<Call> received = Collections.synchronizedList(new ArrayList<>());

    /** Every call received so far, in order. */
    public static List<Call> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The calls of one method, in order. */
    public static List<Call> received(String method) {
        List<Call> calls = new ArrayList<>();
        for (Call call : received()) {
            if (call.method.equals(method)) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** Forgets what was received, as a fresh game would. */
    public static void reset() {
        received.clear();
    }

    private static void receive(Call call) {
        received.add(call);
        System.out.println("Unity <- " + call);
    }

    @Implementation
    protected static void onConnectSuccessOrFailCallbackDelegate(int pDeviceType, int pSuccessOrFail, String pDeviceInformation, int pFailType) {
        receive(new Call("onConnectSuccessOrFailCallbackDelegate", pDeviceType, pSuccessOrFail, pDeviceInformation, pFailType));
    }

    @Implementation
    protected static void onDisconnectSuccessOrFailCallbackDelegate(int pDeviceType, int pSuccessOrFail) {
        receive(new Call("onDisconnectSuccessOrFailCallbackDelegate", pDeviceType, pSuccessOrFail));
    }

    @Implementation
    protected static void onSteerModeInput(String pSteerModeData) {
        receive(new Call("onSteerModeInput", pSteerModeData));
    }

    @Implementation
    protected static void onWahooANTCallback(String pSerialNum) {
        receive(new Call("onWahooANTCallback", pSerialNum));
    }

    @Implementation
    protected static void ConnectivityDataCallback(String pMessage) {
        receive(new Call("ConnectivityDataCallback", pMessage));
    }
}
