package com.beldetia.common.annotations;

import java.util.Calendar;

/**
 * Contains the expected removal date of deprecated code portions.
 */
public enum RemovalDate {
    JUL_01_2016(2016, Calendar.JULY),
    OCT_01_2016(2016, Calendar.OCTOBER),
    JAN_01_2017(2017, Calendar.JANUARY),
    APR_01_2017(2017, Calendar.APRIL),
    JUL_01_2017(2017, Calendar.JULY),
    OCT_01_2017(2017, Calendar.OCTOBER);
    
    private final Calendar calendar;

    /**
     * Only year and month are set explicitly; the time of day comes from the moment the constant
     * is created.
     */
    private RemovalDate(final int year, final int month) {
        calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
    }

    /**
     * Returns true if the date expired (passed).
     * @return true if the removal date is before the current time
     */
    public boolean isPassed() {
        // Compared against the current time on each call, so the result can change while the
        // program runs.
        return calendar.before(Calendar.getInstance());
    }
}
