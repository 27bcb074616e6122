/*
 * Keeps one application Context for static access: the first setAppContext call stores it and
 * loads device info, later calls are ignored.
 */
package com.pridalia.vto;

import android.content.Context;

import com.pridalia.vto.util.VTOUtil;

public class VTOContextProvider {

    private static Context sAppContext;

    public static void setAppContext(Context ctx){
        if(sAppContext==null){
            sAppContext = ctx.getApplicationContext();
            VTOUtil.loadDeviceInfo(sAppContext);
        }

    }

    public static Context getContext(){
        return sAppContext;
    }
}
