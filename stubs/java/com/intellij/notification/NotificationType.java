// Stand-in for IntelliJ's NotificationType: the kind of a balloon notification.
package com.intellij.notification;

public enum NotificationType {
    INFORMATION,
    WARNING,
    ERROR
}
