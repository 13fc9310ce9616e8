package com.ibm.mqttdirect.core;

/**
 * Wraps a cause exception raised while initialising SSL, together with the arguments describing it.
 * @see {@link Exception}
 */
public class MqttSSLInitException extends MqttDirectException {

	public MqttSSLInitException()
	{
		
	}
	
	/**
	 * Passes everything to the parent, so getCause returns the given cause.
	 */
	public MqttSSLInitException(long lErrorCode, Object[] args, Throwable cause)
	{
		super(lErrorCode, args, cause);
	}

}
