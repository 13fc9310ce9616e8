/*
 * Value holder whose equality and hash code compare every field by reflection except name, so
 * entries differing only in name count as equal.
 */
package com.lorvino.pkt.js;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FutureHistory {

    /**
     * Every new instance starts as "F"; because this field takes part in equals, changing it
     * changes which entries match.
     */
    public String type = "F";
    public String name;
    public String id;
    public String futuresCurrentMon;

    // Reflection-based equality that leaves the "name" field out
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj, "name");
    }

    @Override
    public int hashCode() {
        // Leaves name out exactly as equals does, keeping equal objects on equal hashes.
        return HashCodeBuilder.reflectionHashCode(this, "name");
    }
}
