package com.talvetra.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Parses the date formats found in feeds into epoch seconds. The date and time fields below are
 * shared by every call and keep whatever the last call parsed, so a call that fills only some
 * fields takes the rest from earlier calls.
 */
public class FeedDateTime {
	static Calendar tempcalendar = Calendar.getInstance();
	/**
	 * Starts as today's date. getYear() counts from 1900 and getMonth() from 0, hence the +1900
	 * and +1.
	 */
	private static int iYear = tempcalendar.getTime().getYear() + 1900;
	private static int iMonth = tempcalendar.getTime().getMonth() + 1;
	private static int iDay = tempcalendar.getTime().getDate();

	private static int iHour = 0;
	private static int iMinute = 0;
	/**
	 * Defaults to 00:00:01, the same time setCalendarYearMonthDay sets for a date-only value.
	 */
	private static int iSecond = 1;


	// Parses a feed date string and returns the time in seconds since the epoch.
	public static long parseFeedDateTime(String date){

		// An empty string gives the current time. A null argument throws here.
		if(date.length() == 0) {

			return FeedDateTime.getCurrentTime();
		}

		Calendar calendar = Calendar.getInstance();
		// Fields are set as GMT; setCalendaroffset then shifts the result by the parsed zone.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Ten digits only is taken as epoch seconds and returned unchanged.
		if(date.length() == 10 && FeedDateTime.isAllNum(date)){

			return Long.parseLong(date);
		}

		// With no comma indexOf returns -1, so the substring keeps the whole string; otherwise a
		// leading weekday such as "Fri," is dropped.
		int position = date.indexOf(",");
		String rtrim = date.substring(position+1, date.length()).trim();

		String str = FeedDateTime.DeleteOuterBlankAndNewline(rtrim);

		int iElementCount = 0;
		// Each branch below uses countTokens() after nextElement() to tell which token it holds:
		// with 3 tokens, the first read leaves 2.
		StringTokenizer st = new StringTokenizer(str,"\t ");
		if(st.hasMoreElements())
				iElementCount = st.countTokens();

		if(iElementCount == 1) {
			//ex) 2013-02-22T00:00:00Z
			String strTmp = st.nextElement().toString().trim();
			if(strTmp.length() > 10){
				// Index 10 is 'T' in ISO form; 11..19 is "HH:mm:ss" and the rest, for example "Z"
				// or "-07:00", is the zone.
				if(strTmp.substring(10, 11).toLowerCase().equals("t")){
					if(strTmp.lastIndexOf("-") > 0){

						setCalendarYearMonthDay(calendar, strTmp.substring(0, 10), 1);
						setCalendarTime(calendar, strTmp.substring(11, 19));
					} else if (strTmp.indexOf("/") > 0){

						setCalendarYearMonthDay(calendar, strTmp.substring(0, 10), 2);
						setCalendarTime(calendar, strTmp.substring(11, 19));
					}

					setCalendaroffset(calendar, strTmp.substring(19, strTmp.length()));
				}
			} else {

				// A lone date of up to 10 characters is tried as day-first; typeCheck switches it
				// when the first field is a year.
				setCalendarYearMonthDay(calendar, strTmp, 2);
			}

		} else if(iElementCount == 2) {

			while(st.hasMoreElements()) {
				String strTmp = st.nextElement().toString().trim();
				if(st.countTokens() == 1) {

					setCalendarYearMonthDay(calendar, strTmp, 1);
				} else if (st.countTokens() == 0) {

					setCalendarTime(calendar, strTmp.substring(0, 8));
					setCalendaroffset(calendar, strTmp.substring(8, strTmp.length()));
				}
			}
		} else if (iElementCount == 3){

			// ex) Fri, 20/Apr/2012 05:35:00 GMT
			// ex) 2012-10-17 14:47:00 -0700

			String strTmp1 = "";
			String strTmp2 = "";
			String strTmp3 = "";

			while(st.hasMoreElements()) {
				String strTmp = st.nextElement().toString().trim();
				if(st.countTokens() == 2) {
					strTmp1 = strTmp;
				} else if (st.countTokens() == 1){
					strTmp2 = strTmp;
				} else if (st.countTokens() == 0) {
					strTmp3 = strTmp;
				}
			}

			String strSplit[] = strTmp2.split(":");

			// A middle token with two colons is the time and the third token is the zone;
			// otherwise a third token with a colon is the time, and without one the three
			// tokens are day, month and year.
			if(strSplit.length == 3) {

				setCalendarYearMonthDay(calendar, strTmp1, 1);
				setCalendarTime(calendar, strTmp2.substring(0, 8));
				setCalendaroffset(calendar, strTmp3);
			} else if (strTmp3.indexOf(":") == -1) {

				// ex) Fri, 20 Apr 2012
				setCalendarYearMonthDay(calendar, strTmp1 + "-" + strTmp2 + "-" + strTmp3, 2);
			} else {

				setCalendarYearMonthDay(calendar, strTmp1, 1);
				setCalendarTime(calendar, strTmp3.substring(0, 8));
			}

		} else if (iElementCount == 4){

			// ex) Sat, 31 Aug 2002 00:42:21GMT-xxxx

			String tmpDate = "";
			while(st.hasMoreElements()) {
				String strTmp = st.nextElement().toString().trim();
				if(st.countTokens() == 3) {
					tmpDate += strTmp + "-";
				} else if (st.countTokens() == 2) {
					tmpDate += strTmp + "-";
				}else if (st.countTokens() == 1){
					tmpDate += strTmp;
					setCalendarYearMonthDay(calendar, tmpDate, 1);
				} else if (st.countTokens() == 0) {
					setCalendarTime(calendar, strTmp.substring(0, 8));
					setCalendaroffset(calendar, strTmp.substring(8, strTmp.length()));
				}
			}

		} else if (iElementCount == 5){

			// ex) Fri, 30 Sep 2012 01:40:00 EST-0500

			String tmpDate = "";
			while(st.hasMoreElements()) {
				String strTmp = st.nextElement().toString().trim();
				if(st.countTokens() == 4) {
					tmpDate += strTmp + "-";
				} else if (st.countTokens() == 3) {
					tmpDate += strTmp + "-";
				}else if (st.countTokens() == 2){
					tmpDate += strTmp;
					setCalendarYearMonthDay(calendar, tmpDate, 2);
				} else if (st.countTokens() == 1) {
					setCalendarTime(calendar, strTmp.substring(0, 8));
				} else if (st.countTokens() == 0) {
					setCalendaroffset(calendar, strTmp);
				}
			}
		} else  {
			// Any other token count gives the current time.
			calendar.setTimeInMillis(System.currentTimeMillis());
		}

		// Milliseconds are cut off by integer division.
		return calendar.getTimeInMillis()/1000;
	}

