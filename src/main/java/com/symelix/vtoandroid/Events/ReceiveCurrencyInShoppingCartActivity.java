/*
 * Carries a currency string for the shopping cart screen over the bus.
 */
package com.symelix.vtoandroid.Events;

public class ReceiveCurrencyInShoppingCartActivity {

    public ReceiveCurrencyInShoppingCartActivity(String Currency){

        this.Currency = Currency;

    }

    public String Currency;

}
