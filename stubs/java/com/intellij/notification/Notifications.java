// Stand-in for IntelliJ's Notifications: Bus.notify shows a balloon; here the notification is printed to
// standard error, where the user of the host sees it.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {
    final class Bus {
        private Bus() {
        }

        public static void notify(Notification notification, Project project) {
            System.err.println("[notification " + notification.getType() + "] "
                + (project == null ? "" : project.getName() + ": ") + notification.getTitle() + ": "
                + notification.getContent());
        }
    }
}