	/**
	 * The date must be set before setCalendarTime, which rebuilds the calendar from the shared
	 * year, month and day.
	 */
	private static Calendar setCalendarYearMonthDay(Calendar calendar, String date, int Type) {

		//Verify Type: 0 --> Current time.  1 --> Type1  2 --> Type2
		int typeCheck = FeedDateTime.typeCheck(date, Type);

		if(typeCheck == 0) {
			calendar.setTimeInMillis(System.currentTimeMillis());
		} else {

			// If the date does not split into three parts, the shared fields keep their earlier
			// values.
			StringTokenizer st = new StringTokenizer(date,"/- ");
			if(st.countTokens() == 3) {

				//Type-1: year,month,day
				//Type-2: day,month,year

				while(st.hasMoreElements()) {
					String strTmp = st.nextElement().toString().trim();

					if (typeCheck == 1){
						if(st.countTokens() == 2) {
							// A two-digit year gets the prefix "20": "12" becomes 2012.
							if(strTmp.length() == 2)
								strTmp = "20" + strTmp;
							iYear = Integer.parseInt(strTmp);
						}
						if(st.countTokens() == 1) {
							iMonth = FeedDateTime.strMonth_intMonth(strTmp);
						}
						if(st.countTokens() == 0) {
							iDay = Integer.parseInt(strTmp);
						}
					} else if (typeCheck == 2){
						if(st.countTokens() == 2) {
							iDay = Integer.parseInt(strTmp);
						}
						if(st.countTokens() == 1) {
							iMonth = FeedDateTime.strMonth_intMonth(strTmp);
						}
						if(st.countTokens() == 0) {
							if(strTmp.length() == 2)
								strTmp = "20" + strTmp;
							iYear = Integer.parseInt(strTmp);
						}
					}
				}
			}

			// Calendar months are zero-based.
			calendar.set(iYear, iMonth-1, iDay, 0, 0, 1);
		}
		return calendar;
	}

