package com.symelix.vtoandroid.Models;

//Model Class to get IP Type from Server
public class IPTypeModel {
 /**
  * This field stays null when the server omits the type key.
  */
 public String type;
}
