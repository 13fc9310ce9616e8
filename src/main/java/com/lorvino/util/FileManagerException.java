package com.lorvino.util;

import com.lorvino.MLRuntimeException;

/**
 * Unchecked exception thrown when an unregistered client accesses rotated storage.
 */
public class FileManagerException extends MLRuntimeException {
	public FileManagerException(String message){
		super(message);
	}
	
	public FileManagerException(){
		super();
	}
}
