// Stand-in for the platform's websocket push service: pushes go to an outbox (also printed).
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class PushServiceHelper {

    /** Pushed actions, "<action> -> <users>: <arg JSON>". */
    public static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    public static void sendWebSocketAction(String action, Map<String, Object> arg, List<String> userIds) {
        String sent = action + " -> " + userIds + ": " + SerializationUtils.toJsonString(arg);
        OUTBOX.add(sent);
        System.out.println("[push] " + sent);
    }
}
