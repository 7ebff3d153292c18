/*
 * Formats and parses dates for display, mostly turning second-based Unix timestamps into Chinese
 * labels that are relative (yesterday, this week, N minutes ago) or absolute, and converting
 * strings between patterns through shared SimpleDateFormat instances. Most converters multiply the
 * seconds by 1000, load them into a Calendar in the default time zone, and read year, month
 * (shifted to 1-based), day, week and time fields. The duty-room, interval and tsToString helpers
 * force GMT+8 instead. getNowDate, getNowTS and getNowTSFull give a current time corrected by a
 * millisecond offset read from Preference; convertTsToHowMuchTimeAgo, its Short variant,
 * convertTs2Date and getYesterdayString use them, while the calendar-comparing converters read the
 * device clock directly. dayOfTime, dayOfWeek and todayTimeLot are the shared pieces the labels
 * are built from.
 */
package com.alvitra.patient.utility;

import com.alvitra.patient.config.Preference;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class DateTimeUtil {
    /**
     * Shared pattern instances that format in the JVM default time zone unless a method here
     * resets it, as convertDutyTime does for timeOnlyDateFormat and tsToString does for whatever
     * format it is handed.
     */
    public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat fullDateFormatNoConn = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    public static final SimpleDateFormat fullDateFormatT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat dateOnlyDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat timeOnlyDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Month-and-day pattern with Chinese unit characters; it is private and reachable only through
     * getSimpleDateFormat.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
    /**
     * Same pattern as dateOnlyDateFormat but a separate instance, so a time zone set on one does
     * not affect the other.
     */
    public static final SimpleDateFormat dateOnlyHyphen = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat dateOnlyNoHyphen = new SimpleDateFormat("yyyyMMdd");



    public static String dataToString(DateFormat dateFormat, Date date) {
        return dateFormat.format(date);
    }

    /**
     * Returns null instead of throwing when the string does not match the pattern, logging only
     * the parser's message, so callers must null-check the result.
     */
    public static Date stringToDate(DateFormat dateFormat, String dateString) {
        Date date = null;
        try{
            date = dateFormat.parse(dateString);
        }catch (ParseException e){
            MLog.e(e.getMessage());
        }
        return date;
    }
    /**
     * Reads the raw device clock, not the offset-corrected getNowDate.
     */
    public static String getCurrentDateString() {
        return dataToString(dateOnlyDateFormat, Calendar.getInstance().getTime());
    }
    /**
     * Starts from getNowDate, so the preference offset applies, then steps back one calendar day
     * in the default zone; on the 1st of a month Calendar.add rolls back to the last day of the
     * previous month.
     */
    public static String getYesterdayString(DateFormat dateFormat){
        Date date = getNowDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, -1);
        return dataToString(dateFormat, cal.getTime());
    }

    /**
     * Milliseconds since the epoch from the raw device clock, unlike getNowTS, which returns
     * offset-corrected seconds.
     */
    public static String getCurrentTimeInMillisString(){
        return String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    public static String getCurrentDateTimeString(DateFormat dateFormat) {
        return dataToString(dateFormat, Calendar.getInstance().getTime());
    }


    /*
    Always converts from yyyy-MM-dd to yyyyMMdd; the format arguments are ignored.
     */
    public static String convertDateFormat(String dataString, String oldDateFormat, String newDateFormat) {
        // Delegates to the DateFormat overload, so on a parse failure the input string comes back
        // unchanged.
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat f2 = new SimpleDateFormat("yyyyMMdd");
        return convertDateFormat(dataString, f1, f2);
    }

    public static String convertDateFormat(String dataString, DateFormat oldDateFormat, DateFormat newDateFormat) {
        // Seeding the result with the input means a string that fails to parse is returned as is,
        // with only a stack trace printed.
        String str = dataString;
        try {
            Date d = oldDateFormat.parse(dataString);
            str = newDateFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Treats l as seconds and rounds up to whole hours above 3600 or whole minutes above 60: 3601
     * gives 2 hours, 3600 falls to the minute branch as 60 minutes, 61 gives 2 minutes, and 60 or
     * less, including zero or negatives, gives the under-one-minute label.
     */
    public static String getLong2MinuteOrHour(long l) {
        String time = "";
        if (l > 3600) {// 时
            long hour = 0l;
            if (l % 3600 == 0) {
                hour = l / 3600;
            } else {
                hour = l / 3600 + 1;
            }
            time =  hour + "小时";
        } else if (l > 60) {// 分
            long hour = 0l;
            if (l % 60 == 0) {
                hour = l / 60;
            } else {
                hour = l / 60 + 1;
            }
            time = hour + "分钟";
        }
        else {
            time = "少于1分钟";
        }
        return time;
    }

    /**
     * Builds a chat-style label by comparing the timestamp's fields with the device's current
     * year, month, WEEK_OF_MONTH and day; a different year shows year-month-day and a different
     * month of the same year shows month-day, both followed by dayOfTime's HH:mm.
     */
    public static String convertTsToString(long ts) {
        String dateString;
        Calendar nowDate = Calendar.getInstance();

        int nowYear = nowDate.get(Calendar.YEAR);
        int nowMonth = nowDate.get(Calendar.MONTH) + 1;
        int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
        int nowWeek = nowDate.get(Calendar.WEEK_OF_MONTH);

        Calendar ca = Calendar.getInstance();
        // ts is in seconds; multiplying by 1000 gives the milliseconds Date expects, the same
        // conversion repeated throughout this class.
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int week = ca.get(Calendar.WEEK_OF_MONTH);
        int weekDay = ca.get(Calendar.DAY_OF_WEEK);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        if (nowYear == year) {
            if (nowMonth == month) {
                // Counts as the previous week when the week-of-month is one lower or three higher;
                // in that branch a Saturday still takes the this-week prefix and any other day the
                // last-week prefix.
                if ((nowWeek - week == 1) || (week - nowWeek == 3)) {
                    if (Calendar.SATURDAY == weekDay) {
                        dateString = "本周" + dayOfWeek(weekDay) + " " + dayOfTime(hour, minute);
                    } else {
                        dateString = "上周" + dayOfWeek(weekDay) + " " + dayOfTime(hour, minute);
                    }
                } else if (nowWeek - week == 0) {
                    // A one-day difference in either direction within the same week row gets the
                    // yesterday label; a zero difference goes through todayTimeLot, so 9:03 today
                    // gives the morning word followed by 09:03.
                    if (((nowDay - day) == 1) || (day - nowDay) == 1) {
                        dateString = "昨天 " + dayOfTime(hour, minute);
                    } else if ((nowDay - day) == 0) {
                        dateString = todayTimeLot(hour) + " " + dayOfTime(hour, minute);
                    } else {
                        // Other days in the same week row take the this-week prefix, except
                        // Sunday, which takes the last-week prefix.
                        if (Calendar.SUNDAY == weekDay) {
                            dateString = "上周" + dayOfWeek(weekDay) + " " + dayOfTime(hour, minute);
                        } else {
                            dateString = "本周" + dayOfWeek(weekDay) + " " + dayOfTime(hour, minute);
                        }
                    }
                } else {
                    dateString = month + "月" + day + "日" + " " + dayOfTime(hour, minute);
                }
            } else {
                dateString = month + "月" + day + "日" + " " + dayOfTime(hour, minute);
            }
        } else {
            dateString = year + "年" + month + "月" + day + "日" + " " + dayOfTime(hour, minute);
        }
        return dateString;
    }

    /**
     * Same comparison tree as convertTsToString with shorter list labels: M/D for the previous
     * week row, other week rows or other months, Y/M/D for other years, the yesterday word, bare
     * HH:mm for today, or the weekday name for other days in the current week row; month and day
     * are not zero-padded.
     */
    public static String convertTimeForConversationList(long ts) {
        String dateString;
        Calendar nowDate = Calendar.getInstance();

        int nowYear = nowDate.get(Calendar.YEAR);
        int nowMonth = nowDate.get(Calendar.MONTH) + 1;
        int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
        int nowWeek = nowDate.get(Calendar.WEEK_OF_MONTH);

        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int week = ca.get(Calendar.WEEK_OF_MONTH);
        int weekDay = ca.get(Calendar.DAY_OF_WEEK);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        if (nowYear == year) {
            if (nowMonth == month) {
                if ((nowWeek - week == 1) || (week - nowWeek == 3)) {
                    dateString = month + "/" + day;
                } else if (nowWeek - week == 0) {
                    if (((nowDay - day) == 1) || (day - nowDay) == 1) {
                        dateString = "昨天";
                    } else if ((nowDay - day) == 0) {
                        dateString = dayOfTime(hour, minute);
                    } else {
                        dateString = "星期" + dayOfWeek(weekDay);
                    }
                } else {
                    dateString = month + "/" + day;
                }
            } else {
                dateString = month + "/" + day;
            }
        } else {
            dateString = year + "/" + month + "/" + day;
        }
        return dateString;
    }
    
    /**
     * Stores year, 1-based month and day as integers under those keys; if any put throws, the
     * method returns null rather than a partly filled object.
     */
    public static JSONObject convertTs2JsonObject(long ts){
        JSONObject obj = new JSONObject();

        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        
        try{
        	obj.put("month", month);
        	obj.put("day", day);
        	obj.put("year", year);
        }catch(Exception e){
        	obj = null;
        }
        return obj;
    }
    
    // returns the hour of the timestamp as "H:00"
    public static String convertTs2Hour(long ts){
    	// Minutes are dropped, not rounded, so 14:59 yields 14:00.
    	Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        return hour + ":00";
    }
    
    /**
     * Omits the year when it matches the current year taken from getNowTSFull, which applies the
     * preference offset; both years are read in the default time zone.
     */
    public static String convertTs2Date(long ts){
        String dateString;
        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        
        Calendar nowCa = Calendar.getInstance();
        // getNowTSFull already returns milliseconds, so unlike ts it is not multiplied by 1000.
        Date nowDate = new Date(getNowTSFull());
        nowCa.setTime(nowDate);
        int thisYear = nowCa.get(Calendar.YEAR);

        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        
        if (thisYear == year) {
            dateString = month + "月" + day + "日";
        } else {
            dateString = year + "年" + month + "月" + day + "日";
        }
        return dateString;
    }
    /**
     * Produces month-day, a two-character weekday and the truncated hour without zero padding, so
     * a Wednesday at 8:45 gives the Wednesday label followed by 8:00.
     */
    public static String convertTs2DateWeekAndHour(long ts){
        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        ca.get(Calendar.WEEK_OF_MONTH);
        int weekDay = ca.get(Calendar.DAY_OF_WEEK);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        ca.get(Calendar.MINUTE);
        String week_string = "";
        
        // The case values 1 to 7 match Calendar.SUNDAY through Calendar.SATURDAY, so 1 maps to
        // Sunday; any other value leaves the weekday text empty.
        switch (weekDay) {
		case 1:
			week_string = "周日";
			break;

		case 2:
			week_string = "周一";
			break;
			
		case 3:
			week_string = "周二";
			break;
			
		case 4:
			week_string = "周三";
			break;
			
		case 5:
			week_string = "周四";
			break;
			
		case 6:
			week_string = "周五";
			break;
			
		case 7:
			week_string = "周六";
			break;
		}
        
        return month + "月" + day + "日 " + week_string + " " + hour + ":00";
    }
    
    /**
     * Same week-row logic as convertTsToString, but everything outside the current week row, the
     * previous row included, falls back to full year-month-day with HH:mm; today shows only HH:mm
     * and other days this week show the weekday name plus time.
     */
    public static String convertTimeForConversationDetail(long ts) {
        String dateString;
        Calendar nowDate = Calendar.getInstance();

        int nowYear = nowDate.get(Calendar.YEAR);
        int nowMonth = nowDate.get(Calendar.MONTH) + 1;
        int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
        int nowWeek = nowDate.get(Calendar.WEEK_OF_MONTH);

        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int week = ca.get(Calendar.WEEK_OF_MONTH);
        int weekDay = ca.get(Calendar.DAY_OF_WEEK);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        if (nowYear == year) {
            if (nowMonth == month) {
                if ((nowWeek - week == 1) || (week - nowWeek == 3)) {
                    dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
                } else if (nowWeek - week == 0) {
                    if (((nowDay - day) == 1) || (day - nowDay) == 1) {
                        dateString = "昨天 " + dayOfTime(hour, minute);
                    } else if ((nowDay - day) == 0) {
                        dateString = dayOfTime(hour, minute);
                    } else {
                        dateString = "星期" + dayOfWeek(weekDay) + " " + dayOfTime(hour, minute);
                    }
                } else {
                    dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
                }
            } else {
                dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
            }
        } else {
            dateString = String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
        }
        return dateString;
    }
    
    /**
     * Always shows full year-month-day and zero-padded time, independent of the current date.
     */
    public static String convertTimeForAlbumZoom(long ts){
        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        return String.format("%d年%d月%d日 %s", year, month, day, dayOfTime(hour, minute));
    }

    
    /**
     * Month and day are not zero-padded, so the fourth day of April gives year-4-4.
     */
    public static String convertTsToDetailedDate(long ts){
        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        
        return String.format("%d-%d-%d", year, month, day);
    }
    /**
     * Pads hour and minute by hand to two digits while leaving month and day unpadded, so 9:07 on
     * the second of April gives year-4-2 09:07.
     */
    public static String convertTsToDateAndTime(long ts){
        Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        
        String hourStr;
        if(hour < 10){
        	hourStr = "0" + hour;
        }else{
        	hourStr = String.valueOf(hour);
        }
        
        String minuteStr;
        if(minute < 10){
        	minuteStr = "0" + minute;
        }else{
        	minuteStr = String.valueOf(minute);
        }
        
        return String.format("%d-%d-%d %s:%s", year, month, day, hourStr, minuteStr);
    }

    /**
     * Measures the gap in seconds from the offset-corrected getNowTS; gaps under a minute, hour,
     * day or 30 days give truncated counts, e.g. 7199 seconds gives 1 hour, and any gap below one
     * second, including a timestamp in the future, gives the just-now label.
     */
    public static String convertTsToHowMuchTimeAgo(long ts){
    	String resultString = "";
    	long nowTs = getNowTS();
    	long deltaTs = nowTs - ts;
    	
    	if(deltaTs < 1){
    		// within less than 1 second
    		resultString = "刚刚";
    	}else if(deltaTs < 60){
    		// how many seconds
    		resultString = deltaTs + "秒前";
    	}else if(deltaTs < 60 * 60){
    		// how many mintutes ago
    		resultString = (deltaTs / 60)+"分钟前";
    	}else if(deltaTs < 60 * 60 * 24){
    		// hour
    		resultString = (deltaTs / 3600) + "小时前";
    	}else if(deltaTs < 60 * 60 * 24 * 30){
    		// days
    		resultString = (deltaTs / 86400) + "天前";
    	}else if(deltaTs < 60 * 60 * 24 * 365){
    		// months
    		Calendar ca = Calendar.getInstance();
            // From 30 days up to 365 days the absolute month, day, hour and minute are shown
            // instead of a count; beyond that the year is added.
            Date date = new Date(ts * 1000);
            ca.setTime(date);
            int month = ca.get(Calendar.MONTH) + 1;
            int day = ca.get(Calendar.DAY_OF_MONTH);
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            int minute = ca.get(Calendar.MINUTE);
            resultString = String.format("%d月%d日 %d:%d", month, day, hour, minute);
    	}else{
    		Calendar ca = Calendar.getInstance();
            Date date = new Date(ts * 1000);
            ca.setTime(date);
            int year = ca.get(Calendar.YEAR);
            int month = ca.get(Calendar.MONTH) + 1;
            int day = ca.get(Calendar.DAY_OF_MONTH);
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            int minute = ca.get(Calendar.MINUTE);
            resultString = String.format("%d年%d月%d日 %d:%d", year, month, day, hour, minute);
    	}
    	// Every branch, just-now included, gets the update suffix appended.
    	return resultString + "更新";
    }
    
    /**
     * Same thresholds as convertTsToHowMuchTimeAgo, but without the update suffix, and the
     * absolute branches zero-pad minutes with %02d.
     */
    public static String convertTsToHowMuchTimeAgoShort(long ts){
    	String resultString = "";
    	long nowTs = getNowTS();
    	long deltaTs = nowTs - ts;
    	
    	if(deltaTs < 1){
    		// within less than 1 second
    		resultString = "刚刚";
    	}else if(deltaTs < 60){
    		// how many seconds
    		resultString = deltaTs + "秒前";
    	}else if(deltaTs < 60 * 60){
    		// how many mintutes ago
    		resultString = (deltaTs / 60)+"分钟前";
    	}else if(deltaTs < 60 * 60 * 24){
    		// hour
    		resultString = (deltaTs / 3600) + "小时前";
    	}else if(deltaTs < 60 * 60 * 24 * 30){
    		// days
    		resultString = (deltaTs / 86400) + "天前";
    	}else if(deltaTs < 60 * 60 * 24 * 365){
    		// months
    		Calendar ca = Calendar.getInstance();
            Date date = new Date(ts * 1000);
            ca.setTime(date);
            int month = ca.get(Calendar.MONTH) + 1;
            int day = ca.get(Calendar.DAY_OF_MONTH);
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            int minute = ca.get(Calendar.MINUTE);
            resultString = String.format("%d月%d日 %d:%02d", month, day, hour, minute);
    	}else{
    		Calendar ca = Calendar.getInstance();
            Date date = new Date(ts * 1000);
            ca.setTime(date);
            int year = ca.get(Calendar.YEAR);
            int month = ca.get(Calendar.MONTH) + 1;
            int day = ca.get(Calendar.DAY_OF_MONTH);
            int hour = ca.get(Calendar.HOUR_OF_DAY);
            int minute = ca.get(Calendar.MINUTE);
            resultString = String.format("%d年%d月%d日 %d:%02d", year, month, day, hour, minute);
    	}
    	return resultString;
    }
    
    /**
     * Shows MM-dd HH:mm within the device's current year and yyyy-MM-dd HH:mm otherwise, padding
     * month and day through getMonth and getDay.
     */
    public static String convertTimeForArticle(long ts){
    	int nowYear = Calendar.getInstance().get(Calendar.YEAR);
    	Calendar ca = Calendar.getInstance();
        Date date = new Date(ts * 1000);
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        String dateString;
        
        if(nowYear == year){
        	dateString = String.format("%s-%s %s", getMonth(month), getDay(day), dayOfTime(hour, minute));
        }else{
        	dateString = String.format("%d-%s-%s %s", year, getMonth(month), getDay(day), dayOfTime(hour, minute));
        }
        return dateString;
    }
    
    /**
     * Left-pads single-digit months to two characters, so 4 becomes 04; values of 10 and up are
     * returned unchanged.
     */
    private static String getMonth(int month){
    	String monthStr = String.valueOf(month);
    	if(month < 10){
    		monthStr = String.format("0%d", month);
    	}
    	return monthStr;
    }

    /**
     * Same padding rule as getMonth, applied to the day of month.
     */
    private static String getDay(int day){
    	String dayStr = String.valueOf(day);
    	if(day < 10){
    		dayStr = String.format("0%d", day);
    	}
    	return dayStr;
    }
    
    /**
     * Maps an hour of the day to a part-of-day word: 18 and later is evening, 13 to 17 afternoon,
     * exactly 12 noon, 6 to 11 morning, and 0 to 5 the small hours.
     */
    private static String todayTimeLot(int hour) {
        String timeLot;
        if (hour >= 18) {
            timeLot = "晚上";
        } else if (hour >= 13) {
            timeLot = "下午";
        } else if (hour == 12) {
            timeLot = "中午";
        } else if (hour >= 6) {
            timeLot = "上午";
        } else {
            timeLot = "凌晨";
        }
        return timeLot;
    }

    /**
     * Zero-pads both parts to give HH:mm, so (9, 5) gives 09:05 and (14, 30) gives 14:30.
     */
    public static String dayOfTime(int hour, int minute) {

        String dayOfTime;
        if (hour < 10) {
            dayOfTime = "0" + hour + ":";
        } else {
            dayOfTime = hour + ":";
        }
        if (minute < 10) {
            dayOfTime += "0" + minute;
        } else {
            dayOfTime += minute;
        }
        return dayOfTime;
    }

    /**
     * Returns the single character that follows a week prefix, keyed on Calendar's day constants;
     * any other value yields an empty string.
     */
    public static String dayOfWeek(int weekDay) {
        String dayOfWeek = "";
        switch (weekDay) {
            case Calendar.SUNDAY:
                dayOfWeek = "日";
                break;
            case Calendar.MONDAY:
                dayOfWeek = "一";
                break;
            case Calendar.TUESDAY:
                dayOfWeek = "二";
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = "三";
                break;
            case Calendar.THURSDAY:
                dayOfWeek = "四";
                break;
            case Calendar.FRIDAY:
                dayOfWeek = "五";
                break;
            case Calendar.SATURDAY:
                dayOfWeek = "六";
                break;

            default:
                break;

        }
        return dayOfWeek;
    }
    
    /**
     * Subtracts a millisecond offset stored as a string under TAG_OFFSET_TIME from the device
     * clock; when StringUtil.isNotBlank rejects the stored value no offset is applied, and a
     * non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    public static Date getNowDate(){
    	String offsetTimeStr = Preference.getString("TAG_OFFSET_TIME", "");
    	long offsetTime = 0;
    	if(StringUtil.isNotBlank(offsetTimeStr)){
    		offsetTime = Long.valueOf(offsetTimeStr);
    	}
    	
    	long nowTime = new Date().getTime();
    	
    	return new Date(nowTime - offsetTime);
    }
    
    /**
     * Same offset correction as getNowDate, then integer division truncates to whole seconds so
     * the value compares directly with the second-based timestamps used elsewhere; 1,500,999 ms
     * gives 1500.
     */
    public static long getNowTS(){
    	String offsetTimeStr = Preference.getString("TAG_OFFSET_TIME", "");
    	long offsetTime = 0;
    	if(StringUtil.isNotBlank(offsetTimeStr)){
    		offsetTime = Long.valueOf(offsetTimeStr);
    	}
    	
    	long nowTime = new Date().getTime();
    	
    	return (nowTime - offsetTime) / 1000;
    }
    
    /**
     * Same offset correction as getNowTS but kept in milliseconds.
     */
    public static long getNowTSFull(){
    	String offsetTimeStr = Preference.getString("TAG_OFFSET_TIME", "");
    	long offsetTime = 0;
    	if(StringUtil.isNotBlank(offsetTimeStr)){
    		offsetTime = Long.valueOf(offsetTimeStr);
    	}
    	
    	long nowTime = new Date().getTime();
    	
    	return nowTime - offsetTime;
    }

    /**
     * Compares the device clock's year and day-of-year with those of ts in the default time zone;
     * both must match, so the same day-of-year in another year gives false.
     */
    public static boolean getIsToday(long ts){
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        cal.setTimeInMillis(ts * 1000);
        int year = cal.get(Calendar.YEAR);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        if (currentYear == year && currentDayOfYear == dayOfYear){
            return true;
        }else{
            return false;
        }
    }
    
    
    /**
     * Prints the calendar fields of a fixed second-based timestamp in the default zone, then its
     * standardDateFormat text and the current time in seconds.
     */
    public static void main(String[] args) {
        Calendar c = Calendar.getInstance();

        long l = 1396425640;
        
        String date = standardDateFormat.format(new Date(l * 1000));
        Date cc = new Date(l*1000);
        c.setTime(cc);
        System.out.println(c.get(Calendar.YEAR));
        System.out.println(c.get(Calendar.MONTH) + 1);
        System.out.println(c.get(Calendar.DAY_OF_MONTH));
        System.out.println(c.get(Calendar.HOUR_OF_DAY));
        System.out.println(c.get(Calendar.MINUTE));
        new Timestamp(l);
        System.out.println(date);
        
        System.out.println(new Date().getTime() / 1000);
    }

    /**
     * Unlike most methods here, ts is taken as milliseconds; the shared timeOnlyDateFormat is
     * switched to GMT+8 before formatting and keeps that zone for every later caller.
     */
    public static String convertDutyTime(long ts){
        timeOnlyDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return timeOnlyDateFormat.format(new Date(ts));

    }
    
    /**
     * Returns the absolute difference of the two dates' day-of-year in GMT+8, so argument order
     * does not matter; the 1st and the 5th of one month give 4. Only day-of-year fields are
     * compared.
     */
    public static int getIntervalDays(Date bDate, Date eDate){
    	Calendar aCalendar = Calendar.getInstance();  
    	aCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    	aCalendar.setTime(bDate);  
		int day1 = aCalendar.get(Calendar.DAY_OF_YEAR);  
		aCalendar.setTime(eDate);  
		int day2 = aCalendar.get(Calendar.DAY_OF_YEAR);  
		return (day2 > day1) ? (day2 - day1) : (day1 - day2); 
    }
    
    public static int getIntervalDays(long beforeTs, long afterTs){
    	// Divides the second difference by 86400 and truncates toward zero, so 90000 seconds gives
    	// 1 and a reversed pair gives a negative or zero count.
    	long days = (afterTs - beforeTs) / (60 * 60 * 24);
    	return (int) days;
    }
    
    public static String tsToString(DateFormat dateFormat, long ts) {
        // Sets GMT+8 on the caller's format object itself, so the zone stays on that instance
        // afterwards, the shared static formats included if one is passed.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(new Date(ts * 1000));
    }
    
    /**
     * A day-of-year difference of 1 gives tomorrow, 2 the day after, and anything else month-day.
     */
    public static String convertTimeForDutyroom(long ts){
    	String dateString;
        Calendar ca = Calendar.getInstance();
        ca.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Must be read before setTime below, which replaces the calendar's current instant with
        // ts.
        int nowDayOfYear = ca.get(Calendar.DAY_OF_YEAR);
        ca.setTime(new Date(ts * 1000));
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int dayOfYear = ca.get(Calendar.DAY_OF_YEAR);
        
        if((dayOfYear - nowDayOfYear) == 1){
        	dateString = "明天";
        } else if((dayOfYear - nowDayOfYear) == 2){
        	dateString = "后天";
        } else{
        	dateString = month + "月" + day + "日";
        }
        
        return dateString;
    }
    
    /**
     * Compares only day of month in GMT+8: 0 gives today, 1 yesterday, 2 the day before, anything
     * else M-D; now on the 10th and ts on the 8th gives the day-before label.
     */
    public static String convertTimeForDutyroom2(long ts){
        String dateString;
        Calendar ca = Calendar.getInstance();
        ca.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        int nowDay = ca.get(Calendar.DAY_OF_MONTH);
        ca.setTime(new Date(ts * 1000));
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        
        if ((nowDay - day) == 0) {
            dateString = "今天";
        } else if ((nowDay - day) == 1) {
        	dateString = "昨天";
        } else if((nowDay - day) == 2){
        	dateString = "前天";
        }else{
            dateString = month + "-" + day;
        }
        return dateString;

    }

    /**
     * The getters return the shared static instances themselves, so any setTimeZone or pattern
     * change a caller makes is seen by every other user.
     */
    public static SimpleDateFormat getFullDateFormatT() {
        return fullDateFormatT;
    }

    public static SimpleDateFormat getDateOnlyDateFormat() {
        return dateOnlyDateFormat;
    }

    public static SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public static SimpleDateFormat getFullDateFormat() {
        return fullDateFormat;
    }

    public static SimpleDateFormat getStandardDateFormat() {
        return standardDateFormat;
    }

    public static SimpleDateFormat getTimeOnlyDateFormat() {
        return timeOnlyDateFormat;
    }

    public static SimpleDateFormat getDateOnlyHyphen() {
        return dateOnlyHyphen;
    }

    public static SimpleDateFormat getDateOnlyNoHyphen() {
        return dateOnlyNoHyphen;
    }

    public static SimpleDateFormat getFullDateFormatNoConn() {
        return fullDateFormatNoConn;
    }
}
