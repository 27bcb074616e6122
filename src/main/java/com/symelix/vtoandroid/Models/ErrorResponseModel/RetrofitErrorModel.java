package com.symelix.vtoandroid.Models.ErrorResponseModel;

//Model class To get error Response
public class RetrofitErrorModel {

    /**
     * The fields mirror the status and msg keys in the server's error body.
     */
    public String status,msg;
}
