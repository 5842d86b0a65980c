package com.solmetor.eyudomesticsdk.core.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VeDateUtil {

    /**
     * True when the date, given as yyyy-MM-dd, is today.
     */
    public static boolean IsToday(String day) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(day);
    }
}
