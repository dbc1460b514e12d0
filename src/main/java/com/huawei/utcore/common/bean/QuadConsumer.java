package com.huawei.utcore.common.bean;

/**
 * A consumer of four arguments.
 *
 * @param <A> first argument type
 * @param <B> second argument type
 * @param <C> third argument type
 * @param <D> fourth argument type
 */
@FunctionalInterface
public interface QuadConsumer<A, B, C, D> {
    void accept(A a, B b, C c, D d);
}
