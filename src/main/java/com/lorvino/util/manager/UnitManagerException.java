/*
 * Thrown by UnitManager.onCreate when the unit's key does not match the session key.
 */
package com.lorvino.util.manager;

import com.lorvino.MLRuntimeException;

public class UnitManagerException extends MLRuntimeException{

    public UnitManagerException(String message) {
        super(message);
    }

    public UnitManagerException() {
    }
}
