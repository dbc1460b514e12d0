// Stand-in for IntelliJ's ParametersList: an ordered list of command line parameters.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParametersList {
    private final List<String> parameters = new ArrayList<>();

    public void add(String parameter) {
        // A null parameter is dropped silently here, whereas IntelliJ's ParametersList requires a
        // non-null parameter and expands macros in it.
        if (parameter != null) {
            parameters.add(parameter);
        }
    }

    public void addAll(String... newParameters) {
        parameters.addAll(Arrays.asList(newParameters));
    }

    public void addAll(List<String> newParameters) {
        parameters.addAll(newParameters);
    }

    public void clearAll() {
        parameters.clear();
    }

    public List<String> getParameters() {
        return new ArrayList<>(parameters);
    }

    public List<String> getList() {
        return getParameters();
    }

    @Override
    public String toString() {
        return String.join(" ", parameters);
    }
}
