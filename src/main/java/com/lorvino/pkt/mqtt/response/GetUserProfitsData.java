/*
 * Declares no fields; OutBoardGetUserProfitsData extends it and holds the parsed values.
 */
package com.lorvino.pkt.mqtt.response;

public class GetUserProfitsData {
}
