/*
 * Carries a Bundle of size and variant data from the dialog being closed.
 */
package com.symelix.vtoandroid.Events;

import android.os.Bundle;

public class SizeAndVariantsDialogCloseEvent {

    public SizeAndVariantsDialogCloseEvent(Bundle bundleData){

        this.bundleData = bundleData;

    }

    public Bundle bundleData;

}
