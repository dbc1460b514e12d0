// Stand-in for IntelliJ's JUnitConfiguration: runs the tests of one class (or one method of it) of a module.
package com.intellij.execution.junit;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

public class JUnitConfiguration implements RunConfiguration {
    private final Project project;

    private final Module module;

    private final String testClassName;

    private final String testMethodName;

    public JUnitConfiguration(Project project, Module module, String testClassName, String testMethodName) {
        this.project = project;
        this.module = module;
        this.testClassName = testClassName;
        this.testMethodName = testMethodName;
    }

    @Override
    public Project getProject() {
        return project;
    }

    public Module getModule() {
        return module;
    }

    public String getTestClassName() {
        return testClassName;
    }

    /** The method to run, or null for the whole class. */
    public String getTestMethodName() {
        return testMethodName;
    }

    /** As in the IDE: the class's short name, plus ".method" for a method configuration. */
    @Override
    public String getName() {
        String shortName = testClassName.substring(testClassName.lastIndexOf('.') + 1);
        return testMethodName == null ? shortName : shortName + "." + testMethodName;
    }

    @Override
    public String toString() {
        return "JUnit: " + getName();
    }
}
