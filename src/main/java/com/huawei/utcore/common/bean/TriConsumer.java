package com.huawei.utcore.common.bean;

/**
 * A consumer of three arguments, the three-argument form of {@link java.util.function.BiConsumer}.
 *
 * @param <A> first argument type
 * @param <B> second argument type
 * @param <C> third argument type
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
