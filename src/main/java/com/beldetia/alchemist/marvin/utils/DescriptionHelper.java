package com.beldetia.alchemist.marvin.utils;

import com.beldetia.version.VersionInfo;

import java.util.Calendar;

public final class DescriptionHelper {

    public static String getCopyrightHTML() {
        StringBuilder desc = new StringBuilder();

        desc.append("<p>Copyright &copy; 1998-");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            // The first four characters of the build date replace the calendar year; if they are
            // not a number, the calendar year stays.
            year = Integer.parseInt(VersionInfo.getBuildDate().substring(0, 4));
        } catch (NumberFormatException e) {
            //NOOP
        }
        desc.append(year);
        desc.append(" Example Corp. All Rights Reserved.</p>");

        desc.append("<p><b> Version: </b>").append(VersionInfo.getVersion()).append("</p>");

        return desc.toString();
    }

    private DescriptionHelper() {
        //Private constructor
    }

}
