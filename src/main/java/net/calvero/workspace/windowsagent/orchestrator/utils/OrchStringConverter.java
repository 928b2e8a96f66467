/*
 * Converts dates to and from text in the one pattern held by dateFormat; null passes through both
 * ways, and bad text raises StringConverterException.
 */
package net.calvero.workspace.windowsagent.orchestrator.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrchStringConverter {
	
	public static class StringConverterException extends Exception{
		public StringConverterException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	/**
	 * This is public and not final, so reassigning it changes the pattern for every later call to
	 * both methods.
	 */
	public static String dateFormat = "yyyy-MM-dd-HH:mm:ss";
	
	public static String formatDate(Date date){
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// callers.
		DateFormat format = new SimpleDateFormat(dateFormat);
		return date != null ? format.format(date) : null;
	}
	
	public static Date parseDate(String date) throws StringConverterException{
		DateFormat format = new SimpleDateFormat(dateFormat);
		try {
			if(date != null){
				// Parsing ignores trailing text and accepts unpadded fields, so the comparison
				// below also rejects input such as "2020-1-05-10:00:00".
				Date result = format.parse(date);
				// Reject values the lenient parser rolled over, e.g. month 13
				if(!date.equalsIgnoreCase(format.format(result)))
					throw new StringConverterException("Date (" + date + ") not a valid date. Should be yyyy-MM-dd-HH:mm:ss");
				return result;
			}
		} catch (ParseException e) {
			throw new StringConverterException("The date \""+date+"\" was not in the expected format. Should be "+dateFormat);
		}
		// This is reached only when date is null.
		return null;
	}

}