	/**
	 * Branches go by how many tokens remain: 3 is hour, 2 is minute, 1 is second. "14:47" sets
	 * minute 14 and second 47.
	 */
	private static Calendar setCalendarTime(Calendar calendar, String time) {

		StringTokenizer st = new StringTokenizer(time,":");

		while(st.hasMoreElements()) {
			if(st.countTokens() == 3) {

				iHour = Integer.parseInt(st.nextElement().toString().trim());
			}
			if(st.countTokens() == 2) {
				iMinute = Integer.parseInt(st.nextElement().toString().trim());
			}
			if(st.countTokens() == 1) {
				iSecond = Integer.parseInt(st.nextElement().toString().trim());
			}
		}
		calendar.set(iYear, iMonth-1, iDay, iHour, iMinute, iSecond);

		return calendar;
	}

	/**
	 * Must run last: it moves the finished time, and setting fields afterwards would undo the
	 * shift.
	 */
	private static Calendar setCalendaroffset(Calendar calendar, String offset) {

		try {
			long offsetTime = 0;
			String str;

			// An empty zone falls back to the device's default raw offset.
			if (offset.length() == 0){

				offsetTime = TimeZone.getDefault().getRawOffset();

				offsetTime = offsetTime / 36000;

				str = String.valueOf(offsetTime);

				if (offsetTime > 0) {

					str = "+" + str;
				}
			} else {

				str = offset.replace(":", "").toLowerCase();

				// The first name found anywhere in the lowercased string wins, so the order of
				// these checks decides the result when one name contains another. "GMT-0700"
				// matches none of them and is read by its sign below.
				if (str.indexOf("acdt") != -1) str = "+1300"; //Australian Central Daylight Savings Time
				else if (str.indexOf("acst") != -1) str = "+0930"; //Australian Central Standard Time
				else if (str.indexOf("adt") != -1) str = "-0300"; //Atlantic Daylight Time
				else if (str.indexOf("aedt") != -1) str = "+1100"; //Australian East Daylight Time
				else if (str.indexOf("aest") != -1) str = "+1000"; //Australian East Standard Time
				else if (str.indexOf("akdt") != -1) str = "-0800"; //Alaska Daylight Time
				else if (str.indexOf("akst") != -1) str = "-0900"; //Alaska Standard Time
				else if (str.indexOf("ast") != -1) str = "-0400"; //Atlantic Standard Time
				else if (str.indexOf("aswt") != -1) str = "+0800"; //Australian Standard Western Time (daylight savings)
				else if (str.indexOf("bst") != -1) str = "+0100"; //British Summer Time
				else if (str.indexOf("cdt") != -1) str = "-0500"; //Central Daylight Time
				else if (str.indexOf("cedt") != -1) str = "+0200";//Central European Daylight Time
				else if (str.indexOf("cest") != -1) str = "+0200";//Central European Summer Time
				else if (str.indexOf("cet") != -1) str = "+0100";//Central European Time
				else if (str.indexOf("cst") != -1) str = "-0600";//Central Standard Time
				else if (str.indexOf("cxt") != -1) str = "+0700";//Christmas Island Time (Australia)
				else if (str.indexOf("edt") != -1) str = "-0400";//Eastern Daylight Time
				else if (str.indexOf("eedt") != -1) str = "+0300"; //Eastern European Daylight Time
				else if (str.indexOf("eest") != -1) str = "+0300";//Eastern European Summer Time
				else if (str.indexOf("eet") != -1) str = "+0200";//Eastern European Time
				else if (str.indexOf("est") != -1) str = "-0500";//Eastern Standard Time
				else if (str.indexOf("haa") != -1) str = "-0300";//Heure Avancée de l'Atlantique (daylight savings "Atlantic time")
				else if (str.indexOf("hac") != -1) str = "-0500";//Heure Avancée du Centre (daylight savings "Central time")
				else if (str.indexOf("hadt") != -1) str = "-0900";//Heure Avancée de l'Alaska-Hawaï (daylight savings "Alaska-Hawaii Standard Time")
				else if (str.indexOf("hae") != -1) str = "-0400";//Heure Avancée de l'Est (daylight savings "Eastern time")
				else if (str.indexOf("hae") != -1) str = "-0700";
				else if (str.indexOf("har") != -1) str = "-0600";//Heure Avancée des Rocheuses (daylight savings "Mountain time")
				else if (str.indexOf("hast") != -1) str = "-1000";//Heure Normale d'Hawaï-Aléoutiennes (standard time)
				else if (str.indexOf("hat") != -1) str = "-0230";//Heure Avancée de Terre-Neuve (daylight savings time)
				else if (str.indexOf("hay") != -1) str = "-0800";//Heure Avancée du Yukon (daylight savings time)
				else if (str.indexOf("hna") != -1) str = "-0400";//Heure Normale de l'Atlantique (standard time)
				else if (str.indexOf("hnc") != -1) str = "-0600";//Heure Normale du Centre (standard time)
				else if (str.indexOf("hne") != -1) str = "-0500";//Heure Normale de l'Est (standard time)
				else if (str.indexOf("hnp") != -1) str = "-0800";//Heure Normale du Pacifique (standard time)
				else if (str.indexOf("hnr") != -1) str = "-0700";//Heure Normale des Rocheuses (standard time)
				else if (str.indexOf("hnt") != -1) str = "-0330";//Heure Normale de Terre-Neuve (standard time)
				else if (str.indexOf("hny") != -1) str = "-0900";//Heure Normale du Yukon (standard time)
				else if (str.indexOf("ist") != -1) str = "+0100";// Irish Summer Time
				else if (str.indexOf("mdt") != -1) str = "-0600";//Mountain Daylight Time
				else if (str.indexOf("mesz") != -1) str = "+0200";//Mitteleuropäische Sommerzeit (Central European Summer Time)
				else if (str.indexOf("mez") != -1) str = "+0100";//Mitteleuropäische Zeit (Central European Time)
				else if (str.indexOf("mst") != -1) str = "-0700";//Mountain Standard Time
				else if (str.indexOf("ndt") != -1) str = "-0230";//Newfoundland Daylight Time
				else if (str.indexOf("nft") != -1) str = "+1130";//Norfolk (Island) Time
				else if (str.indexOf("nst") != -1) str = "-0330";//Newfoundland Standard Time
				else if (str.indexOf("pdt") != -1) str = "-0700";//Pacific Daylight Time
				else if (str.indexOf("pst") != -1) str = "-0800";//Pacific Standard Time
				else if (str.indexOf("wedt") != -1) str = "+0100";//Western European Daylight Time
				else if (str.indexOf("west") != -1) str = "+0100";//Western European Summer Time
				else if (str.indexOf("wst") != -1) str = "+0800";//Western Standard Time
			}

				// A "+hhmm" zone is ahead of GMT, so it is subtracted. "+0530" gives
				// (5*60+30)*60*1000 = 19,800,000 ms.
				if (str.indexOf("+") != -1){

					str = str.substring(str.indexOf("+") + 1, str.length());

					// Three digits are padded to four: "930" becomes "0930", and "090" becomes
					// "0900". Anything after four digits is dropped.
					if (str.length() == 3) {

						if (!str.substring(0, 1).equals("0")) {

							str = "0" + str;
						} else {

							str = str.substring(0, 2) + "0" + str.substring(2, 3);
						}
					} else if (str.length() > 4) {

						str = str.substring(0, 4);
					}

					offsetTime = (Integer.parseInt(str.substring(0, 2))*60
							+ Integer.parseInt(str.substring(2, 4)))*60*1000;

					calendar.setTimeInMillis(calendar.getTimeInMillis() - offsetTime);
				}
				else if (str.indexOf("-") != -1){

					str = str.substring(str.indexOf("-") + 1, str.length());

					if (str.length() == 3) {

						if (!str.substring(0, 1).equals("0")) {

							str = "0" + str;
						} else {

							str = str.substring(0, 2) + "0" + str.substring(2, 3);
						}
					} else if (str.length() > 4) {

						str = str.substring(0, 4);
					}

					offsetTime = (Integer.parseInt(str.substring(0, 2))*60
							+ Integer.parseInt(str.substring(2, 4)))*60*1000;

					// A "-hhmm" zone is behind GMT, so it is added.
					calendar.setTimeInMillis(calendar.getTimeInMillis() + offsetTime);
				}
			} catch (Exception e) {

				System.out.println(e);
			}

		return calendar;
	}

