/*
 * Turns a date of the form YYYY, YYYY.MM or YYYY.MM.DD into a day count from year zero. The last
 * flag pads a partial date to the end of its span instead of the start; any other length returns
 * -1.
 */
package com.welrirel.perfectchessdb;

public class DateUtils {
	
	/**
	 * No leap years: February always counts 28 days.
	 */
	private static int[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	public static int getDaysSinceYearZero(String date, boolean last) {
		 int days = -1;
		 if (date.length() == 4) {
			 if (last) {
				 date = date + ".12.31";
			 } else {
				 date = date + ".01.01";
			 }
		 }
		 if (date.length() == 7) {
			 if (last) {
				 // The month's own last day; a month outside 1 to 12 keeps 31.
				 int month = -1;
				 try {
					 month = Integer.parseInt(date.substring(5, 7)) - 1;
				 } catch (NumberFormatException e) {}
				 date = date + "." + (month >= 0 && month < 12 ? DAYS_PER_MONTH[month] : 31);
			 } else {
				 date = date + ".01";
			 }
		 }
		 if (date.length()==10) {
			 int years = 0;
			 int months = 0;
			 int day = 0;
			 try {
				 years = Integer.parseInt(date.substring(0, 4));
			 } catch (NumberFormatException e) {
				 return -1;
			 }
				
			 try {
				 months = Integer.parseInt(date.substring(5, 7))-1;
			 } catch (NumberFormatException e) {
				 months = 0;
			 }
			 
			 try {
				 day = Integer.parseInt(date.substring(8, 10));
			 } catch (NumberFormatException e) {
				 day = 0;
			 }
			 
			 // An unparsable month or day counts as 0. For example, 2000.03.15 gives 2000*365 + 15
			 // + 31 + 28 = 730074.
			 days = years*365 + day; 
			 for (int i=0; i<months; i++) {
				 days += DAYS_PER_MONTH[i];
			 }
		 }
		 return days;
	}
	
}
