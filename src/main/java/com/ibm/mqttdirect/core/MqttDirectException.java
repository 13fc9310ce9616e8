package com.ibm.mqttdirect.core;

/**
 * Wraps a cause exception together with the arguments describing it.
 * @see {@link Exception}
 */
public class MqttDirectException extends Exception {

	protected Object[] args;
	/**
	 * getCause returns this field, so it is null unless the three-argument constructor sets it.
	 */
	protected Throwable cause = null;
	
	
	public MqttDirectException()
	{
		
	}
	
	public MqttDirectException(long lErrorCode, Object[] args, Throwable cause)
	{
		this.args = args;
		this.cause = cause;
	}
	
	@Override
	public Throwable getCause()
	{
		return cause;
	}

}
