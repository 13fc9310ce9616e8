/*
 * Plain holder for data to sign, with method preset to P1.
 */
package com.lorvino.pkt;

public class Signature
{
	public String seqno;            // 資料序號
	public String idno;             // 身分證統編
	public String method = "P1";
	public String tosign;           // 要簽章的訊息
}
