/*
 * Plain holder pairing a badge kind with its count, both kept as strings.
 */
package com.lorvino.pkt.js;

public class BadgeUpdate {
    public String kind;
    public String count;
}
