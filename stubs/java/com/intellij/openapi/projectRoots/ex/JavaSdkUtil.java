// Stand-in for IntelliJ's JavaSdkUtil: idea_rt.jar's role (runtime helpers for forked runs) is played
// by the classes of this stand-in, so its path is where com.intellij.rt.junit.JUnitStarter was loaded from.
package com.intellij.openapi.projectRoots.ex;

import com.intellij.rt.junit.JUnitStarter;
import com.intellij.util.PathUtil;

public class JavaSdkUtil {
    public static String getIdeaRtJarPath() {
        return PathUtil.getJarPathForClass(JUnitStarter.class);
    }
}
