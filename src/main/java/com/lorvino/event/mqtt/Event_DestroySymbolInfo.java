package com.lorvino.event.mqtt;

import com.lorvino.event.EventBase;

//當呼叫symbolinfo動作結束或被其他動作所中斷時, 告訴symbolview要將symbolinfo結束掉的通知
public class Event_DestroySymbolInfo implements EventBase {

}
