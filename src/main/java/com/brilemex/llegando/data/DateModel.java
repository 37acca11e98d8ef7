package com.brilemex.llegando.data;

import com.brilemex.llegando.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time and date of an arrival as the cards and the map show them. The text is
 * "yyyy-MM-dd HH:mm:ss"; text that does not parse leaves every part empty.
 */
public class DateModel {
    public String hours = "";
    public String minutes = "";
    public String ampm = "";
    public String date = "";

    public DateModel(String dateTime) {
        try {
            Date value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
            hours = new SimpleDateFormat("hh", Locale.US).format(value);
            minutes = new SimpleDateFormat("mm", Locale.US).format(value);
            ampm = new SimpleDateFormat("a", Locale.US).format(value);
            date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(value);
        } catch (ParseException e) {
            Util.log("DateModel", "unparsable date: " + dateTime);
        }
    }
}
