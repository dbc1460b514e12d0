package com.huawei.utcore.common.bean;

/**
 * A consumer of five arguments.
 *
 * @param <A> first argument type
 * @param <B> second argument type
 * @param <C> third argument type
 * @param <D> fourth argument type
 * @param <E> fifth argument type
 */
@FunctionalInterface
public interface PentConsumer<A, B, C, D, E> {
    void accept(A a, B b, C c, D d, E e);
}
