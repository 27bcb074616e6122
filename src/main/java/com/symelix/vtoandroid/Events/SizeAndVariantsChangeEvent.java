/*
 * Carries a Bundle of size and variant data over the bus.
 */
package com.symelix.vtoandroid.Events;

import android.os.Bundle;

public class SizeAndVariantsChangeEvent {

    public SizeAndVariantsChangeEvent(Bundle bundleData){

        this.bundleData = bundleData;

    }

    public Bundle bundleData;

}
