// Stand-in for the platform's message center: SMS messages go to an outbox (also printed).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Sent messages, "sms <phone>: <content>". */
    public static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        Map<String, Object> result = new HashMap<>();
        for (MessageInfo message : messages) {
            String channels = message.getNotifyType() == null ? "" : message.getNotifyType();
            for (Long userId : message.getUserIds()) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
                String phone = user == null ? null : user.getString("phone");
                if (channels.contains(MessageChannels.SMS.getNumber()) && (phone == null || phone.isEmpty())) {
                    result.put("success", false);
                    result.put("message", "no phone number for user " + userId);
                    return result;
                }
                String sent = channels + " " + (phone == null ? userId : phone) + ": " + message.getContent();
                OUTBOX.add(sent);
                System.out.println("[outbox] " + sent);
            }
        }
        result.put("success", true);
        return result;
    }
}
