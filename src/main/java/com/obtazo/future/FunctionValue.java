/*
 * A Function that returns its fixed value whatever input it gets, null included, so a chain step
 * can swap its result for a constant.
 */
package com.obtazo.future;

/**
 * Ignores its input and returns the value it holds.
 */
public class FunctionValue<T> implements Function<Object, T>
{
    private final T value;

    public FunctionValue(T value)
    {
        this.value = value;
    }

    @Override
    public T run(Object input)
    {
        return value;
    }
}
