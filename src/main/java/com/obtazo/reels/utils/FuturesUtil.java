/*
 * Wraps an already-known value in a FunctionValue future.
 */
package com.obtazo.reels.utils;

import com.obtazo.future.FunctionValue;

public class FuturesUtil {
    public static <T> FunctionValue<T> futureValue(T value) {
        return new FunctionValue<>(value);
    }
}
