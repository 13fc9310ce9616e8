/*
 * Common type for event objects; default log() renders the implementing object's fields
 * reflectively as multi-line text.
 */
package com.lorvino.event;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public interface EventBase {
    default void log() {
        String type = ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
        String debug = "log() called with: this = [" + type + "]";
    }
}
