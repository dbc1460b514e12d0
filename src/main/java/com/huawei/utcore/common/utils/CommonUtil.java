package com.huawei.utcore.common.utils;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;

import java.lang.reflect.Constructor;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

/**
 * Small helpers shared by the plug-in.
 */
public class CommonUtil {
    /**
     * Notification group of the plug-in's balloons.
     */
    public static final String NOTIFICATION_GROUP = "DT-Agent";

    /**
     * The current local time in the given pattern, e.g. "yyyy-MM-dd".
     *
     * @param pattern DateTimeFormatter pattern
     * @return formatted time
     */
    public static String getTime(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Builds an instance through the public constructor with the given parameter types.
     *
     * @param clazz class to instantiate
     * @param parameterTypes constructor parameter types
     * @param initArgs constructor arguments, in the same order
     * @param <T> instance type
     * @return the instance, or empty when the class has no such constructor or it fails
     */
    public static <T> Optional<T> getInstance(Class<T> clazz, Class<?>[] parameterTypes, List<Object> initArgs) {
        try {
            Constructor<T> constructor = clazz.getConstructor(parameterTypes);
            return Optional.of(constructor.newInstance(initArgs.toArray()));
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            LogUtil.error("create instance of {} fail", clazz.getName(), e);
            return Optional.empty();
        }
    }

    /**
     * Writes every modified document to disk, in a write action on the UI thread; callable from any
     * thread.
     */
    public static void saveAllDocuments() {
        Application application = ApplicationManager.getApplication();
        Runnable save = () -> application.runWriteAction(() -> FileDocumentManager.getInstance().saveAllDocuments());
        if (application.isDispatchThread()) {
            save.run();
        } else {
            application.invokeAndWait(save);
        }
    }

    /**
     * Whether the host IDE is IntelliJ IDEA.
     *
     * @return true in IntelliJ IDEA
     */
    public static boolean isInIdea() {
        return PlatformUtils.isIntelliJ();
    }

    /**
     * Shows a warning balloon in the project.
     *
     * @param content text
     * @param project project
     */
    public static void notificationWarning(String content, Project project) {
        Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP, NOTIFICATION_GROUP, content,
            NotificationType.WARNING), project);
    }
}
