/*
 * Source of new Completer instances, with the result type chosen at each call.
 */
package com.obtazo.future;

public interface CompleterFactory
{
    <R> Completer<R> createCompleter();
}
