/*
 * Plain record of an option entry whose equality and hash use every field except name.
 */
package com.lorvino.pkt.js;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OptionHistory {

    public String id;
    public String name;
    public String month;
    public String strikePrice;
    public String cp;
    /**
     * type defaults to "O" and takes part in equality, so an entry with another type never equals
     * a default one.
     */
    public String type = "O";

    // "name" is left out of the comparison
    @Override
    public boolean equals(Object o) {
        // Reflection compares id, month, strikePrice, cp and type, and hashCode leaves out the
        // same field, so equal entries hash alike.
        return EqualsBuilder.reflectionEquals(this, o, "name");
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, "name");
    }
}