	//Verify Type:  1 --> Type1  2 --> Type2  0 --> Current time.
	private static int typeCheck(String date, int Type) {

		int tempFirst = 0;
		int tempthird = 0;
		int ret = Type;

		//typecheck
		StringTokenizer test_st = new StringTokenizer(date,"/- ");

		if(test_st.countTokens() == 3) {
			String strTmp;

			while(test_st.hasMoreElements()) {
				strTmp = test_st.nextElement().toString().trim();

				if(test_st.countTokens() == 2) {
					tempFirst = Integer.parseInt(strTmp);
				}
				if(test_st.countTokens() == 0) {
					tempthird = Integer.parseInt(strTmp);
				}
			}
		}

		if (Type == 1 && tempFirst < 32 && tempthird > 31) ret = 2;
		if (Type == 2 && tempFirst > 31 && tempthird < 32) ret = 1;

		if (tempFirst > 31 && tempthird > 31) ret = 0;

		return ret;
	}

	/**
	 * A three-letter name is matched without regard to case; anything else is parsed as a number.
	 * An unknown name or a non-number gives 1.
	 */
	private static int strMonth_intMonth(String str) {

		int ret = 1;

		String[] month = {"jan",
				"feb",
				"mar",
				"apr",
				"may",
				"jun",
				"jul",
				"aug",
				"sep",
				"oct",
				"nov",
				"dec"};

		if(str.length() == 3) {
			String s = str.toLowerCase();
			for(int l=0; l < month.length; l++) {
				if(s.equals(month[l])) {
					ret=l+1;
					break;
				}
			}
		} else {
			try{
				ret = Integer.parseInt(str);
			} catch(Exception e) {

			}
		}

		return ret;

	}

