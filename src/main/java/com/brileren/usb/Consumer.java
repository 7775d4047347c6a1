/*
 * Callback taking one value, used here for seek bar changes.
 */
package com.brileren.usb;

public interface Consumer<T> {
    void accept(T object);
}
