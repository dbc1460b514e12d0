// Stand-in for IntelliJ's ModalityState: only the constants the project passes along.
package com.intellij.openapi.application;

public abstract class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState() {
    };

    public static ModalityState defaultModalityState() {
        return NON_MODAL;
    }
}
