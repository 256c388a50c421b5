/*
 * Pairs any object with the Calendar time at which it was wrapped.
 */
package com.solvivik.wettertv;

import java.util.Calendar;

public class Cache {
    Object data;
    Calendar date;
    
    public Cache (Object data) {
        this.data = data;
        date = Calendar.getInstance();
    }
}
