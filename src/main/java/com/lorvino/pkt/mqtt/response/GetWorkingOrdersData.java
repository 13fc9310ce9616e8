/*
 * Declares no fields, so an instance carries no data of its own.
 */
package com.lorvino.pkt.mqtt.response;

public class GetWorkingOrdersData {
}
