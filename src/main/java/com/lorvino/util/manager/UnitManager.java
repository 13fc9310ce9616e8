/*
 * Base for units whose onCreate runs doOnCreate only if m_Key equals the module manager's session
 * key; a null or different key throws UnitManagerException.
 */
package com.lorvino.util.manager;

import com.lorvino.mportal.BaseApplication;

public abstract class UnitManager {

    private String m_Key;
    protected abstract void doOnCreate();

    public abstract void clear();

    public final void onCreate(){
        if(!BaseApplication.getInstance().getModuleManager().getSessionKey().equals(m_Key))
        {
            throw new UnitManagerException("未透過UnitManager建立");
        }
        doOnCreate();
    }
}
