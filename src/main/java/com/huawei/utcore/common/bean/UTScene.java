package com.huawei.utcore.common.bean;

import java.util.List;

/**
 * The test-writing scene of one method: test framework and mock framework together, and whether the
 * method's static calls have to be mocked. The scene's name is sent to the server, which picks its
 * prompt by it.
 */
public enum UTScene {
    JUNIT4_MOCKITO,
    JUNIT4_MOCKITO_STATIC,
    JUNIT4_POWERMOCK,
    JUNIT4_JMOCKIT,
    JUNIT5_MOCKITO,
    JUNIT5_MOCKITO_STATIC,
    JUNIT5_JMOCKIT;

    /**
     * Picks the scene of a method.
     *
     * @param language source language (only Java has scenes)
     * @param testFramework chosen test framework; null counts as JUnit 5
     * @param mockFramework chosen mock framework; null counts as Mockito
     * @param staticCallees static methods of other classes the method calls; null counts as none
     * @param privateCallees private methods of its own class the method calls; null counts as none
     * @param supportMockStatic whether Mockito may mock static methods (mockito-inline); without it a
     *     JUnit 4 method with static or private callees falls back to PowerMock, which mocks both
     * @return the scene, never null
     */
    public static UTScene getScene(Language language, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework, List<String> staticCallees, List<String> privateCallees,
        boolean supportMockStatic) {
        boolean junit4 = testFramework == TestFrameworkEnum.JUNIT4;
        MockFrameworkEnum mock = mockFramework == null ? MockFrameworkEnum.MOCKITO : mockFramework;
        boolean hasStatic = staticCallees != null && !staticCallees.isEmpty();
        boolean hasPrivate = privateCallees != null && !privateCallees.isEmpty();
        if (mock == MockFrameworkEnum.JMOCKIT) {
            return junit4 ? JUNIT4_JMOCKIT : JUNIT5_JMOCKIT;
        }
        if (junit4 && (mock == MockFrameworkEnum.POWERMOCK || (!supportMockStatic && (hasStatic || hasPrivate)))) {
            return JUNIT4_POWERMOCK;
        }
        // PowerMock has no JUnit 5 runner: JUnit 5 stays with Mockito, mocking statics where needed.
        if (hasStatic) {
            return junit4 ? JUNIT4_MOCKITO_STATIC : JUNIT5_MOCKITO_STATIC;
        }
        return junit4 ? JUNIT4_MOCKITO : JUNIT5_MOCKITO;
    }
}
