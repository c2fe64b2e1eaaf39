package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Java-facing callback: Java code subclasses it anonymously and overrides {@link #handle}; the SDK
 * takes it as a {@code (Int, String, T) -> Unit}. Written in Java because a Kotlin class exposes
 * {@code invoke} to javac only as a bridge, which an anonymous Java subclass cannot see.
 */
public abstract class Stardust_SDKCallback<T> implements Function3<Integer, String, T, Unit> {
    public abstract void handle(int result, String msg, T data);

    @Override
    public Unit invoke(Integer result, String msg, T data) {
        handle(result, msg, data);
        return Unit.INSTANCE;
    }
}
