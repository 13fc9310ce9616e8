package com.lorvino.event;

import org.apache.commons.lang3.g.h_2;
import org.apache.commons.lang3.g.j;

/**
 * Every event class in this package implements this interface and inherits log().
 */
public interface EventBase {
    default void log() {
        String type = h_2.g(this, j.U);
        String debug = "log() called with: this = [" + type + "]";
    }
}
