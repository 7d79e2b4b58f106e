/*
 * Parses a date with the given format, storing it in out under DATE_KEY; returns false on parse
 * failure, true otherwise.
 */
package ru.pridelor.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class DateExtensions {

	public static final String DATE_KEY = "DATE_KEY";

	public static Boolean tryParse(SimpleDateFormat sdf, String dateStr, Map<String, Date> out){
		try {
			out.put(DATE_KEY, sdf.parse(dateStr));
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}
}
