// Stand-in for IntelliJ's Notification: a balloon message (group, title, content, type).
package com.intellij.notification;

/**
 * Only holds the four values; IntelliJ's Notification also offers actions, expire and notify.
 */
public class Notification {
    private final String groupId;

    private final String title;

    private final String content;

    private final NotificationType type;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }
}