	public static long getCurrentTime(){

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		return calendar.getTimeInMillis()/1000;
	}

	/**
	 * Strips NUL, tab, CR and LF from both ends, first the end and then the start. Spaces are
	 * kept. Works on bytes in the platform default charset.
	 */
	private static String DeleteOuterBlankAndNewline(String str){

	    byte[] escape_0 = {0}; //null
	    byte[] escape_t = {9}; // 0x09
	    byte[] escape_r = {13}; // 0x0d
	    byte[] escape_n = {10}; // 0x0a

	    byte[] strByte = str.getBytes();
	    byte[] strB = new byte[1];

	    for(;strByte.length > 0;){

	        strB[0] = strByte[strByte.length - 1];

	        if(Arrays.equals(strB, escape_0) ||
	           Arrays.equals(strB, escape_t) ||
	           Arrays.equals(strB, escape_r) ||
	           Arrays.equals(strB, escape_n)){

	            strByte = FeedDateTime.erase1Byte(strByte, strByte.length - 1);
	        } else {

	            break;
	        }
	    }

	    for(;strByte.length > 0;){

	        strB[0] = strByte[0];

	        if(Arrays.equals(strB, escape_0) ||
	           Arrays.equals(strB, escape_t) ||
	           Arrays.equals(strB, escape_r) ||
	           Arrays.equals(strB, escape_n)){

	            strByte = FeedDateTime.erase1Byte(strByte, 0);
	        } else {

	            break;
	        }
	    }

	    return new String(strByte);
	}

	/**
	 * Returns a copy one byte shorter without the byte at index; index must lie inside b.
	 */
	private static byte[] erase1Byte(byte[] b, int index){

	    byte[] ret = new byte[b.length - 1];
	    boolean offset = false;

	    for(int i = 0; i < b.length; i++){

	        if(i == index){

	            offset = true;
	        } else {

	            if(offset){

	                ret[i - 1] = b[i];
	            } else {

	                ret[i] = b[i];
	            }
	        }
	    }

	    return ret;
	}


	private static Boolean isAllNum(String date){

		Boolean ret = true;

		char c;

		for(int i = 0; i < date.length(); i++ ){

			c = date.charAt(i);
			// Only ASCII '0'..'9' (48..57) count. An empty string returns true.
			if((c < 48) || (c > 57)){

				ret = false;
				break;
			}
		}

		return ret;
	}

	public static String DatelongToString(Context context, long TimeinMilliSeccond) {

		// The value is multiplied by 1000, so it is read as seconds, as parseFeedDateTime returns.
		Date date = new Date(1000L * TimeinMilliSeccond);
		Format dateFormat = DateFormat.getDateFormat(context);

		StringBuilder dateStringBuilder = new StringBuilder(dateFormat.format(date));
		String DateString =dateStringBuilder.toString();

		// "hh" is the 12-hour clock.
		SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm:ss");
		StringBuilder timeStringBuilder = new StringBuilder(timeformat.format(date));

		return DateString + "  "+timeStringBuilder;
	}
}
