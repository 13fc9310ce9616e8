/*
 * Login outcome event pairing a LoginManager.LoginEvent status with a message, both stored as
 * given.
 */
package com.lorvino.event.ajax;

import com.lorvino.login.LoginManager;
import com.lorvino.event.EventBase;

public class Event_Login implements EventBase {
    public LoginManager.LoginEvent m_Status;
    public String m_Msg;

    public Event_Login(LoginManager.LoginEvent status, String msg) {
        m_Status = status;
        m_Msg = msg;
    }
}
