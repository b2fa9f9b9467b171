/*
 * Formats the current time with a pattern the caller gives, keeping the date, formatter and text
 * in fields.
 */
package com.welmenix.helpinglibrary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataAndTimeHelper {
    private Date mDate;
    private Calendar myCal;
    private SimpleDateFormat dateFormat;
    private String formattedDate;
    private Date getTime(){
        return Calendar.getInstance().getTime();
    }

    public String dateTimeNow(String sdf){
        mDate = getTime();
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        dateFormat = new SimpleDateFormat(sdf);
        formattedDate = dateFormat.format(mDate);
        return formattedDate;
    }
}
