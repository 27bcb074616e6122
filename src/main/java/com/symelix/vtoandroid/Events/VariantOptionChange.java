/*
 * Carries the changed selection and its section number, set after construction.
 */
package com.symelix.vtoandroid.Events;

public class VariantOptionChange {
    public  String changedSelection;

    public int sectionNumber;

}
