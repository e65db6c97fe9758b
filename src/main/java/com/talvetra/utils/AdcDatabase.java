/*
 * Parses one XML document into a single shared object whose public nested records hold units,
 * location, current conditions, planet rise and set times, moon phases, named indices and a
 * day-by-day forecast. fromXml walks the text with a pull parser and keeps a map from element name
 * to "currently open". Each start tag or text event is routed by checking which section names are
 * open, and the value is written into the matching field. fromXml and canRefresh share
 * lastUpdateTime under one static lock: a parse stamps it, a failed parse resets it to -1, and
 * canRefresh uses it to allow or refuse another fetch. Only forecast days and indices are emptied
 * before a parse, so other fields keep earlier values until overwritten.
 */
package com.talvetra.utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every parse writes into the one instance returned by getInstance, so a reference obtained before
 * a parse sees the new values afterwards.
 */
public class AdcDatabase {
	private static final String TAG_ROOT = "adc_database";
	//units
	private static final String TAG_UNITS = "units";
	/**
	 * Element names under units; the text of each is copied unchanged into the AdcUnits field of
	 * the same name.
	 */
	private static final String TAG_TEMP = "temp";
	//dist:
	private static final String TAG_DIST = "dist";
	//speed
	private static final String TAG_SPEED = "speed";
	//pres
	private static final String TAG_PRES = "pres";
	//prec
	private static final String TAG_PREC = "prec";
	//planets
	private static final String TAG_PLANETS = "planets";
	/**
	 * These are attribute names read from each element inside planets, not element names.
	 */
	private static final String TAG_RISE = "rise";
	private static final String TAG_SET = "set";
	//moon phases
	private static final String TAG_MOON = "moon";
	/**
	 * Attribute names on the children of moon; the phase value itself comes from the element's
	 * text.
	 */
	private static final String TAG_TEXT = "text";
	private static final String TAG_DATE = "date";
	//indices
	private static final String TAG_INDICES = "indices";
	/**
	 * Attribute names on each child of indices, giving one name and value pair per child.
	 */
	private static final String TAG_NAME = "name";
	private static final String TAG_VALUE = "value";
	//local
	private static final String TAG_URL = "url";
	private static final String TAG_LOCAL = "local";
	/**
	 * Element names under local; the text inside each one is stored in the matching AdcLocal
	 * field.
	 */
	private static final String TAG_CITY = "city";	
	private static final String TAG_ADMIN_AREA = "adminArea";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_CITY_ID = "cityId";
	private static final String TAG_PRIMARY_CITY_ID = "primaryCityId";
	private static final String TAG_LOCATION_KEY = "locationKey";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LON = "lon";
	private static final String TAG_TIME = "time";
	private static final String TAG_TIME_ZONE = "timeZone";
	private static final String TAG_OBS_DAY_LIGHT = "obsDaylight";
	private static final String TAG_CURRENT_GMT_OFFSET = "currentGmtOffset";
	private static final String TAG_TIME_ZONE_ABBREVIATION = "timeZoneAbbreviation";
	//current conditions
	private static final String TAG_CURRENT_CONDITIONS = "currentconditions";
	private static final String TAG_OBSERVATION_TIME = "observationtime";
	private static final String TAG_PRESSURE = "pressure";
	/**
	 * Names such as temperature, windspeed, weathericon and url also occur in other sections;
	 * fromXml tells them apart only by which section element is open at the same time.
	 */
	private static final String TAG_TEMPERATURE = "temperature";
	private static final String TAG_REAL_FEEL = "realfeel";
	private static final String TAG_HUMIDITY = "humidity";
	private static final String TAG_WEATHER_TEXT = "weathertext";
	private static final String TAG_WEATHER_ICON = "weathericon";
	private static final String TAG_WIND_GUSTS = "windgusts";
	private static final String TAG_WIND_SPEED = "windspeed";
	private static final String TAG_WIND_DIRECTION = "winddirection";
	private static final String TAG_VISIBILITY = "visibility";
	private static final String TAG_PRECIP = "precip";
	private static final String TAG_UV_INDEX = "uvindex";
	private static final String TAG_DEWPOINT = "dewpoint";
	private static final String TAG_CLOUD_COVER = "cloudcover";
	//forecast	
	private static final String TAG_FORECAST = "forecast";
	/**
	 * Children of a forecast day; their text goes to the day record itself rather than to daytime
	 * or nighttime.
	 */
	private static final String TAG_OBS_DATE = "obsdate";
	private static final String TAG_DAY_CODE = "daycode";
	private static final String TAG_SUN_RISE = "sunrise";
	private static final String TAG_SUN_SET = "sunset";
	private static final String TAG_MOBILE_LINK = "mobileLink";
	//day time and night time
	private static final String TAG_DAY_TIME = "daytime";
	private static final String TAG_NIGHT_TIME = "nighttime";
	/**
	 * Children of daytime or nighttime; their text goes into whichever AdcTime the day's settime
	 * points at.
	 */
	private static final String TAG_HIGH_TEMPERATURE = "hightemperature";
	private static final String TAG_LOW_TEMPERATURE = "lowtemperature";
	private static final String TAG_DAY = "day";
	private static final String TAG_TXT_SHORT = "txtshort";
	private static final String TAG_TXT_LONG = "txtlong";
	private static final String TAG_WIND_GUST = "windgust";
	private static final String TAG_MAX_UV = "maxuv";
	private static final String TAG_T_STORM_PROB = "tstormprob";
	private static final String TAG_REAL_FEEL_HIGH = "realfeelhigh";
	private static final String TAG_REAL_FEEL_LOW = "realfeellow";
	private static final String TAG_PRECIP_AMOUNT = "precipamount";
	private static final String TAG_SNOW_AMOUNT = "snowamount";
	private static final String TAG_RAIN_AMOUNT = "rainamount";
	private static final String TAG_ICE_AMOUNT = "iceamount";
	/**
	 * While hourly is open, start tags fill the single hour record instead of creating days.
	 */
	private static final String TAG_HOURLY = "hourly";
	
	
	//instance
	public static AdcDatabase _instance = null;
	
