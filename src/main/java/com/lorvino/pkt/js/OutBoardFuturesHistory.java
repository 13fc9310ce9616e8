/*
 * Plain record of an entry keyed by id and month; name plays no part in equals or hashCode.
 */
package com.lorvino.pkt.js;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OutBoardFuturesHistory {

    public String id;
    public String name;
    public String month;

    // "name" is left out of the comparison
    @Override
    public boolean equals(Object o) {
        // Two entries with the same id and month are equal whatever their names, and hashCode
        // agrees with that.
        return EqualsBuilder.reflectionEquals(this, o, "name");
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, "name");
    }
}
