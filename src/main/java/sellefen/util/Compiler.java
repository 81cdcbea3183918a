/*
 * Static helpers for a program that writes Java sources to disk, compiles them with an external
 * javac and loads the classes, plus shared date, number, file, process and string utilities. Date
 * and number work goes through shared SimpleDateFormat and DecimalFormat instances. setTimeZone
 * and setNumberFormatSeparators reconfigure these for every caller, and the formatting methods
 * lock an instance or use a fresh copy of its pattern. compile backs up and rewrites source and
 * class files and derives one common source folder. It passes every .java file found there to
 * compileInternal, which builds a javac command run through executeProcess and runFromCmd, and it
 * restores the backups if compiling or loading fails. The static initializer sets HOME_PATH,
 * TEMP_PATH and the transient folder and applies SOURCE/TARGET overrides when the class loads.
 */
package sellefen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Compiler {
	
	/**
	 * Defaults for javac -source and -target, replaced at class load by the system properties
	 * "SOURCE" and "TARGET" when those are non-blank; compileInternal passes at most their first
	 * four characters.
	 */
	public static String SOURCE = "1.3";
	public static String TARGET = "1.1";
	public static final String VERSION = "8.8.1.8.1";
	/**
	 * Appended after each line of process error output that executeProcess collects.
	 */
	public static String NEW_LINE = System.getProperty("line.separator");
	/**
	 * Debug verbosity: at -1 nothing extra is printed; above 1 process error output is printed,
	 * above 2 each started command, above 3 each absent file path starting with "/" outside
	 * HOME_PATH that readFile was asked for.
	 */
	public static byte byDebugDepth = -1; 
	public static boolean bDebugMode = false;
	/**
	 * Working directory ending with a separator, assigned in the static block; getPath and
	 * getHomeStriped build on it, and it stays empty, making paths relative, if user.dir cannot be
	 * read.
	 */
	public static String HOME_PATH;

	public static final String TEMP_PATH;
	
	/**
	 * Blank ids are ignored. The new zone also becomes the JVM default and is pushed into every
	 * shared format, so all later parsing and formatting here, and getDateFormat copies, use it.
	 */
	public static void setTimeZone(String sTimeZone) {
		if (sTimeZone != null && sTimeZone.length() > 0) {
		    tzDefault = TimeZone.getTimeZone(sTimeZone);
		    TimeZone.setDefault(tzDefault);
		    dfDateTime.setTimeZone(tzDefault);
		    dfDate.setTimeZone(tzDefault);
		    dfTime.setTimeZone(tzDefault);
		    dfDateTimeWithSeconds.setTimeZone(tzDefault);
		    dfFullYearDateTimeWithSeconds.setTimeZone(tzDefault);
		    dfFullYearDateTime.setTimeZone(tzDefault);
		    dfDateTimeWithoutDots.setTimeZone(tzDefault);
		    dfDateTimeWithoutColon.setTimeZone(tzDefault);
		    dfDateTimeDigitsOnly.setTimeZone(tzDefault);
		    dfShortYearDate.setTimeZone(tzDefault);
		    dfTimeWithSec.setTimeZone(tzDefault);
		    dfMonth.setTimeZone(tzDefault);
		    dfDateDigitsOnly.setTimeZone(tzDefault);
		    dfMonthDigitsOnly.setTimeZone(tzDefault);
		    dfShortYearDateWithSlashes.setTimeZone(tzDefault);
		    dfDateWithSlashes.setTimeZone(tzDefault);
		}
	}
	
	public static SimpleDateFormat getDateFormat(String sFormat) {
		return getDateFormat(sFormat, false);
	}
	
	/**
	 * Returns a new instance on each call, so the caller owns it and needs no lock; bUTC selects
	 * UTC instead of tzDefault.
	 */
	public static SimpleDateFormat getDateFormat(String sFormat, boolean bUTC) {
		SimpleDateFormat df = new SimpleDateFormat(sFormat);
		df.setTimeZone(bUTC ? TimeZone.getTimeZone("UTC") : tzDefault);
		return df;
	}
	
	public static Date parseDate(String sDate) throws Exception {
		return parseDate(sDate, false);
	}
	
	/**
	 * Prefixes of the relative expressions parseDate accepts; "h" and "d" are matched
	 * case-sensitively, "m" and "y" in any case.
	 */
	public final static String HOUR_SHORT_NAME = "h";
	public final static String DAY_SHORT_NAME = "d";
	private final static String MONTH_SHORT_NAME = "m";
	private final static String YEAR_SHORT_NAME = "y";
	
	/**
	 * Accepts relative expressions ("h", "d", "m", "y" with an optional signed offset) or any of
	 * the fixed patterns below; blank input gives null. The whole method is synchronized on the
	 * class.
	 */
	public static synchronized Date parseDate(String sDate, boolean bUTC) throws Exception {
		
		// Re-applies tzDefault as the JVM default before any calendar is built here.
		TimeZone.setDefault(tzDefault);
		
		if (sDate == null || sDate.length() == 0) {
			return null;
		} else if (sDate.startsWith(HOUR_SHORT_NAME)) { // h = current hour now
			if (sDate.equals(HOUR_SHORT_NAME)) {
				return new Date();
			} else {
				// "h+3" gives now plus three hours. A suffix without a sign, or a zero offset such
				// as "h+0", leaves the difference at 0, so control falls through to pattern
				// parsing below.
				int iHoursDiff = 0;
				String sDiff = sDate.substring(HOUR_SHORT_NAME.length()).trim();
				if (sDiff.startsWith("+")) {
					iHoursDiff = Integer.parseInt(sDiff.substring(1));
				} else if (sDiff.startsWith("-")) {
					iHoursDiff = -Integer.parseInt(sDiff.substring(1));
				}
				if (iHoursDiff != 0) {
					Calendar c = getCalendar(bUTC);
					c.add(Calendar.HOUR_OF_DAY, iHoursDiff);
					return c.getTime();
				}
			}
		} else if (sDate.startsWith(DAY_SHORT_NAME)) { // d = current date now
			if (sDate.equals(DAY_SHORT_NAME)) {
				return new Date();
			} else {
				// Same scheme as hours, counted in days: "d-2" gives this moment two days ago.
				int iDaysDiff = 0;
				String sDiff = sDate.substring(DAY_SHORT_NAME.length()).trim();
				if (sDiff.startsWith("+")) {
					iDaysDiff = Integer.parseInt(sDiff.substring(1));
				} else if (sDiff.startsWith("-")) {
					iDaysDiff = -Integer.parseInt(sDiff.substring(1));
				}
				if (iDaysDiff != 0) {
					Calendar c = getCalendar(bUTC);
					c.add(Calendar.DAY_OF_YEAR, iDaysDiff);
					return c.getTime();
				}
			}
		} else if (sDate.toLowerCase().startsWith(MONTH_SHORT_NAME)) { // m = current month
			// Integer.MAX_VALUE marks "no usable offset". Plain "m" sets 0. On the 15th of a month
			// at 14:20, "m-1" strips the time to 00:00, sets day 1, then goes back one month,
			// giving the first day of the previous month at midnight. An unsigned suffix keeps the
			// marker and falls through.
			int iMonthsDiff = Integer.MAX_VALUE;
			if (sDate.equalsIgnoreCase(MONTH_SHORT_NAME)) {
				iMonthsDiff = 0;
			}
			String sDiff = sDate.substring(MONTH_SHORT_NAME.length()).trim();
			if (sDiff.length() > 0) {
				if (sDiff.startsWith("+")) {
					iMonthsDiff = Integer.parseInt(sDiff.substring(1));
				} else if (sDiff.startsWith("-")) {
					iMonthsDiff = -Integer.parseInt(sDiff.substring(1));
				}
			}
			if (iMonthsDiff != Integer.MAX_VALUE) {
				Calendar c = getCalendar(bUTC);
				// The time is stripped in the default zone by getTimeStriped before the day of
				// month is forced to 1.
				c.setTime(getTimeStriped(new Date()));
				c.set(Calendar.DATE, 1);
				c.add(Calendar.MONTH, iMonthsDiff);
				return c.getTime();
			}
		} else if (sDate.toLowerCase().startsWith(YEAR_SHORT_NAME)) { // y = current year
			// Same scheme as months, but both day and month are reset: "y+1" gives 1 January of
			// next year at midnight, "y" gives 1 January of this year.
			int iYearsDiff = Integer.MAX_VALUE;
			if (sDate.equalsIgnoreCase(YEAR_SHORT_NAME)) {
				iYearsDiff = 0;
			}
			String sDiff = sDate.substring(YEAR_SHORT_NAME.length()).trim();
			if (sDiff.length() > 0) {
				if (sDiff.startsWith("+")) {
					iYearsDiff = Integer.parseInt(sDiff.substring(1));
				} else if (sDiff.startsWith("-")) {
					iYearsDiff = -Integer.parseInt(sDiff.substring(1));
				}
			}
			if (iYearsDiff != Integer.MAX_VALUE) {
				Calendar c = getCalendar(bUTC);
				c.setTime(getTimeStriped(new Date()));
				c.set(Calendar.DATE, 1);
				c.set(Calendar.MONTH, 0);
				c.add(Calendar.YEAR, iYearsDiff);
				return c.getTime();
			}
		}

		// Order matters: DateFormat.parse(String) accepts input whose leading part matches, and
		// the first pattern that parses wins. Longer patterns therefore come first, so "dd.MM.yy
		// HH:mm:ss" text is taken by the seconds pattern before "dd.MM.yy HH:mm" could take it and
		// drop the seconds.
		SimpleDateFormat[] arFormats = new SimpleDateFormat[] {
			dfDateTimeWithSeconds, dfFullYearDateTimeWithSeconds, dfDateTime, dfFullYearDateTime,
			dfDateTimeWithoutDots, dfDateTimeWithoutColon, dfDateTimeDigitsOnly, dfShortYearDate,
            dfDate, dfTimeWithSec, dfMonth, dfDateDigitsOnly, dfTime, dfMonthDigitsOnly,
            dfShortYearDateWithSlashes, dfDateWithSlashes
		};
		
		for (int i=0; i < arFormats.length; i++) {
	        try {
	        	// The shared instance is only a test under its own lock. The returned value comes
	        	// from a fresh copy set to the requested zone, so the shared instance's zone is
	        	// never altered here.
	        	synchronized (arFormats[i]) {
	        		arFormats[i].parse(sDate);
	        	}
	        	DateFormat df = new SimpleDateFormat(arFormats[i].toPattern());
	        	df.setTimeZone(bUTC ? tzUTC : tzDefault);
            	Date date = df.parse(sDate);
            	// A bare "HH:mm" parse would land on 1 January 1970, so the result is rebuilt as
            	// today at that hour and minute with seconds zeroed; milliseconds keep the current
            	// value. "09:05" becomes today at 09:05:00.
            	if (arFormats[i] == dfTime) {
            		Calendar c = getCalendar(bUTC);
            		int iIndex = sDate.indexOf(':');
            		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sDate.substring(0, iIndex)));
            		c.set(Calendar.MINUTE, Integer.parseInt(sDate.substring(iIndex + 1, sDate.length())));
            		c.set(Calendar.SECOND, 0);
            		date = c.getTime();
            	}
	        	return date;
	        } catch (Exception ex) {}
		}
		
		// Every pattern failure above is swallowed; only when none parses does this exception
		// report the input.
		throw new HandledException("Unparsable date " + sDate);
	}
	
    /**
     * Rounds first, then prints up to iDigits fraction digits with a minimum of 0, 1, 2 or 3 for
     * iDigits 0, 1, 2 or 3 and more. With a dot separator, formatNumber(1.5, 4) gives "1.500" and
     * formatNumber(1.23456, 4) gives "1.2346".
     */
    public static String formatNumber(double dValue, int iDigits) {
		synchronized (nf) {
	    	nf.setMaximumFractionDigits(iDigits);
	    	nf.setMinimumFractionDigits(iDigits > 1 ? iDigits > 2 ? 3 : 2: iDigits);
			return nf.format(round(dValue, iDigits));
		}
    }
	
    /**
     * Minimum fraction digits are 2 when iDigits exceeds 1, else 0: (2.0, 1) gives "2", (2.5, 1)
     * gives "2.5", (2.0, 2) gives "2.00", (2.5, 4) gives "2.50".
     */
    public static String formatNumberWithoutGrouping(double dValue, int iDigits) {
		synchronized (nfWithoutGrouping) {
			nfWithoutGrouping.setMaximumFractionDigits(iDigits);
			nfWithoutGrouping.setMinimumFractionDigits(iDigits > 1 ? 2 : 0);
			return nfWithoutGrouping.format(round(dValue, iDigits));
		}
    }
    
    /**
     * The lock serializes use of the shared formatter; no grouping is applied, so 1234567 prints
     * as "1234567".
     */
    public static String formatLong(long lValue) {
    	synchronized (nfWithoutGroupingLong) {
    		return nfWithoutGroupingLong.format(lValue);
    	}
    }
	
    /**
     * Scales by 10^iDigits, rounds to a whole number with Math.round and scales back: round(1.236,
     * 2) is 124 / 100 = 1.24; a negative iDigits rounds to tens and up, as in round(1234, -1) =
     * 1230.
     */
    public static double round(double d, int iDigits) {
    	double dCoef = Math.pow(10, iDigits);
    	return Math.round(d * dCoef) / dCoef;
    }
	
	public static String formatHours(int iTotalMinutes) {
		return formatHours(iTotalMinutes, false);
	}
	
	// iTotalMinutes is shown as hours:minutes, led by whole days of fHoursPerDay hours unless bHoursOnly
	public static String formatHours(int iTotalMinutes, boolean bHoursOnly, float fHoursPerDay) {
		// Worked case with 24-hour days: 1530 minutes gives 25 whole hours, 1 day, 25 % 24 = 1
		// hour, and 1530 - (24 + 1) * 60 = 30 minutes, so "1 day, 1:30". With bHoursOnly the same
		// input gives "25:30".
		int iWholeHours = iTotalMinutes / 60;
		int iDays = 0;
		if (!bHoursOnly) {
			iDays = (int)(iWholeHours / fHoursPerDay);
			if (iDays != 0) {
				iWholeHours = (int)(Math.abs(iWholeHours) % fHoursPerDay);
			}
		}
		// Minutes are what remains after the days and hours already shown, so the day length
		// fHoursPerDay affects this value too.
		int iMinutes = (int)(iTotalMinutes - (iDays * fHoursPerDay + iWholeHours) * 60f);
		String sHoursDays = iDays != 0 ? new StringBuffer().append(iDays)
			.append(" day")
			.append(Math.abs(iDays) != 1 ? "s" : "")
			.append(", ")
			.toString() : "";
		// An exact number of days prints only the day part with its trailing ", ": 1440 minutes
		// gives "1 day, ". Minutes below 10 get a leading zero, as in "2:05".
		return sHoursDays + new StringBuffer().append(iDays != 0 && iWholeHours == 0 && iMinutes == 0 ? "" :
				iWholeHours + ":" + (iMinutes < 10 ? "0" : "") + iMinutes).toString();
	}
	
	public static String formatHours(int iTotalMinutes, boolean bHoursOnly) {
		return formatHours(iTotalMinutes, bHoursOnly, 24f);
	}
	
	public static String formatDate(Date date) {
		return formatDate(date, false);
	}
	
	/**
	 * A null date or the epoch instant 0 both print as "". For UTC a copy of the pattern is used,
	 * so the shared dfDate keeps its zone.
	 */
	public static String formatDate(Date date, boolean bUTC) {
		if (date == null || date.getTime() == 0) {
			return "";
		}
		SimpleDateFormat df = dfDate;
		if (bUTC) {
			df = getDateFormat(df.toPattern(), bUTC);
		}
		// SimpleDateFormat keeps working state per instance, so the shared instance is formatted
		// under its own lock.
		synchronized (df) {
			return df.format(date);
		}
	}
	
	public static String formatMonth(Date date) {
		if (date == null || date.getTime() == 0) {
			return "";
		}
		synchronized (dfMonth) {
			return dfMonth.format(date);
		}
	}
	
	public static String formatDateTime(Date date, boolean bFull) {
		return formatDateTime(date, bFull, false);
	}

	public static String formatDateTime(Date date, boolean bFull, boolean bWithSeconds) {
		return formatDateTime(date, bFull, bWithSeconds, false);
	}
	
	/**
	 * When bFull is false and the time is exactly midnight in the chosen zone, only "dd.MM.yyyy"
	 * is printed; otherwise "dd.MM.yy HH:mm", with ":ss" if bWithSeconds. Formatting always uses a
	 * new copy of the pattern, so no lock is taken.
	 */
	public static String formatDateTime(Date date, boolean bFull, boolean bWithSeconds, boolean bUTC) {
		if (date == null || date.getTime() == 0) {
			return "";
		}
		SimpleDateFormat df = bWithSeconds ? dfDateTimeWithSeconds : dfDateTime;
		if (!bFull) {
			Calendar c = getCalendar(bUTC);
			c.setTime(date);
			if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
					&& c.get(Calendar.SECOND) == 0) {
			
				df = dfDate;
			}
		}
		if (bUTC) {
			df = getDateFormat(df.toPattern(), bUTC);
		} else {
			df = new SimpleDateFormat(df.toPattern());
		}
		return df.format(date);
	}
	
	public static String formatTime(Date date) {
		return formatTime(date, false);
	}
	
	public static String formatTime(Date date, boolean bWithSeconds) {
		if (date == null || date.getTime() == 0) {
			return "";
		}
		// Prints "HH:mm" or "HH:mm:ss" with the shared instance under its lock; null or epoch 0
		// gives "".
		SimpleDateFormat df = bWithSeconds ? dfTimeWithSec : dfTime;
		synchronized (df) {
			return df.format(date);
		}
	}
	
	/**
	 * Without UTC the shared dfDateTime itself is returned, not a copy; parseDate locks that same
	 * instance while parsing, so callers share it.
	 */
	public static SimpleDateFormat getDateTimeFormat(boolean bUTC) {
		if (bUTC) {
			return getDateFormat(dfDateTime.toPattern(), bUTC);
		} else {
			return dfDateTime;
		}
	}
	
    /**
     * Blank input gives 0. With a comma decimal separator and a grouping separator other than a
     * dot, dots become commas before parsing. With a dot decimal separator and a grouping
     * separator other than a comma, commas become dots. Under the defaults, an apostrophe for
     * grouping and a dot for decimals, "1,5" parses as 1.5.
     */
    public static double parseNumber(String sValue) throws ParseException {
    	if (sValue == null || sValue.trim().length() == 0) {
    		return 0;
    	}
    	String sFinalNumber = sValue;
		if (Compiler.getDecimalSeparator() == ',') { // comma used as decimal separator
			if (Compiler.getGroupingSeparator() != '.') { // not used as grouping separator
				sFinalNumber = sValue.replace('.', // replace dots with
					Compiler.getDecimalSeparator() // the decimal separator
				);
			}
		} else if (Compiler.getDecimalSeparator() == '.') { // dot used as decimal separator
			if (Compiler.getGroupingSeparator() != ',') { // not used as grouping separator
				sFinalNumber = sValue.replace(',', // replace commas to get
					Compiler.getDecimalSeparator() // normal float number like "123.456"
				);
			}
		}
    	// A failed parse is tried once more, and a second failure propagates as ParseException.
    	try {
	    	return nf.parse(sFinalNumber.trim()).doubleValue();
    	} catch (ParseException e) {}
	    return nf.parse(sFinalNumber.trim()).doubleValue();
    }
    
	/**
	 * Plain digits go through Long.parseLong; anything else falls back to the shared number
	 * format, so "1'000" gives 1000 under the default separators and "12.7" gives 12 through
	 * longValue.
	 */
	public static long parseLong(String sValue) throws ParseException {
    	if (sValue == null || sValue.trim().length() == 0) {
    		return 0;
    	}
    	try {
	    	return Long.parseLong(sValue);
    	} catch (NumberFormatException e) {
	    	return nf.parse(sValue).longValue();
    	}
	}
    
	/**
	 * getOS returns these very String objects, which is why callers can compare its result with
	 * ==.
	 */
	public final static String WINDOWS = "WINDOWS";
	public final static String MAC = "MAC";
	public final static String UNIX = "UNIX";
	
    /**
     * "a.b.C" becomes HOME_PATH + "a/b/C" on systems using '/' as separator.
     */
    public static String getPath(String sPackageName) {
    	return HOME_PATH + sPackageName.replace('.', File.separatorChar);
    }
    
    public static String getSourcePath(String sPackageName) {
    	return getPath(sPackageName) + ".java";
    }
    
    /**
     * "a.b.C" gives "a.b"; a name without a dot gives "".
     */
    public static String getPackage(String sPackageName) {
    	int iDot = sPackageName.lastIndexOf('.');
    	if (iDot == -1) {
    		return "";
    	}
    	return sPackageName.substring(0, iDot);
    }
    
    /**
     * Arrays are unwrapped recursively, so int[][] gives "int[][]" instead of Class.getName's
     * "[[I".
     */
    public static String getJavaClassName(Class c) {
    	if (c.isArray()) {
    		return getJavaClassName(c.getComponentType()) + "[]";
    	}
    	return c.getName();
    }
    
    public static String getSimpleClassName(Class c) {
    	return getSimpleClassName(getJavaClassName(c));
    }
    
    /**
     * Keeps the text after the last dot: "java.util.Map$Entry" gives "Map$Entry"; a name without a
     * dot is returned as is.
     */
    public static String getSimpleClassName(String sClassName) {
    	int iIndex = sClassName.lastIndexOf('.');
    	if (iIndex == -1) {
    		return sClassName;
    	}
    	return sClassName.substring(iIndex + 1);
    }
    
    /**
     * The HOME_PATH prefix is matched ignoring case and cut off; other paths and null pass through
     * unchanged.
     */
    public static String getHomeStriped(String sPackageName) {
		if (sPackageName != null && sPackageName.toLowerCase().startsWith(HOME_PATH.toLowerCase())) {
			return sPackageName.substring(HOME_PATH.length());
		}
		return sPackageName;
    }
    
    /**
     * Both slash kinds are first turned into the platform separator. The result runs up to and
     * including the last separator, so "/a/b/c" gives "/a/b/"; input without a separator comes
     * back unchanged.
     */
    public static String getParentFolder(String sFolder) {
    	sFolder = sFolder.replace('/', File.separatorChar).
	    	replace('\\', File.separatorChar);
    	if (sFolder.endsWith(new StringBuffer().append(File.separatorChar).toString())) {
    		sFolder = sFolder.substring(0, sFolder.length() - 2);// работаем с папкой без завершающего слеша
    	}
    	int iLastSlashIndex = sFolder.lastIndexOf(File.separatorChar);
    	if (iLastSlashIndex > -1) {
    		return sFolder.substring(0, iLastSlashIndex + 1);
    	} else {
    		return sFolder;
    	}
    }
    
    /**
     * "HOME_PATH/a/b/C.class" gives "a.b.C": the home prefix and ".class" are removed, and both
     * slash kinds become dots. null passes through.
     */
    public static String getClassName(String sPackageName) {
		if (sPackageName == null) {
			return sPackageName;
		}
		sPackageName = getHomeStriped(sPackageName);
    	String sClass = ".class";
    	if (sPackageName.endsWith(sClass)) {
    		sPackageName = sPackageName.substring(0, sPackageName.length() - 
    			sClass.length());
    	}
    	sPackageName = sPackageName.replace(File.separatorChar, '.').
    		replace(File.separatorChar == '/' ? '\\' : '/', '.');
		return sPackageName;
    }
    
    /**
     * Counterpart of getSourcePath: "a.b.C" gives HOME_PATH + "a/b/C.class"; null passes through.
     */
    public static String getClassPath(String sPackageName) {
		if (sPackageName == null) {
			return sPackageName;
		}
		sPackageName = getPath(sPackageName) + ".class";
		return sPackageName;
    }
    
    /**
     * Folder named "transient" under TEMP_PATH, where writeToTempAndRun writes its files; it is
     * deleted at class load.
     */
    private final static String TEMP_TRANSIENT_PATH;
    /**
     * Shared formats used by the parse and format methods, which lock an instance while using it
     * or work on a fresh copy of its pattern; setTimeZone updates all of them.
     */
    private final static SimpleDateFormat dfDateTime = new SimpleDateFormat("dd.MM.yy HH:mm");
    private final static SimpleDateFormat dfDate = new SimpleDateFormat("dd.MM.yyyy");
    private final static SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
    /**
     * The three number formats share the symbols set by setNumberFormatSeparators; only nf may use
     * grouping.
     */
    private final static DecimalFormat nf = new DecimalFormat();
    private final static DecimalFormat nfWithoutGrouping = new DecimalFormat();
    private final static DecimalFormat nfWithoutGroupingLong = new DecimalFormat();
    private final static SimpleDateFormat dfDateTimeWithSeconds = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    private final static SimpleDateFormat dfFullYearDateTimeWithSeconds = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final static SimpleDateFormat dfFullYearDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final static SimpleDateFormat dfDateTimeWithoutDots = new SimpleDateFormat("ddMMyy HH:mm");
    private final static SimpleDateFormat dfDateTimeWithoutColon = new SimpleDateFormat("dd.MM.yy HHmm");
    private final static SimpleDateFormat dfDateTimeDigitsOnly = new SimpleDateFormat("ddMMyy HHmm");
    private final static SimpleDateFormat dfShortYearDate = new SimpleDateFormat("dd.MM.yy");
    private final static SimpleDateFormat dfTimeWithSec = new SimpleDateFormat("HH:mm:ss");
    private final static SimpleDateFormat dfMonth = new SimpleDateFormat("MM.yyyy");
    private final static SimpleDateFormat dfDateDigitsOnly = new SimpleDateFormat("ddMMyy");
    private final static SimpleDateFormat dfMonthDigitsOnly = new SimpleDateFormat("MMyy");
    private final static SimpleDateFormat dfShortYearDateWithSlashes = new SimpleDateFormat("dd/MM/yy");
    private final static SimpleDateFormat dfDateWithSlashes = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Zone used by getCalendar, getDateFormat, parseDate and convertToUTC; setTimeZone replaces
     * it.
     */
    private static TimeZone tzDefault = TimeZone.getDefault();
    private static TimeZone tzUTC = null;
    /**
     * Defaults applied by the static block: apostrophe grouping and dot decimals, so
     * formatNumber(12345.5, 1) gives "12'345.5".
     */
    private static char chGroupingSeparator = '\'';
    private static char chDecimalSeparator = '.';
    
    static {
    	// Static initializers run in textual order, so the format and separator fields above
    	// already exist when this block runs.
    	setNumberFormatSeparators(chGroupingSeparator, chDecimalSeparator);
    	try {
    		tzUTC = TimeZone.getTimeZone("UTC");
    	} catch (Exception e) {
    		HandledException.onException(e);
    	}
		// user.dir plus a trailing separator; if reading it throws, HOME_PATH stays "" and every
		// built path is relative.
		String sPath = "";
		try {
			sPath = new StringBuffer().append(System.getProperty("user.dir")).
				append(File.separatorChar).toString();
		} catch (Exception e) {}
		HOME_PATH = sPath;
		
		String sTransientPath = "";
		// TEMP_PATH falls back to HOME_PATH only if reading java.io.tmpdir throws; a null property
		// becomes "" and then gets the separator appended.
		String sTempPath = sPath;
		try {
			sTempPath = System.getProperty("java.io.tmpdir");
			if (sTempPath == null) {
				sTempPath = "";
			}
			if (!sTempPath.endsWith(new StringBuffer().append(File.separatorChar).toString())) {
				sTempPath += File.separatorChar;
			}
			sTransientPath = sTempPath +
				new StringBuffer().append("transient").
				append(File.separatorChar).toString();
			// Writing null deletes any existing transient folder and its content; later writes
			// recreate it through writeFile's mkdirs.
			writeFile(sTransientPath, null);
		} catch (Exception e) {}
		TEMP_PATH = sTempPath;
		TEMP_TRANSIENT_PATH = sTransientPath;
		
		// Non-blank system properties override the javac -source and -target defaults.
		String sSource = System.getProperty("SOURCE");
		if (isSet(sSource)) {
			SOURCE = sSource;
		}
		String sTarget = System.getProperty("TARGET");
		if (isSet(sTarget)) {
			TARGET = sTarget;
		}
	}
	
	/**
	 * compiles source file and loads the compiled class
	 * @param anClass name of class to compile
	 * @param anByCode class body to compile
	 * @param anByPath folder of the sources to compile
	 */
	public static final void compile(String anClass, byte[] anByCode, String anByPath)
    	throws Exception {
    	
		// Wraps the single class, code and folder into one-element arrays for the batch form.
		compile(new String[]{anClass}, new byte[][]{anByCode}, new String[]{anByPath});
	}
	
	/**
	 * compiles source files and loads the compiled classes
	 * null values of anClass mean that this source will not be compiled
	 * @param anClass array of names of class to compile
	 * @param anByCode array of class body to compile
	 * @param anByPath array of folders of the sources to compile
	 */
    public static final void compile(Object[] anClass, Object[] anByCode, Object[] anByPath)
		throws Exception {
		
    	// Index i of anClass, anByCode and anByPath describes one class; an empty batch does
    	// nothing.
    	if (anClass.length == 0) {
    		return;
    	}
    	
    	// The literal "m" is interned, so every compile call in the JVM, and any other code
    	// locking that same literal, runs one at a time around these shared files.
    	synchronized ("m") {
    		// Per-class backups of the existing source and class bytes, null where a file did not
    		// exist, restored if compiling or loading fails.
    		byte[][] arByOldSourceCode = new byte[anClass.length][];
    		byte[][] arByOldByteCode = new byte[anClass.length][];
    		
    		boolean bCompile = false;
    		for (int i=0; i < anClass.length; i++) {
    			String sClassName = (String)anClass[i];
    			if (sClassName != null) {
    				bCompile = true;
    				arByOldSourceCode[i] = readFile(getSourcePath(sClassName));
    				arByOldByteCode[i] = readFile(getClassPath(sClassName));
	    			// The old source is deleted before the new bytes are written, and the old
	    			// .class is removed, so any class file found later comes from this compile.
	    			writeFile(getSourcePath(sClassName), null); // empty for safety
	    			writeFile(getSourcePath(sClassName), (byte[])anByCode[i]);
	    			writeFile(getClassPath(sClassName), null); // empty for safety
    			}
    		}
    		// If every class name is null, nothing was written and nothing is compiled.
    		if (!bCompile) {
    			return;
    		}
    		// find one common folder for the sources
			String sSourceFolderName = null;
	        // Builds the longest common prefix of all non-null folders, including those paired
	        // with null class names, token by token with separators kept as tokens. "/p/a/x" and
	        // "/p/b" give "/p/", because "/p/b" is not a prefix of "/p/a/x".
	        for (int i=0; i < anByPath.length; i++) {
	        	String sValue = (String)anByPath[i];
	        	if (sValue != null) {
		        	if (sSourceFolderName != null) {
		        		// find common path
		        		StringTokenizer stk = new StringTokenizer(sValue,
		        			new StringBuffer().append(File.separatorChar).toString(), true);
		        		String sFolderName = "";
		        		while (stk.hasMoreTokens()) {
		        			String sName = stk.nextToken();
		        			sName = sFolderName + sName;
		        			if (sSourceFolderName.startsWith(sName)) {
		        				sFolderName = sName;
		        			} else {
		        				break;
		        			}
		        		}
		        		sSourceFolderName = sFolderName;
		        	} else {
		        		sSourceFolderName = sValue;
		        	}
	        	}
	        }
	        // With no folder at all, the files written above are left as written and nothing is
	        // compiled.
	        if (sSourceFolderName == null) { // no sources
	        	return;
	        }
	        try {
				VectorOfObjects vtSourceFiles = new VectorOfObjects();
		        // Every .java file under the common folder is compiled, not only the ones just
		        // written.
		        fillFileNames(new File(sSourceFolderName), ".java", vtSourceFiles);
		        
		        compileInternal(vtSourceFiles.getArray());
		        for (int i=0; i < anClass.length; i++) {
	    			String sClassName = (String)anClass[i];
	    			if (sClassName != null) {
			        	// Class.forName loads and initializes each named class; any failure here
			        	// or in javac leads to the restore below.
			        	Class.forName(sClassName);
	    			}
	        	}
			} catch (Exception e) {
				// Restores each backup; a null backup makes writeFile delete the file instead.
				for (int i=0; i < anClass.length; i++) { // restore to original state
	    			String sClassName = (String)anClass[i];
	    			if (sClassName != null) {
	    				writeFile(getSourcePath(sClassName), arByOldSourceCode[i]);
	    				writeFile(getClassPath(sClassName), arByOldByteCode[i]);
	    			}
				}
				throw e;
			}
    	}
	}
    
	/**
	 * Lists longer than 100 are split and compiled recursively in batches: 250 files run as 100,
	 * 100 and 50.
	 */
	private static void compileInternal(Object[] anSourceFiles) throws Exception {
		
		if (anSourceFiles.length > 0) {
			if (anSourceFiles.length > 100) { // compile in batches of at most 100 files
				for (int iStartIdx=0; iStartIdx < anSourceFiles.length; ) {
					Object[] arSourceFilesForJVM = new Object[Math.min(100, anSourceFiles.length - iStartIdx)];
					System.arraycopy(anSourceFiles, iStartIdx, 
						arSourceFilesForJVM, 0, arSourceFilesForJVM.length);
					iStartIdx += arSourceFilesForJVM.length;
					compileInternal(arSourceFilesForJVM);
				}
				return;
			}
			
			StringBuffer sbFileNames = new StringBuffer();
			// Each path is quoted when HOME_PATH contains a space and is passed relative to
			// HOME_PATH by cutting its length off, so every source must lie under HOME_PATH.
			String sPathQuote = HOME_PATH.indexOf(' ') > -1 ? "\"" : "";
			for (int i=0; i < anSourceFiles.length; i++) {
				sbFileNames.append(sPathQuote).
					append(anSourceFiles[i].toString().substring(HOME_PATH.length())).
					append(sPathQuote + " ");
			}
			System.out.println(new StringBuffer().append("compiling ").
				append(anSourceFiles.length).append(" ").
				append(anSourceFiles.length == 1 ? "file" : "files").append("...").toString());
			
			String sOS = getOS();
			// The classpath divider is ";" on Windows and ":" elsewhere; the == check relies on
			// getOS returning the constant itself.
			String sDivider = sOS == WINDOWS ? ";" : ":";
			// HOME_PATH without its trailing separator; this needs HOME_PATH to be non-empty.
			String sHomePath = HOME_PATH.substring(0, HOME_PATH.length() - 1);
			String sExtraClassPath = System.getProperty("java.class.path");
			if (isSet(sExtraClassPath)) {
				sExtraClassPath = sDivider + sExtraClassPath;
			} else {
				sExtraClassPath = "";
			}
			// The classpath is HOME_PATH, then "base.jar" relative to the working directory, then
			// the JVM's own java.class.path when set.
			String sJavaParamLine = new StringBuffer().
				append("javac -nowarn").
				append(" -cp ").
				append(sPathQuote).
				append(sHomePath).
				append(sDivider).
				append("base.jar").
				append(sExtraClassPath).
				append(sPathQuote).
				append(" -source ").
				append(SOURCE.substring(0, Math.min(SOURCE.length(), 4))).
				append(" -target ").
				append(TARGET.substring(0, Math.min(TARGET.length(), 4))).
				append(" -nowarn ").
				append(sbFileNames.toString().trim()).toString();
			// Allows 30 seconds; any text javac writes to its error stream comes back as a
			// HandledException, which makes compile restore its backups.
			executeProcess(sJavaParamLine, 30000);
		}
	}
	
    /**
     * Returns the whole file as bytes, using one read sized by File.length, or null when the file
     * is absent.
     */
    public static final byte[] readFile(String anFileName) throws IOException {
	    File file = new File(anFileName);
		if (file.exists()) {
			byte[] arByRes = new byte[(int)file.length()];
			FileInputStream inps = new FileInputStream(file);
			inps.read(arByRes);
			inps.close();
			return arByRes;
		}
		if (byDebugDepth > 3 && anFileName.startsWith("/") && !anFileName.startsWith(HOME_PATH)) {
			System.out.println("reading " + anFileName);
		}
		return null;
	}
    
	public static final void writeFile(String anFileName, byte[] anByData) 
		throws IOException
	{
		// Both slash kinds are normalized to the platform separator first.
		anFileName = validateFilePath(anFileName);
		File f = new File(anFileName);
		// если содержимое файла нулевое, то удаляемся
		if (anByData != null) {
			// Missing parent folders are created before the file is opened.
			File fFolder = new File(f.getParent());// создаём папку
			if (!fFolder.exists()) {
				fFolder.mkdirs();
			}
			FileOutputStream outps = new FileOutputStream(f);
			// Writes in chunks of 100000 bytes with a flush after each: 250000 bytes go out as
			// 100000, 100000 and 50000.
			for (int i=0; i < anByData.length; i += 100000) {
				outps.write(anByData, i, Math.min(100000, anByData.length - i));
				outps.flush();
			}
			outps.close();
		} else if (f.exists()) {
			// null data means delete; a folder is removed with all its content, and an absent path
			// is left alone.
			deleteRecursively(f);
		}
	}
	
	public static final String validateFilePath(String anFileName) {
		return anFileName.replace('/', File.separatorChar).
			replace('\\', File.separatorChar);
	}
	
	/**
	 * Normalizes slashes and ensures a trailing separator; null or blank input is returned
	 * unchanged.
	 */
	public static final String validateFolderPath(String anFileName) {
		if (isSet(anFileName)) {
			anFileName = validateFilePath(anFileName);
			if (!anFileName.endsWith(File.separator)) {
				anFileName += File.separatorChar;
			}
		}
		return anFileName;
	}
	
	/**
	 * Copies a file, or a folder tree recursively, creating target folders as needed; a missing
	 * source does nothing.
	 */
	public static final void copyFiles(String anSourcePath, String anTargetPath)
    	throws IOException {
		
		File source = new File(anSourcePath);
		if (!source.exists()) {
			return;
		}
		File target = new File(anTargetPath);
        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdirs();
            }
            String[] children = source.list();
            for (int i=0; i < children.length; i++) {
                copyFiles(source.getPath() + File.separatorChar + children[i],
                    target.getPath() + File.separatorChar + children[i]);
            }
        } else {
			writeFile(anTargetPath, readFile(anSourcePath));
		}
	}
	
	/**
	 * Children are deleted first so each folder is empty when its own delete runs; the result of
	 * delete is not checked.
	 */
	private static void deleteRecursively(File anFile) throws IOException {
	    if (anFile.isDirectory()) {
            String[] children = anFile.list();
            for (int i=0; i < children.length; i++) {
            	deleteRecursively(new File(anFile.getPath() + File.separatorChar + children[i]));
            }
	    }
	    anFile.delete();
	}
	
    /**
     * Collects this path if it ends with sSuffix (an empty suffix collects every path, folders
     * too), then recurses into folder children.
     */
    private static final void fillFileNames(File anFile, String sSuffix, VectorOfObjects avtObjects) {
    	if (sSuffix.length() == 0 || anFile.getPath().endsWith(sSuffix)) {
    		avtObjects.addElement(anFile.getPath());
    	}
    	if (anFile.isDirectory()) {
            String[] children = anFile.list();
            for (int i=0; i < children.length; i++) {
            	fillFileNames(new File(anFile.getPath() + File.separatorChar + children[i]),
            		sSuffix, avtObjects);
            }
    	}
    }
    
    /**
     * Same as the timed form with a 10-second limit.
     */
    public static void executeProcess(String s) throws Exception {
    	executeProcess(s, 10000);
    }
    
    /**
     * runs a command in a separate process and throws its error output
     */
    public static void executeProcess(final String sProcess, long lTimeout) throws Exception {
    	// The process is started and read inside a Runnable given to ThreadsPool.runOnes, while
    	// this thread polls every 100 ms until the Runnable marks itself done or lTimeout passes.
    	long lStartTime = ThreadsPool.currentTimeMillis();
		// One-element arrays act as mutable holders shared between the anonymous Runnable, which
		// can capture only final locals, and the polling caller.
		final String[] arErrorString = { "" };
		final boolean[] arResult = new boolean[1];
		ThreadsPool.runOnes(new Runnable() { public void run() {
	    	try {
	    		Process proc = null;
		    	try {
		    		// Only an Error from runFromCmd triggers the direct Runtime.exec fallback; an
		    		// Exception goes to the outer catch.
		    		proc = runFromCmd(sProcess);
		    	} catch (Error e) {
		    		proc = Runtime.getRuntime().exec(sProcess);
		    	}
				String sError = ""; 
				BufferedReader br = new BufferedReader(
				    new InputStreamReader(proc.getErrorStream()));
				long lTime = ThreadsPool.currentTimeMillis();
				// readLine blocks until a line arrives or the stream ends; after the end it
				// returns null at once. The loop therefore stops once a full second passes without
				// a new line, measured after each readLine returns.
				while (Math.abs(ThreadsPool.currentTimeMillis() - lTime) < 1000 ) {
					String sLine = br.readLine();
					if (sLine != null) {
						sError += sLine + NEW_LINE;
						lTime = ThreadsPool.currentTimeMillis();
					}
				}
				arErrorString[0] = sError;
				proc.destroy();
	    	} catch (Throwable e) {
		    	HandledException.onException(e);
	    	} finally {
	    		// Marked done even after a failure, so the caller stops waiting.
	    		arResult[0] = true;
	    	}
		}});
		while (!arResult[0] && ThreadsPool.currentTimeMillis() < 
			lStartTime + lTimeout) {
			
			Thread.sleep(100);
		}
		// Error output is checked before the timeout; since the text is stored only when reading
		// ends, a timed-out run usually reports the timeout.
		if (arErrorString[0].length() > 0) { // report the error output
			throw new HandledException(arErrorString[0]);
		}
		if (!arResult[0]) { // the process has not finished within the timeout
			throw new HandledException("Timeout of " + lTimeout + " ms exceeded");
		}
    }
    
    /**
     * Like the form above, but it also writes sParamLine to the process's standard input, waits
     * for the process to exit and only then drains the error stream.
     */
    public static void executeProcess(final String sProcess, long lTimeout,
    	final String sParamLine) throws Exception {
    	
    	long lStartTime = ThreadsPool.currentTimeMillis();
		final String[] arErrorString = { "" };
		final boolean[] arResult = new boolean[1];
		ThreadsPool.runOnes(new Runnable() { public void run() {
	    	try {
				// An empty command returns at once; finally still marks it done, so the caller
				// gets no error.
				if (sProcess == null || sProcess.length() == 0) {
					return;
				}
				Process proc = null;
		    	try {
		    		proc = runFromCmd(sProcess);
		    	} catch (Error e) {
		    		proc = Runtime.getRuntime().exec(sProcess);
		    	}
				if (isSet(sParamLine)) { // передадим параметры в поток выполняемой программы
					PrintWriter out = new PrintWriter(new OutputStreamWriter(proc.getOutputStream()));
					out.println(sParamLine);
					out.flush();
				}
				proc.waitFor();
				String sError = ""; 
				BufferedReader br = new BufferedReader(
				    new InputStreamReader(proc.getErrorStream()));
				String sLine;
				long lTime = ThreadsPool.currentTimeMillis();
				// Stops as soon as the error stream has nothing ready, or after 500 ms without a
				// new line.
				while (ThreadsPool.currentTimeMillis() - lTime < 500 && br.ready()) {
					sLine = br.readLine();
					if (sLine != null) {
						sError += sLine + NEW_LINE;
						lTime = ThreadsPool.currentTimeMillis();
					}
				}
				arErrorString[0] = sError;
				// Error text is printed only above debug depth 1; it is still thrown to the caller
				// below.
				if (sError.trim().length() > 0 && byDebugDepth > 1) {
					System.out.println(sError);
				}
				proc.destroy();
	    	} catch (Throwable e) {
		    	HandledException.onException(e);
	    	} finally {
	    		arResult[0] = true;
	    	}
		}});
		while (!arResult[0] && ThreadsPool.currentTimeMillis() < 
			lStartTime + lTimeout) {
			
			Thread.sleep(100);
		}
		if (arErrorString[0].length() > 0) { // report the error output
			throw new HandledException(arErrorString[0]);
		}
		if (!arResult[0]) { // the process has not finished within the timeout
			throw new HandledException("Timeout of " + lTimeout + " ms exceeded");
		}
    }
    
	public static File writeToTempAndRun(byte[] anData, String anFileExt) 
		throws Exception {
		
		return writeToTempAndRun(anData, "untitled", anFileExt);
	}
	
	/**
	 * With no extension given, it is split off the name: ("report.pdf", null) becomes
	 * "report_<millis>.pdf" under TEMP_TRANSIENT_PATH. Spaces become underscores.
	 */
	public static File writeToTempAndRun(byte[] anData, String anFileName, String anFileExt)
		throws Exception {
		
		if (!isSet(anFileExt)) {
			int iIndex = anFileName.lastIndexOf(".");
			if (iIndex > -1) {
				anFileExt = anFileName.substring(iIndex + 1);
				anFileName = anFileName.substring(0, iIndex);
			}
		}
		anFileName += "_" + ThreadsPool.currentTimeMillis() + (isSet(anFileExt) ? "." + anFileExt : "");
		anFileName = anFileName.replace(' ', '_');
		// Encoding to ASCII turns each non-ASCII character into '?', so a name with Cyrillic
		// letters keeps its length but loses those letters.
		if (!anFileName.equals(new String(anFileName.getBytes("ASCII")))) { // проверка на кириллицу
			anFileName = new String(anFileName.getBytes("ASCII"));
		}
        String sFullPath = TEMP_TRANSIENT_PATH + anFileName;
        // Up to 10 write attempts; each failure prefixes the attempt index, so "x" becomes "0x",
        // then "10x".
        for (int i=0; i < 10; i++) {
        	try {
        		writeFile(sFullPath, anData);
        	} catch (Exception e) { // возможно, такой файл уже есть в папке
        		anFileName = i + anFileName;
        		sFullPath = TEMP_TRANSIENT_PATH + anFileName;
        		continue;
        	}
        	break;
        }
        // The file is opened through runFromCmd, and its File is returned whether or not a write
        // attempt succeeded.
        runFromCmd(sFullPath);
        return new File(sFullPath);
	}
	
	/**
	 * Upper-cases os.name and checks for "WINDOWS", then "MAC"; anything else, including a missing
	 * property, counts as UNIX.
	 */
	public static String getOS() {
		String sOsName = System.getProperty("os.name");
		if (sOsName != null) {
			sOsName = sOsName.toUpperCase();
			if (sOsName.indexOf(WINDOWS) > -1) {
				return WINDOWS;
			} else if (sOsName.indexOf(MAC) > -1) {
				return MAC;
			}
		}
		return UNIX;
	}
		
	private static Process runFromCmd(String anPath) throws Exception {
		String sOS = getOS();
		Process proc = null;
		if (byDebugDepth > 2) {
			System.out.println(new StringBuffer().append("Starting process '").
				append(anPath).append("'").toString());
		}
		// On Windows every command goes through "cmd /C", which can also open a document with its
		// associated program.
		if( sOS == WINDOWS ) {
			String cmd[] = { "cmd", "/C", anPath };
			proc = Runtime.getRuntime().exec(cmd);
		} else if (anPath.startsWith("\"") || anPath.startsWith("/")) { // open the file with its associated program
			String cmd[] = { "open", anPath };
			try {
				proc = Runtime.getRuntime().exec(cmd);
				proc.waitFor();
			} catch (Exception e) {
				cmd[0] = "gnome-open";
				proc = Runtime.getRuntime().exec(cmd);
			
			}
		} else {
			// Any other command line, such as the javac call, runs through "/bin/bash -c".
			String cmd[] = { "/bin/bash", "-c", anPath };
			proc = Runtime.getRuntime().exec(cmd);
		}
		return proc;
	}

    public static Date getTimeStriped(Date date) {
    	return getTimeStriped(date, false);
    }
    
    /**
     * Zeroes minutes, seconds and milliseconds in the tzDefault calendar, and the hour too unless
     * bSetHours: 14:37:12 becomes 00:00:00, or 14:00:00 with bSetHours. null passes through.
     */
    public static Date getTimeStriped(Date date, boolean bSetHours) {
		if (date != null) {
			Calendar calendar = getCalendar();
			calendar.setTime(date);
			calendar.set(Calendar.MINUTE, 0);
			if (!bSetHours) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
			}
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			date = calendar.getTime();
		}
		return date;
    }
    
    public static Calendar getCalendar() {
    	return getCalendar(false);
    }
    
    public static Calendar getCalendar(boolean bUTC) {
		// A new GregorianCalendar takes the JVM default zone, so the default is reset to tzDefault
		// first in case it has changed since setTimeZone.
		TimeZone.setDefault(tzDefault);
		Calendar c = new GregorianCalendar();
		if (bUTC) {
			c.setTimeZone(tzUTC);
		}
    	return c;
    }

	/**
	 * Subtracts tzDefault's offset at that instant: with a +3 hour zone, a value showing 12:00
	 * local becomes one showing 09:00 local, that is, the UTC wall time read as local.
	 */
	public static Date convertToUTC(Date d) {
		d = new Date(
			d.getTime() - 
			tzDefault.getOffset(d.getTime()));
		return d;
	}
	
	/**
	 * A space as grouping character turns grouping off on nf. getDecimalFormatSymbols returns a
	 * copy, so it is edited and set back, then shared with the two formats without grouping.
	 */
	public static void setNumberFormatSeparators(char chGrouping, char chDecimalSeparator) {
		nf.setGroupingUsed(chGrouping != ' ');
		DecimalFormatSymbols otherDFS = nf.getDecimalFormatSymbols();
		otherDFS.setDecimalSeparator(chDecimalSeparator);
		otherDFS.setGroupingSeparator(chGrouping);
    	nf.setDecimalFormatSymbols(otherDFS);
    	Compiler.chGroupingSeparator = chGrouping;
		Compiler.chDecimalSeparator = chDecimalSeparator;

		nfWithoutGrouping.setGroupingUsed(false);
    	nfWithoutGrouping.setDecimalFormatSymbols(otherDFS);
    	nfWithoutGroupingLong.setGroupingUsed(false);
    	nfWithoutGroupingLong.setDecimalFormatSymbols(otherDFS);
	}
	
	public static char getGroupingSeparator() {
		return chGroupingSeparator;
	}
	
	public static char getDecimalSeparator() {
		return chDecimalSeparator;
	}
	
	public static String getXmlElement(String sName, String sValue) {
		return getXmlElement(sName, sValue, "");
	}
	
	/**
	 * sName, sValue and sAttrs are inserted as given; a blank sAttrs adds no space.
	 */
	public static String getXmlElement(String sName, String sValue, String sAttrs) {
		return new StringBuffer().
			append("<").
			append(sName).
			append(isSet(sAttrs) ? " " + sAttrs : "").
			append(">").
			append(sValue).
			append("</").
			append(sName).
			append(">").toString();
	}
	
	/**
	 * MD5 of the string's bytes in the platform default charset, printed as lowercase hex with two
	 * characters per byte, high half first: byte 0x3C gives "3c".
	 */
	public static String getMD5(String anPassword) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(anPassword.getBytes());
        byte[] arByData = md.digest();
        StringBuffer result = new StringBuffer();
        for (int i=0; i < arByData.length; i++) {
            int halfbyte = (arByData[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice per byte, first for the high half, then for the low
            // half.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    result.append( (char) ('0' + halfbyte));
                else
                    result.append( (char) ('a' + (halfbyte - 10)));
                halfbyte = arByData[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
		return result.toString();
	}
	
    /**
     * Replaces every non-overlapping occurrence, left to right: replacing "aa" in "aaa" with "b"
     * gives "ba". Blank text is returned unchanged.
     */
    public static String replace(String anText, String anFromWhat, 
    	String anToWhat) {
    	
    	if (isSet(anText)) {
    		int iPos = anText.indexOf(anFromWhat);
    		if (iPos > -1) {
        		int iStartPos = 0;
        		StringBuilder sb = new StringBuilder();
        		while (iPos > -1) {
    	    		sb.append(anText.substring(iStartPos, iPos));
    	    		sb.append(anToWhat);
    	    		iStartPos = iPos + anFromWhat.length();
    	    		iPos = anText.indexOf(anFromWhat, iStartPos);
        		}
        		sb.append(anText.substring(iStartPos));
    			anText = sb.toString();
    		}
    	}
    	return anText;
    }
	
	/**
	 * Blank text gives an empty array; otherwise the list filled by the split below is copied into
	 * a String[].
	 */
	public static String[] split(String anText, String anToken) {
		
		if (isSet(anText)) {
			VectorOfObjects vt = new VectorOfObjects();
			split(anText, anToken, vt);
			String[] arResult = new String[vt.size()];
			System.arraycopy(vt.getArray(), 0, arResult, 0, arResult.length);
			return arResult;
		} else {
			return new String[]{};
		}
	}
	
	/**
	 * Fields are trimmed, and empty ones are kept: "a,,b" split on "," gives a, "", b, and "a,b,"
	 * gives a, b, "". When the token does not start with a quote, quotes around the whole text are
	 * removed first.
	 */
	public static void split(String anText, String anToken, VectorOfObjects anResult) {
		int iPos = 0;
		if (anText.length() > 1 && anText.charAt(0) == '\"' && anText.charAt(anText.length() - 1) == '\"' 
			&& anToken.charAt(0) != '"') {
			
			anText = anText.substring(1, anText.length() - 1);
		}
    	while (iPos < anText.length()) {
    		int iPos2 = anText.indexOf(anToken, iPos);
    		String sValue;
    		if (iPos2 <= -1) {
    			anResult.addElement(anText.substring(iPos).trim());
				return;
    		} else {
    			sValue = anText.substring(iPos, iPos2);
    			// A field starting with a quote runs to the matching quote that is followed by the
    			// token or the end of the text. In a,"b,c",d the field from position 2 ends at the
    			// quote at 6, giving b,c, and scanning resumes after it. A doubled quote opening
    			// the field is closed by a doubled quote instead.
    			if (anText.charAt(iPos) == '\"' && anToken.charAt(0) != '"') { // строку заключили в кавычки
    				String sTerminator = "\"";
    				if (anText.charAt(iPos + 1) == '\"' && iPos + 2 != iPos2) {
    					sTerminator = "\"\"";
    				}
    				int iQuoteEnd = anText.indexOf(sTerminator, iPos + 1);
    				if (iQuoteEnd > -1 && 
    					(iQuoteEnd == anText.length() - sTerminator.length() || anText.charAt(iQuoteEnd + sTerminator.length()) == anToken.charAt(0))) {
    				
    					sValue = anText.substring(iPos + sTerminator.length(), iQuoteEnd);
    					iPos2 = iQuoteEnd + sTerminator.length();
    				}
    			}
    		}
        	anResult.addElement(sValue.trim()); // пустые строки будут добавлены к результату
    		iPos = iPos2 + anToken.length();
    		if (iPos == anText.length()) { // подстрока является частью строки и находится в конце последней !!
    			anResult.addElement("");
    		}
    	}
	}
    
    /**
     * Whitespace-only strings count as not set, like null and "".
     */
    public static boolean isSet(String value) {
     	if (value != null && value.trim().length() > 0) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * "&" is replaced first so the entities inserted afterwards are not escaped again. Spaces
     * become "%20" and apostrophes "&apos"; double quotes change only when anDecodeAll is true.
     */
    public static String htmlEncode(String anText, boolean anDecodeAll) {
    	if (isSet(anText)) {
    		anText = replace(anText, "&", "&amp;");
    		anText = replace(anText, ">", "&gt;");
    		anText = replace(anText, "<", "&lt;");
    		anText = replace(anText, " ", "%20");
    		anText = replace(anText, "'", "&apos");
    		if (anDecodeAll) {
    			anText = replace(anText, "\"", "&quot;");
    		}
    	}
    	return anText;
    }
    
    public static String htmlDecode(String anText) {
    	if (isSet(anText)) {
    		anText = replace(anText, "&gt;", ">");
    		anText = replace(anText, "&lt;", "<");
    		anText = replace(anText, "%20", " ");
    		anText = replace(anText, "&apos", "'");
    		anText = replace(anText, "&quot;", "\"");
    		anText = replace(anText, "&amp;", "&"); // last, so an escaped entity is decoded once
    	}
    	return anText;
    }
    
    public static String getHomeParentFolder() {
    	return getParentFolder(HOME_PATH);
    }
    
    /**
     * null or the text "null" counts as empty. The value is left-padded with anCh, then cut to its
     * last anCount characters: ("7", "0", 3) gives "007" and ("12345", "0", 3) gives "345".
     */
    public static String fillWith(String anValue, String anCh, int anCount) {
    	if (anValue == null || anValue.equals(new StringBuffer().append((Object)null).toString())) {
    		anValue = "";
    	}
		while (anValue.length() < anCount) {
			anValue = anCh + anValue;
		}
		if (anValue.length() > anCount) {
			anValue = anValue.substring(anValue.length() - anCount, anValue.length());
		}
    	return anValue;
    }
    
    /**
     * Writes a ZIP holding one entry named after the source file, copying it in chunks of at most
     * 1000000 bytes.
     */
    public static void zipFile(String anSourcePath, String anTargetPath)
    	throws Exception {
		
		File fSource = new File(anSourcePath);
		FilterOutputStream fos = new BufferedOutputStream(
			new FileOutputStream(anTargetPath));
		BufferedInputStream bis = new BufferedInputStream(
			new FileInputStream(fSource));
		ZipOutputStream zos = new ZipOutputStream(fos);
		zos.putNextEntry(new ZipEntry(fSource.getName()));
		byte[] arByData;
		for (int i=0; i < fSource.length(); i += arByData.length) {
			arByData = new byte[(int)Math.min(1000000, fSource.length() - i)];
			bis.read(arByData);
			zos.write(arByData);
		}
		bis.close();
		zos.closeEntry();
		zos.flush();
		zos.close();
		fos.close();
    }
    
    
    /** copies the aFrom array into the aTo array;
     * aTo must be at least as long as aFrom; this method uses System.arraycopy
     * @param aFrom - source array
     * @param aTo   - destination array
     */
    public static void copy(Object[] aFrom, Object[] aTo) {
    	System.arraycopy(aFrom, 0, aTo, 0, aFrom.length);
    }
    
    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean stringIsSame(String s1, String s2) {
    	if (s1 == s2 || (s1 != null && s2 != null && s1.equals(s2))) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isSame(Object o1, Object o2) {
    	if (o1 == o2 || (o1 != null && o2 != null && o1.equals(o2))) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Only public fields that are neither transient nor static qualify.
	 */
	public static boolean fieldIsSaveable(Field f) {
		int iModifiers = f.getModifiers();
		if (!Modifier.isPublic(iModifiers) || Modifier.isTransient(iModifiers) ||
			Modifier.isStatic(iModifiers)) {
			
			return false;
		}
		return true;
	}
	
	public static int indexOf(byte[] arByData, byte[] arByPattern) {
		return indexOf(arByData, arByPattern, 0);
	}
	
	/**
	 * Naive search from iFrom, returning the start of the first match or -1; after a partial match
	 * it steps back to one past the last start. For data "aab" and pattern "ab": at 0 the second
	 * byte fails, so the search resumes at 1, matches, and returns 1.
	 */
	public static int indexOf(byte[] arByData, byte[] arByPattern, int iFrom) {
		if (arByPattern.length == 0)
			return 0;// This is same behavior as String.indexOf
		int i=iFrom;
		while (i<arByData.length) {
	    	if (arByData[i]==arByPattern[0]) {// Start pattern match
	    		i++;
	    		int j=1;
	    		for (; j<arByPattern.length; j++, i++) {
	    			if (i==arByData.length || arByData[i]!=arByPattern[j]) {
	    				// backtrack for begin pattern testing
	    				i-=j;
	    				break;// end patter matching
	    			}
	    		}
	    		// full pattern checked? Then return position (start)
	    		if (j>=arByPattern.length) {
	    			return i - arByPattern.length;
	    		}
	    	} 
	        i++;
		}
		return -1;
	}
	
	/**
	 * Treats the bytes before the first CRLF, minus the last one, as the boundary. The payload
	 * starts after the first blank line (CRLF CRLF) and ends at the CRLF before the next boundary
	 * occurrence. Returns null when there is no CRLF or no blank line.
	 */
	public static byte[] getMultipartBytes(byte[] arByData) throws Exception {
		String sReturn = "\r\n";// строки в файле из форматом CR/LF
		int iBorderStartIndex = indexOf(arByData, sReturn.getBytes());
		if (iBorderStartIndex > -1) {// нашли начало границы
			byte[] arByBoundary = new byte[iBorderStartIndex - 1];
			System.arraycopy(arByData, 0, arByBoundary, 0, arByBoundary.length);
			byte[] arByDivider = (sReturn + sReturn).getBytes();
			// ищем окончание границы и начало данных файла
			int iDividerStartIndex = indexOf(arByData, arByDivider, 
				iBorderStartIndex);
			if (iDividerStartIndex > 0) {
				int iFileBytesStartPos = iDividerStartIndex + arByDivider.length;
				int iFileBytesEndPos = indexOf(arByData, arByBoundary, 
					iFileBytesStartPos) - sReturn.length();
				byte[] arByFileBytes = new byte[iFileBytesEndPos - iFileBytesStartPos];
				System.arraycopy(arByData, iFileBytesStartPos, arByFileBytes, 0, 
					arByFileBytes.length);
				return arByFileBytes;
			}
		}
		return null;
	}
	
    /**
     * True only for a non-null array with at least one element.
     */
    public static boolean isSet(int[] arValue) {
     	if (arValue != null && arValue.length > 0) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isSet(byte[] arValue) {
     	if (arValue != null && arValue.length > 0) {
    		return true;
    	}
    	return false;
    }
}