	//sync
	private static Object lockObject = new Object();
	
	//content
	public String content;
	//units
	public class AdcUnits {
		/**
		 * Raw text of the element with the same name inside units; no conversion or validation is
		 * done.
		 */
		public String temp;
		public String dist;
		public String speed;
		public String pres;
		public String prec;
	}
	public AdcUnits units = new AdcUnits();
	//local
	public class AdcLocal {
		public String city;
		public class adminAreaClass {
			public String code;
			public String value;
		};
		/**
		 * Only value is filled by fromXml, from the adminArea element's text; code is never
		 * assigned there.
		 */
		private adminAreaClass adminArea = new adminAreaClass();

		public class countryClass {
			public String code;
			public String value;
		};
		/**
		 * As with adminArea, fromXml fills only value, from the country element's text.
		 */
		public countryClass country = new countryClass();
		public String cityId;
		public String primaryCityId;
		public String locationKey;
		/**
		 * Coordinates are kept as the document's text, not parsed to numbers.
		 */
		public String lat;
		public String lon;
		public String time;
		public String timeZone;
		public String obsDaylight;
		public String currentGmtOffset;
		public String timeZoneAbbreviation;
	}
	public AdcLocal local = new AdcLocal();
	//current conditions
	public class AdcCurrentconditions {
		/**
		 * Only value is filled from the pressure element's text; state is not assigned by fromXml.
		 */
		public class AdcPressureClass {
			public String value;
			@SuppressWarnings("unused")
			public String state;
		};
		public class AdcUvindexClass {
			public String value;
			@SuppressWarnings("unused")
			public String index;
		};
		
		/**
		 * Set from a url element inside currentconditions; this branch is checked first among the
		 * currentconditions fields.
		 */
		public String url;
		
		public String observationtime;
		public AdcPressureClass pressure = new AdcPressureClass();		
		public String temperature;
		public String realfeel;
		public String humidity;
		public String weathertext;
		public String weathericon;
		public String windgusts;
		public String windspeed;
		public String winddirection;
		public String visibility;
		public String precip;
		public AdcUvindexClass uvindex = new AdcUvindexClass();
		public String dewpoint;
		public String cloudcover;
		/**
		 * fromXml never assigns daylight, so a parse leaves it at its previous value, false on a
		 * new instance.
		 */
		public boolean daylight;
	}
	public AdcCurrentconditions currentconditions = new AdcCurrentconditions();
	
	//planets
	public class AdcPlanets {
		/**
		 * Keyed by the child element's own name under planets; adding the same name again replaces
		 * the earlier record. A HashMap gives no defined iteration order.
		 */
		public Map<String, AdcPlanetsRec> items = new HashMap<String, AdcPlanetsRec>();
		
