/*
 * Declares no fields; OutBoardGetInventoryData extends it and holds the parsed values.
 */
package com.lorvino.pkt.mqtt.response;

public class GetInventoryData {
}
