// Stand-in for the native Qt player, a host program that is not here. It receives the native
// callbacks of QtMediaSessionBridge and records each one ("pause 42", "seek 42 33000": the command,
// the native pointer and, for a seek, the position), so that a caller can see what reached the
// player. Registered in robolectric.properties.
package nativeplayer;

import com.dalnelix.mymusik.QtMediaSessionBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QtMediaSessionBridge.class)
public class ShadowQtMediaSessionBridge {
    public static final List<String> receivedCalls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOnPlayRequested(long nativePointer) {
        receivedCalls.add("play " + nativePointer);
    }

    @Implementation
    protected static void nativeOnPauseRequested(long nativePointer) {
        receivedCalls.add("pause " + nativePointer);
    }

    @Implementation
    protected static void nativeOnStopRequested(long nativePointer) {
        receivedCalls.add("stop " + nativePointer);
    }

    @Implementation
    protected static void nativeOnNextRequested(long nativePointer) {
        receivedCalls.add("next " + nativePointer);
    }

    @Implementation
    protected static void nativeOnPreviousRequested(long nativePointer) {
        receivedCalls.add("previous " + nativePointer);
    }

    @Implementation
    protected static void nativeOnSeekRequested(long nativePointer, long positionMs) {
        receivedCalls.add("seek " + nativePointer + " " + positionMs);
    }
}