		public class AdcPlanetsRec {
			public String rise;
			public String set;
		};
		
		/**
		 * Stores one rise and set pair under name; either string may be null when that attribute
		 * was absent.
		 */
		public void add(String name, String rise, String set) {
			AdcPlanetsRec rec = new AdcPlanetsRec();
			rec.rise = rise;
			rec.set = set;
			items.put(name, rec);
		}
	};
	public AdcPlanets planets = new AdcPlanets();
	
	//moon
	public class AdcPhase {
		/**
		 * date and text come from the element's attributes; value is filled later from the
		 * element's text content.
		 */
		public String date;
		public String text;
		public String value;
	};
	
	public class AdcMoon {
		/**
		 * Sorted by key; fromXml uses zero-padded positions as keys, so for indexes 0 to 99 sorted
		 * order matches document order, e.g. "02" before "10".
		 */
		public Map<String, AdcPhase> phases = new TreeMap<String, AdcPhase>();
		/**
		 * The phase most recently added; TEXT events inside moon write their value into it.
		 */
		public AdcPhase lastPhase = null;
		/**
		 * Adding under an existing key replaces that phase, and the new one always becomes
		 * lastPhase.
		 */
		public void add(String name, String date, String text) {
			AdcPhase phase = new AdcPhase();
			phase.date = date;
			phase.text = text;
			phases.put(name, phase);
			lastPhase = phase;
		}
		/**
		 * Walks keys in sorted order and returns the phase at that position, e.g. keys 00, 01, 02
		 * and index 1 give the phase stored under 01. A negative index or one at or past the size
		 * returns null.
		 */
		public AdcPhase getByIndex(int index) {
			AdcPhase ret = null;
			int aindex = 0;
			for (Object key : phases.keySet()) {
				if (aindex == index) {
					ret = phases.get(key);
					break;
				}
				aindex++;
			}
			
			return ret;
		}
	};
	public AdcMoon moon = new AdcMoon();
	
	//forecast
	public class AdcDay {
		/**
		 * Parsed as an int from the single attribute of the day start tag.
		 */
		public int number;
		@SuppressWarnings("unused")
		public String obsdate;
		@SuppressWarnings("unused")
		public String url;
		
		public String daycode;
		public String sunrise;
		public String sunset;
		
		public class AdcTime {
			public String txtshort; //short
			public String txtlong; //long
			@SuppressWarnings("unused")
			public String weathericon;
			
			public String hightemperature;
			public String lowtemperature;
							
			public String realfeelhigh;
			public String realfeellow;
											
			public String windspeed;
			public String winddirection;
			public String windgust;
			public String maxuv;
			
			public String rainamount;
			public String snowamount;
			public String iceamount;
			public String precipamount;
			public String tstormprob;
		};
		
		/**
		 * Separate records for the two halves of a day; fromXml picks one through settime.
		 */
		public AdcTime daytime = new AdcTime();
		public AdcTime nighttime = new AdcTime();
		// points at daytime or nighttime while their child tags are parsed
		public AdcTime settime = null;
	};
	
	public class AdcForecast {
		public String url;
		
		/**
		 * Emptied at the start of every parse, so it holds only days from the latest document.
		 */
		public List<AdcDay> days = new ArrayList<AdcDay>(); 
		/**
		 * Appends a new day and makes it lastDay, so the following text events write into this
		 * day.
		 */
		public void addDay(int number) {
			AdcDay day = new AdcDay();
			day.number = number;
			days.add(day);
			lastDay = day;
		}
		/**
		 * Only the list is emptied; lastDay keeps referring to the previous day object.
		 */
		public void clearDay() {
			days.clear();
		}
		/**
		 * The day that receives forecast text events; set only by addDay.
		 */
		public AdcDay lastDay = null;
		
		public class AdcHourly {
			public class AdcHour {
				public String time;
				public String temperature;
				@SuppressWarnings("unused")
				public String mobileLink;
			};
			/**
			 * A single record: each hourly child with one attribute overwrites time, so after a
			 * parse it holds the values from the last one seen.
			 */
			public AdcHour hour = new AdcHour();
		};
		public AdcHourly hourly = new AdcHourly();
	};
	public AdcForecast forecast = new AdcForecast();
	
