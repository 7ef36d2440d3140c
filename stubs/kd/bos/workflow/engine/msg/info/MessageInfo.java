// Stand-in for the platform's message center message.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private String notifyType;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private String source;
    private LocaleString messageTag;
    private LocaleString messageSenderName;
    private List<Long> userIds;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setMessageSenderName(LocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    @Override
    public String toString() {
        return type + "/" + source + " [" + messageTag + " from " + messageSenderName + "] " + title + ": " + content
                + " (" + messageTitle + ": " + messageContent + ")";
    }
}
