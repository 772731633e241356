/*
 * Chain API where each method attaches one callback to this future and returns a new future for
 * its outcome; error variants pick failures by their declared exception type.
 */
package com.obtazo.future;

public interface IFuture<T> extends Skippable
{
    IFuture<Void> consume(Consumer<? super T> func);

    <E extends Exception> IFuture<T> consumeError(Consumer<E> func);

    <R> IFuture<R> flatMap(FunctionWait<? super T, ? extends R> func);

    <E extends Exception> IFuture<T> flatMapError(FunctionWait<E, ? extends T> func);

    IFuture<T> flatMapWhenComplete(FunctionWait<Void, ?> func);

    <R> IFuture<R> map(Function<? super T, ? extends R> func);

    <E extends Exception> IFuture<T> mapError(Function<E, ? extends T> func);

    IFuture<Void> run(Runnable func);

    IFuture<T> whenComplete(Runnable func);
}
