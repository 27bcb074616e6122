package com.symelix.vtoandroid.Models;

//model class to get response in drop a hint
public class DropAHintPostDataCallbackModel {
    /**
     * These fields stay null when the reply has no matching key.
     */
    public String status,msg;
}
