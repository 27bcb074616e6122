/*
 * Carries a login flag that only code in this package can read.
 */
package com.symelix.vtoandroid.Events;

public class LogOutEvent {

  int loginFlag;

    public LogOutEvent(int loginFlag)
    {
       this.loginFlag = loginFlag;
    }
}
