/*
 * Contract for reporting an asynchronous outcome: a value on success, otherwise a message.
 */
package com.brarilor.mobile.mathforkids.utils;

public interface Callback<T> {

    void success(T t);

    void failed(String message);
}
