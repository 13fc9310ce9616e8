/*
 * Empty class with no fields or methods.
 */
package com.lorvino.pkt.js;

public class LoginCallback{



}
