/*
 * Turns feed date strings into epoch milliseconds, formats epoch seconds as text, and builds
 * localized "time ago" labels for news items. The parsers return 0 when parsing fails. The age
 * labels subtract a publish time from FeedDateTime.getCurrentTime and sort the difference, counted
 * in seconds, into hour, day, week, month or year buckets.
 */
package com.talvetra.utils;

import android.content.Context;

import com.talvetra.dailyaha.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateUtils {
	protected DateUtils() {
	}

	public static long TwitterDateStringToMillis(String twitterDateString) {
		long ret = 0;

		try {
			// Weekday and month names are parsed in English, with a numeric zone offset before the
			// year. Locale.ENGLISH lets the names parse on devices set to other languages.
			SimpleDateFormat sf = new SimpleDateFormat(
					"EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
			sf.setLenient(true);
			// A null or unparsable string is caught, and 0 is returned.
			ret = sf.parse(twitterDateString).getTime();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static long facebookDateStringToMillis(String facebookDateString) {
		long ret = 0;
		try {
			// The Z pattern letter expects a numeric offset such as +0000, after a literal T
			// between date and time.
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			sf.setLenient(true);
			ret = sf.parse(facebookDateString).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获得当前GMT时间
	 * 
	 * @return String
	 */
	public static String getCurrentUTCTime() {
		// A time of 0 means the current instant, shifted to UTC.
		return dateLongToString(0, true);
	}

	/**
	 * Date to String with default timezone
	 */
	public static String dateLongToString() {
		return dateLongToString(0, false);
	}

	/**
	 * Date to String with time zone
	 * 
	 * @param time
	 * @param UseUTC
	 */
	public static String dateLongToString(long time, boolean UseUTC) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = null;
		String szToday;
		if (time != 0) {
			// The input is in seconds and is multiplied by 1000. A value of 0 means now, so the
			// epoch instant itself cannot be formatted.
			calendar.setTimeInMillis(1000l * time);
		}
		if (UseUTC) {
			int iZoneOffset = calendar.get(Calendar.ZONE_OFFSET);
			int DiffOffset = calendar.get(Calendar.DST_OFFSET);
			// Subtracting the zone and daylight offsets makes the default-zone formatter print UTC
			// wall time: at UTC+8, a local 20:00 prints as 12:00.
			calendar.add(Calendar.MILLISECOND, -(iZoneOffset + DiffOffset));
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		}

		szToday = sdf.format(calendar.getTime());
		return szToday;
	}

	/**
	 * 新闻时效
	 */
	public static String getNewsSurvivalDate(Context context, long publishDate) {
		if (context == null) {
			return "";
		}
		// The difference is compared against counts of seconds, so publishDate and the current
		// time are both taken as seconds.
		final long publishToNowDate = FeedDateTime.getCurrentTime()
				- publishDate;
		final long secPerDay = 24 * 60 * 60;
		final long secPerHour = 60 * 60;

		String unit = null;
		String hour = null;

		// A negative difference, meaning a publish time in the future, falls into this bucket and
		// is treated as hour 0, which gives the latest-news label.
		if (publishToNowDate < secPerDay) {
			// 小于一天
			if (publishToNowDate < 0) {
				hour = "0";
			} else {
				// Integer division: 9000 seconds gives "2", and the hours-ago string is appended
				// after a space.
				hour = String.valueOf((publishToNowDate / secPerHour));
			}
			if (hour.equalsIgnoreCase("0")) {
				// 在一小时以内的，显示最新新闻
				unit = context.getString(R.string.IDS_UI_LATEST_NEWS);
			} else {
				// 大于一小时，小于一天，显示多少小时仅前，如2小时前，4小时前...
				unit = hour + " "
						+ context.getString(R.string.IDS_UI_HOURS_AGO);
			}
		} else if (publishToNowDate < secPerDay * 7) {
			// 大于一天，小于一周,显示天
			unit = String
					.valueOf((publishToNowDate / secPerDay))
					+ " " + context.getString(R.string.IDS_UI_DAYS_AGO);
		} else if (publishToNowDate < secPerDay * 30) {
			// 大于一周，小于一月,显示周
			unit = String.valueOf((publishToNowDate / (secPerDay * 7)))
					+ " " + context.getString(R.string.IDS_UI_WEEKS_AGO);
		} else if (publishToNowDate < secPerDay * 365) {
			// 大于一月，小于一年,显示月
			unit = String.valueOf((publishToNowDate / (secPerDay * 30)))
					+ " " + context.getString(R.string.IDS_UI_MONTHS_AGO);
		} else {
			// 大于一年,显示年
			unit = String.valueOf((publishToNowDate / (secPerDay * 365)))
					+ " " + context.getString(R.string.IDS_UI_YEARS_AGO);
		}

		return unit;
	}

	/**
	 * Unlike getNewsSurvivalDate, this adds seconds and minutes buckets and has no null check on
	 * context. A negative difference yields the seconds-ago label.
	 */
	public static String getFacebookNewsSurvivalDate(Context context,
			long publishDate) {
		final long lPublishToNowDate = FeedDateTime.getCurrentTime()
				- publishDate;
		String szUnit = null;

		if (lPublishToNowDate < 60) {
			// 小于一分钟，显示几秒钟前
			szUnit = context.getString(R.string.IDS_UI_SECONDS_AGO);
		} else if (lPublishToNowDate < 60 * 60) {
			// 大于一分钟，小于一小时，显示分钟
			szUnit = String.format("%s %s", String.valueOf((lPublishToNowDate / 60)),
					context.getString(R.string.IDS_UI_MINUTES_AGO));
		} else if (lPublishToNowDate < 60 * 60 * 24) {
			// 大于一小时，小于一天
			szUnit = String.format("%s %s", String.valueOf((lPublishToNowDate / (60 * 60))),
					context.getString(R.string.IDS_UI_HOURS_AGO));
		} else if (lPublishToNowDate < 60 * 60 * 24 * 7) {
			// 大于一天，小于一周,显示天
			szUnit = String.format("%s %s", String.valueOf((lPublishToNowDate / (60 * 60 * 24))),
					context.getString(R.string.IDS_UI_DAYS_AGO));
		} else if (lPublishToNowDate < 60 * 60 * 24 * 30) {
			// 大于一周，小于一月,显示周
			szUnit = String.format("%s %s", String.valueOf((lPublishToNowDate / (60 * 60 * 24 * 7))),
					context.getString(R.string.IDS_UI_WEEKS_AGO));
		} else if (lPublishToNowDate < 60 * 60 * 24 * 365) {
			// 大于一月，小于一年,显示月
			szUnit = String.format("%s %s", String.valueOf((lPublishToNowDate / (60 * 60 * 24 * 30))),
					context.getString(R.string.IDS_UI_MONTHS_AGO));
		} else {
			// 大于一年,显示年
			szUnit = String.format("%s %s", String.valueOf((lPublishToNowDate / (60 * 60 * 24 * 365))),
					context.getString(R.string.IDS_UI_YEARS_AGO));
		}
		return szUnit;
	}

	public static long getDefaultTimeZoneTime(long utcTime) {
		Calendar calendarUtc = Calendar.getInstance(SimpleTimeZone
				.getTimeZone("UTC"));

		calendarUtc.setTimeInMillis(utcTime);
		// A calendar's zone changes only its field values, not the instant, so this returns
		// utcTime unchanged.
		return calendarUtc.getTimeInMillis();
	}

}