	//indices
	public class AdcIndices {
		public class AdcIndice {
			public String name;
			public String value;
		};
		/**
		 * Appends in document order and keeps duplicate names; the new record is returned to the
		 * caller.
		 */
		public AdcIndice add(String name, String value) {
			AdcIndice indice = new AdcIndice();
			indice.name = name;
			indice.value = value;
			items.add(indice);
			
			return indice;
		}
		public void clear() {
			items.clear();
		}
		/**
		 * Emptied by fromXml before each parse.
		 */
		public List<AdcIndice> items = new ArrayList<AdcIndices.AdcIndice>();
	}
	public AdcIndices indices = new AdcIndices();
	/**
	 * -1 means never updated, or the last parse ended in an exception.
	 */
	private long lastUpdateTime = -1;
	
	//get
	public static AdcDatabase getInstance() {
		// Creates the shared instance on first call; every later call returns that same object.
		if (_instance == null) {
			_instance = new AdcDatabase();
		}
		return _instance;
	}
	
	/**
	 * With burst true the answer is always true. Otherwise refresh is allowed when the stamp is -1
	 * or more than five minutes old, e.g. a parse at time t gives false at t+300000 ms and true at
	 * t+300001 ms, because the test is strictly greater.
	 */
	public boolean canRefresh(boolean burst) {
		boolean ret = false;
		synchronized(lockObject) {
			if (!burst) {
				if (lastUpdateTime == -1) {
					ret = true;
				} else {
					// 1000*60*5 is 300000 ms, i.e. five minutes measured from when the last parse
					// started.
					if (System.currentTimeMillis() - lastUpdateTime > 1000*60*5) {
						ret = true;
					}
				}
			} else {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * After this the next non-burst canRefresh returns true, just as after a failed parse.
	 */
	public void clearUpdateTime() {
		lastUpdateTime = -1;
	}
		
	/**
	 * Returns false for a name never seen, otherwise the last recorded state. Because the map is
	 * keyed by name only, closing an inner element with the same name as an open outer one marks
	 * both as closed.
	 */
	private static boolean inTag(Map<String, Boolean> list, String tag) {
		boolean ret = false;
		if (list.containsKey(tag)) {
			ret = list.get(tag);
		}
		
		return ret;
	}
	
	/**
	 * Returns the shared instance whether or not parsing succeeded; after an error it holds
	 * whatever was written before the failure.
	 */
	public static synchronized AdcDatabase fromXml(StringBuffer xml) {
		synchronized(lockObject) {
			AdcDatabase db = AdcDatabase.getInstance();
			// Set before parsing starts. Any exception, including a parser syntax error, resets
			// it to -1.
			db.lastUpdateTime = System.currentTimeMillis();
			// The raw text is kept even if parsing later fails.
			db.content = xml.toString();
		
			// Days and indices are rebuilt from scratch; all other sections are overwritten field
			// by field, and fields missing from the new document keep old values.
			db.forecast.clearDay();
			db.indices.clear();
			
			// Element name to open flag, local to this parse, so each document starts with nothing
			// open.
			Map<String, Boolean> tagStatus = new HashMap<String, Boolean>();
			// Counts phases added in this parse; keys restart at "00" each time and overwrite
			// earlier phases with the same key.
			int moonIndex = 0;
			try {        
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				 
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				 
				// The text is encoded to UTF-8 bytes and the parser is told the same encoding, so
				// the two match.
				xpp.setInput(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), "UTF-8");
				 
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
				
					String name = null;
				       
				    if(eventType == XmlPullParser.START_DOCUMENT) {
				    } else if (eventType == XmlPullParser.START_TAG) {
				    	name = xpp.getName();
				    	// The element is marked open before the checks below, so a section's own
				    	// start tag is also tested, e.g. a planets tag with two attributes would
				    	// itself be added.
				    	tagStatus.put(name, true); 
				    	
				    	if (inTag(tagStatus, TAG_PLANETS)) {
				    		// Any element with exactly two attributes while planets is open
				    		// becomes a planet entry; attributes other than rise and set leave the
				    		// field null.
				    		if (xpp.getAttributeCount() == 2) {
				    			String rise = null;
				    			String set = null;
				    			for (int l = 0; l < xpp.getAttributeCount(); l++) {
				                    name = xpp.getAttributeName(l);
				                    if (name.equals(TAG_RISE)) {
				                    	rise = xpp.getAttributeValue(l);
				                    } else if (name.equals(TAG_SET)) {
				                    	set = xpp.getAttributeValue(l);
				                    }
				                }				    			
				    			// xpp.getName() is read again because name was reused for
				    			// attribute names in the loop above.
				    			db.planets.add(xpp.getName(), rise, set);
				    		}
				    	} else if (inTag(tagStatus, TAG_MOON)) {
				    		// Only moon children with exactly two attributes become phases. The key is
				    		// the position in the moon section, zero-padded so key order is document order.
				    		if (xpp.getAttributeCount() == 2) {
				    			String date = null;
				    			String text = null;
				    			
				    			for (int l = 0; l < xpp.getAttributeCount(); l++) {
				                    String key = xpp.getAttributeName(l);
				                    if (key.equals(TAG_DATE)) {
				                    	date = xpp.getAttributeValue(l);
				                    } else if (key.equals(TAG_TEXT)) {
				                    	text = xpp.getAttributeValue(l);
				                    }
				    			}				    			
				    			// For example, the third qualifying moon child gets key "02".
				    			db.moon.add(String.format(Locale.US, "%02d", moonIndex++), date, text);
				    		}				    		
				    	} else if (inTag(tagStatus, TAG_INDICES)) {
				    		if (xpp.getAttributeCount() == 2) {
				    			// A separate variable is used so that name, the current element
				    			// name, is not overwritten.
				    			String name_ = null;
				    			String value = null;
				    			
				    			for (int l = 0; l < xpp.getAttributeCount(); l++) {
				                    String key = xpp.getAttributeName(l);
				                    if ((TAG_NAME).equals(key)) {
				                    	name_ = xpp.getAttributeValue(l);
				                    } else if ((TAG_VALUE).equals(key)) {
				                    	value = xpp.getAttributeValue(l);
				                    }
				    			}				    			
				    			db.indices.add(name_, value);
				    		}
				    	} else if (inTag(tagStatus, TAG_FORECAST)) {

				    		// The order matters: hourly is checked first, and daytime and
				    		// nighttime come before day because day stays open while its daytime
				    		// or nighttime children are parsed.
				    		if (inTag(tagStatus, TAG_HOURLY)) {
				    			if (xpp.getAttributeCount() == 1) {
				    				// The first attribute is taken as the time whatever its name.
				    				String time = xpp.getAttributeValue(0);
				    				db.forecast.hourly.hour.time = time;
				    			}
				    		} else if (inTag(tagStatus, TAG_DAY_TIME)) {
				    			// Repeated on every start tag inside daytime, so text for its
				    			// children lands in daytime.
				    			db.forecast.lastDay.settime = db.forecast.lastDay.daytime;				    			
				    		} else if (inTag(tagStatus, TAG_NIGHT_TIME)) {
				    			db.forecast.lastDay.settime = db.forecast.lastDay.nighttime;				    			
				    		} else if (inTag(tagStatus, TAG_DAY)) {				    			
				    			if (xpp.getAttributeCount() == 1) {
				    				String numberStr = xpp.getAttributeValue(0);
				    				// A non-numeric attribute throws NumberFormatException, which
				    				// the general catch handles by ending the parse and resetting
				    				// the stamp to -1.
				    				db.forecast.addDay(Integer.parseInt(numberStr));
				    			}
				    		}
				    		
				    	}
				    } else if(eventType == XmlPullParser.END_TAG) {
				    	name = xpp.getName();
				    	// Clearing the flag is what stops later text, including whitespace between
				    	// elements, being written into the field that just closed.
				    	tagStatus.put(name, false);
				    } else if(eventType == XmlPullParser.TEXT) {
				    	
				    	// Whitespace between elements also arrives as TEXT; it is stored only
				    	// while a listed leaf element is still open.
				    	String value = xpp.getText();
				    	// Sections are tried in this order, and the first open one takes the text.
				    	if (inTag(tagStatus, TAG_UNITS)) {
				    		if (inTag(tagStatus, TAG_TEMP)) {
				    			db.units.temp = value;
				    		} else if (inTag(tagStatus, TAG_DIST)) {
				    			db.units.dist = value;
				    		} else if (inTag(tagStatus, TAG_SPEED)) {
				    			db.units.speed = value;
				    		} else if (inTag(tagStatus, TAG_PRES)) {
				    			db.units.pres = value;
				    		} else if (inTag(tagStatus, TAG_PREC)) {
				    			db.units.prec = value;
				    		}				    		
				    	} else if (inTag(tagStatus, TAG_LOCAL)) {
				    		if (inTag(tagStatus, TAG_CITY)) {
				    			db.local.city = value;
				    		} else if (inTag(tagStatus, TAG_CITY)) {
				    			db.local.city = value;
				    		} else if (inTag(tagStatus, TAG_ADMIN_AREA)) {
				    			db.local.adminArea.value = value;
				    		} else if (inTag(tagStatus, TAG_COUNTRY)) {
				    			db.local.country.value = value;
				    		} else if (inTag(tagStatus, TAG_CITY_ID)) {
				    			db.local.cityId = value;
				    		} else if (inTag(tagStatus, TAG_PRIMARY_CITY_ID)) {
				    			db.local.primaryCityId = value;
				    		} else if (inTag(tagStatus, TAG_LOCATION_KEY)) {
				    			db.local.locationKey = value;
				    		} else if (inTag(tagStatus, TAG_LAT)) {
				    			db.local.lat = value;
				    		} else if (inTag(tagStatus, TAG_LON)) {
				    			db.local.lon = value;
				    		} else if (inTag(tagStatus, TAG_TIME)) {
				    			db.local.time = value;
				    		} else if (inTag(tagStatus, TAG_TIME_ZONE)) {
				    			db.local.timeZone = value;
				    		} else if (inTag(tagStatus, TAG_OBS_DAY_LIGHT)) {
				    			db.local.obsDaylight = value;
				    		} else if (inTag(tagStatus, TAG_CURRENT_GMT_OFFSET)) {
				    			db.local.currentGmtOffset = value;
				    		} else if (inTag(tagStatus, TAG_TIME_ZONE_ABBREVIATION)) {
				    			db.local.timeZoneAbbreviation = value;
				    		}				    		
				    	} else if (inTag(tagStatus, TAG_CURRENT_CONDITIONS)) {
				    		if (inTag(tagStatus, TAG_URL)) {
				    			db.currentconditions.url = value;
				    		} else if (inTag(tagStatus, TAG_OBSERVATION_TIME)) {
				    			db.currentconditions.observationtime = value;
				    		} else if (inTag(tagStatus, TAG_PRESSURE)) {
				    			db.currentconditions.pressure.value = value;
				    		} else if (inTag(tagStatus, TAG_TEMPERATURE)) {
				    			db.currentconditions.temperature = value;
				    		} else if (inTag(tagStatus, TAG_REAL_FEEL)) {
				    			db.currentconditions.realfeel = value;
				    		} else if (inTag(tagStatus, TAG_HUMIDITY)) {
				    			db.currentconditions.humidity = value;
				    		} else if (inTag(tagStatus, TAG_WEATHER_TEXT)) {
				    			db.currentconditions.weathertext = value;
				    		} else if (inTag(tagStatus, TAG_WEATHER_ICON)) {
				    			db.currentconditions.weathericon = value;
				    		} else if (inTag(tagStatus, TAG_WIND_GUSTS)) {
				    			db.currentconditions.windgusts = value;				    			
				    		} else if (inTag(tagStatus, TAG_WIND_SPEED)) {
				    			db.currentconditions.windspeed = value;
				    		} else if (inTag(tagStatus, TAG_WIND_DIRECTION)) {
				    			db.currentconditions.winddirection = value;
				    		} else if (inTag(tagStatus, TAG_VISIBILITY)) {
				    			db.currentconditions.visibility = value;
				    		} else if (inTag(tagStatus, TAG_PRECIP)) {
				    			db.currentconditions.precip = value;
				    		} else if (inTag(tagStatus, TAG_UV_INDEX)) {
				    			db.currentconditions.uvindex.value = value;
				    		} else if (inTag(tagStatus, TAG_DEWPOINT)) {
				    			db.currentconditions.dewpoint = value;
				    		} else if (inTag(tagStatus, TAG_CLOUD_COVER)) {
				    			db.currentconditions.cloudcover = value;
				    		}
				    	} else if (inTag(tagStatus, TAG_MOON)) {
			    			// Non-whitespace text inside moon sets the value of the latest phase.
			    			if (db.moon.lastPhase != null && !xpp.isWhitespace()) {
			    				db.moon.lastPhase.value = value;
			    			}
				    	} else if (inTag(tagStatus, TAG_FORECAST)) {				    		
				    		// Day-level fields are matched before the daytime and nighttime
				    		// fields.
				    		if (inTag(tagStatus, TAG_DAY)) {				    			
				    			if (inTag(tagStatus, TAG_URL)) {
				    				db.forecast.lastDay.url = value;
				    			} else if (inTag(tagStatus, TAG_OBS_DATE)) {
				    				db.forecast.lastDay.obsdate = value;
				    			} else if (inTag(tagStatus, TAG_DAY_CODE)) {
				    				db.forecast.lastDay.daycode = value;
				    			} else if (inTag(tagStatus, TAG_SUN_RISE)) {
				    				db.forecast.lastDay.sunrise = value;
				    			} else if (inTag(tagStatus, TAG_SUN_SET)) {
				    				db.forecast.lastDay.sunset = value;
				    			} else if (inTag(tagStatus, TAG_TXT_SHORT)) {
				    				// Written into whichever of daytime or nighttime was last
				    				// chosen by a start tag.
				    				db.forecast.lastDay.settime.txtshort = value;
				    			} else if (inTag(tagStatus, TAG_TXT_LONG)) {
				    				db.forecast.lastDay.settime.txtlong = value;
				    			} else if (inTag(tagStatus, TAG_WEATHER_ICON)) {
				    				db.forecast.lastDay.settime.weathericon = value;
				    			} else if (inTag(tagStatus, TAG_HIGH_TEMPERATURE)) {
				    				db.forecast.lastDay.settime.hightemperature = value;
				    			} else if (inTag(tagStatus, TAG_LOW_TEMPERATURE)) {
				    				db.forecast.lastDay.settime.lowtemperature = value;
				    			} else if (inTag(tagStatus, TAG_REAL_FEEL_HIGH)) {
				    				db.forecast.lastDay.settime.realfeelhigh = value;
				    			} else if (inTag(tagStatus, TAG_REAL_FEEL_LOW)) {
				    				db.forecast.lastDay.settime.realfeellow = value;
				    			} else if (inTag(tagStatus, TAG_WIND_SPEED)) {
				    				db.forecast.lastDay.settime.windspeed = value;
				    			} else if (inTag(tagStatus, TAG_WIND_DIRECTION)) {
				    				db.forecast.lastDay.settime.winddirection = value;
				    			} else if (inTag(tagStatus, TAG_WIND_GUST)) {
				    				db.forecast.lastDay.settime.windgust = value;
				    			} else if (inTag(tagStatus, TAG_MAX_UV)) {
				    				db.forecast.lastDay.settime.maxuv = value;
				    			} else if (inTag(tagStatus, TAG_RAIN_AMOUNT)) {
				    				db.forecast.lastDay.settime.rainamount = value;
				    			} else if (inTag(tagStatus, TAG_SNOW_AMOUNT)) {
				    				db.forecast.lastDay.settime.snowamount = value;
				    			} else if (inTag(tagStatus, TAG_ICE_AMOUNT)) {
				    				db.forecast.lastDay.settime.iceamount = value;
				    			} else if (inTag(tagStatus, TAG_PRECIP_AMOUNT)) {
				    				db.forecast.lastDay.settime.precipamount = value;
				    			} else if (inTag(tagStatus, TAG_T_STORM_PROB)) {
				    				db.forecast.lastDay.settime.tstormprob = value;
				    			}
				    		} else if (inTag(tagStatus, TAG_HOURLY)) {
				    			if (inTag(tagStatus, TAG_TEMPERATURE)) {
				    				db.forecast.hourly.hour.temperature = value;
				    			} else if (inTag(tagStatus, TAG_MOBILE_LINK)) {
				    				db.forecast.hourly.hour.mobileLink = value;
				    			}
				    		} else if (inTag(tagStatus, TAG_URL)) {
				    			db.forecast.url = value;
				    		}				    		
				    	}
				    }
				    
				    // Advances to the next event; the loop ends when the parser reports
				    // END_DOCUMENT.
				    eventType = xpp.next();
				}
			 
			} catch(XmlPullParserException ppe) {
				// Parsing stops at the first error; fields written so far keep their new values,
				// and the -1 stamp lets canRefresh allow a retry at once.
				db.lastUpdateTime = -1;
			} catch(Exception ex) {
				db.lastUpdateTime = -1;
			}
		}
		
		// This is the same object as db.
		return getInstance();
	}
	
}
