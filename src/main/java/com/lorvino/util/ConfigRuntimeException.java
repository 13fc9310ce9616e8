package com.lorvino.util;

import com.lorvino.MLRuntimeException;

/**
 * Unchecked exception for configuration failures, such as wrapped XML parse errors.
 */
public class ConfigRuntimeException extends MLRuntimeException {

	public ConfigRuntimeException() {
	}
	
	public ConfigRuntimeException(String message, Throwable cause){
		super(message, cause);
	}
	
	public ConfigRuntimeException(String message){
		super(message);
	}

}
