// Stand-in for the platform's message jet: messages to a page go to an outbox (also printed).
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgSendFactory {

    /** Sent messages, "<identify>: <message>". */
    public static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    private static final MsgSender SENDER = new MsgSender();

    public static MsgSender getSender() {
        return SENDER;
    }

    public static class MsgSender {
        public void send(String identify, String message) {
            String sent = identify + ": " + message;
            OUTBOX.add(sent);
            System.out.println("[msgjet] " + sent);
        }
    }
}
