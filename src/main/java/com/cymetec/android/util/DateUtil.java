/*
 * Converts between date strings, Date objects and epoch milliseconds with SimpleDateFormat in the
 * device default locale and time zone, builds Indonesian month names and day-month-year text, and
 * measures spans between dates with Joda-Time. The parsing helpers turn null, empty or unparseable
 * input into null or 0 instead of throwing. The formatting, month-count and difference methods
 * build on those results, so bad input shows up as a null Date or as the epoch. The Joda span
 * methods compare the midnights of both dates and raise a zero result to 1. Each call creates its
 * own formatter, so no formatter state is shared.
 */
package com.cymetec.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Years;

public class DateUtil {
    /**
     * Parses date as "yyyy-MM-dd HH:mm:ss" and reformats it with flag used as a SimpleDateFormat
     * pattern, so the input must be in that full date-time form.
     */
    public static String format(String date, String flag) {
        return dateToString(stringToDateTime(date), flag);
    }

    /**
     * Same parse as above, with a fixed "dd/MM/yy HH:mm:ss" output pattern.
     */
    public static String format(String date) {
        return dateToString(stringToDateTime(date), "dd/MM/yy HH:mm:ss");
    }

    /**
     * Returns null for null or empty input, and also for text that fails to parse after printing
     * the stack trace.
     */
    public static Date stringToDate(String value) {
        Date result = null;
        if ((value != null) && !value.equals("")) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                result = df.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Date stringToDateTime(String value) {
        Date result = null;
        if ((value != null) && !value.equals("")) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                result = df.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Follows the same null-on-empty and null-on-failure rules as stringToDate, but the pattern
     * comes from the caller.
     */
    public static Date stringToDateTime(String value, String format) {
        Date result = null;
        if ((value != null) && !value.equals("")) {
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
            try {
                result = df.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Patterns with MMM or EEE produce names in the device default locale.
     */
    public static String dateToString(Date date, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        return df.format(date);
    }

    public static String dateToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return df.format(date);
    }

    /**
     * Any failure is caught and yields 0, including a null time that makes parse throw. Later code
     * reads that 0 as the epoch instant rather than as an error.
     */
    public static long timeStringToMilis(String time) {
        long times = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d = df.parse(time);
            times = d.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return times;
    }

    public static long timeStringToMilis(String time, String format) {
        long times = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
            Date d = df.parse(time);
            times = d.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return times;
    }

    /**
     * The Calendar uses the device default time zone, so the same millis can print different clock
     * times on devices set to different zones.
     */
    public static String timeMilisToString(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String timeMilisToString(long time, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * A type of "MM" selects the three-letter Indonesian abbreviation and any other type selects
     * the full name. A month outside 1 to 12 keeps the initial value, "Jan" or "Januari".
     */
    public static String getMonth(int month, String type) {
        String monthNames = (type.equals("MM")) ? "Jan" : "Januari";

        switch (month) {
            case 1:
                monthNames = (type.equals("MM")) ? "Jan" : "Januari";
                break;
            case 2:
                monthNames = (type.equals("MM")) ? "Feb" : "Februari";
                break;
            case 3:
                monthNames = (type.equals("MM")) ? "Mar" : "Maret";
                break;
            case 4:
                monthNames = (type.equals("MM")) ? "Apr" : "April";
                break;
            case 5:
                monthNames = (type.equals("MM")) ? "Mei" : "Mei";
                break;
            case 6:
                monthNames = (type.equals("MM")) ? "Jun" : "Juni";
                break;
            case 7:
                monthNames = (type.equals("MM")) ? "Jul" : "Juli";
                break;
            case 8:
                monthNames = (type.equals("MM")) ? "Agu" : "Agustus";
                break;
            case 9:
                monthNames = (type.equals("MM")) ? "Sep" : "September";
                break;
            case 10:
                monthNames = (type.equals("MM")) ? "Okt" : "Oktober";
                break;
            case 11:
                monthNames = (type.equals("MM")) ? "Nov" : "November";
                break;
            case 12:
                monthNames = (type.equals("MM")) ? "Des" : "Desember";
                break;
        }

        return monthNames;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss". Unparseable input becomes 0 millis, so the epoch date in the
     * default zone is printed as day, full month name and year.
     */
    public static String getIndDate(String date) {
        long time = timeStringToMilis(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // Calendar.MONTH counts from 0, so adding 1 maps it onto the 1 to 12 cases of getMonth.
        String monthNames = getMonth(calendar.get(Calendar.MONTH) + 1);

        return StringUtil.pad(calendar.get(Calendar.DAY_OF_MONTH)) + " " + monthNames + " " + String.valueOf(calendar.get(Calendar.YEAR));
    }

    /**
     * Both ends are cut to the start of their day, so only calendar days count. A same-day pair
     * gives 0, which is returned as 1, and b before a gives a negative count.
     */
    public static double getDaysBetween(DateTime a, DateTime b) {
        double diffInDays = Days.daysBetween(a.withTimeAtStartOfDay(), b.withTimeAtStartOfDay()).getDays();
        return diffInDays == 0 ? 1 : diffInDays;
    }

    /**
     * Counts hours between the two midnights, so the clock times of a and b are ignored. A
     * same-day pair returns 1.
     */
    public static double getHoursBetween(DateTime a, DateTime b) {
        double diffInHours = Hours.hoursBetween(a.withTimeAtStartOfDay(), b.withTimeAtStartOfDay()).getHours();
        return diffInHours == 0 ? 1 : diffInHours;
    }

    /**
     * Works the same way for minutes: only the midnights are compared, and 0 becomes 1.
     */
    public static double getMinutesBetween(DateTime a, DateTime b) {
        double diffInMinutes = Minutes.minutesBetween(a.withTimeAtStartOfDay(), b.withTimeAtStartOfDay()).getMinutes();
        return diffInMinutes == 0 ? 1 : diffInMinutes;
    }

    /**
     * Whole months come from the two midnights, with 0 raised to 1. The fraction comes from a
     * year-month-day Period on the uncut times and is added only when both its months and days are
     * nonzero, at 30 days per month. For example, 2 months 15 days gives 2 + 15/30 = 2.5, while 0
     * months 10 days gives 1.
     */
    public static double getMonthsBetween(DateTime a, DateTime b) {
        double diffInMonths = Months.monthsBetween(a.withTimeAtStartOfDay(), b.withTimeAtStartOfDay()).getMonths();
        if (diffInMonths == 0) {
            diffInMonths = 1;
        }

        Period result = new Period(a, b, PeriodType.yearMonthDay());
        if (result.getDays() != 0 && result.getMonths() != 0) {
            double n = result.getDays();
            diffInMonths += n / 30;
        }
        return diffInMonths;
    }

    /**
     * Follows the same scheme with years and twelfths. For example, 1 year 6 months gives 1.5, 0
     * years 8 months gives 1, and a span of whole years adds nothing.
     */
    public static double getYearsBetween(DateTime a, DateTime b) {
        double diffInYears = Years.yearsBetween(a.withTimeAtStartOfDay(), b.withTimeAtStartOfDay()).getYears();
        if (diffInYears == 0) {
            diffInYears = 1;
        }

        Period result = new Period(a, b, PeriodType.yearMonthDay());
        if (result.getMonths() != 0 && result.getYears() != 0) {
            double n = result.getMonths();
            diffInYears += n / 12;
        }
        return diffInYears;
    }

    /**
     * Takes "yyyy-MM-dd" text and drops everything after the first space when a colon is present.
     * It returns day, full month name and year, so a month part of "03" becomes 3 and then
     * "Maret". Input without two '-' separators makes the array index throw.
     */
    public static String formatIndonesiaDate(String date) {
        if (date.contains(":")) {
            date = date.split(" ")[0];
        }

        String[] a = date.split("-");
        String month = getMonth(Integer.valueOf(a[1]));

        return a[2] + " " + month + " " + a[0];
    }

    /**
     * The time keeps its first five characters, "HH:mm" out of "HH:mm:ss". Without a colon, time
     * stays empty and the result ends in a trailing space.
     */
    public static String formatIndonesiaDateTime(String date) {
        String time = "";
        if (date.contains(":")) {
            String[] b = date.split(" ");
            date = b[0];
            time = b[1].substring(0, 5);
        }

        String[] a = date.split("-");
        String month = getMonth(Integer.valueOf(a[1]));

        return a[2] + " " + month + " " + a[0] + " " + time;
    }

    /**
     * Both strings are parsed as "yyyy-MM-dd HH:mm:ss". Only the year and Calendar.MONTH (0 to 11)
     * are used; days are ignored.
     */
    public static double getNumberOfMonths(String startDate, String endDate) {
        double totalMonths = 0;

        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        calendarStart.setTimeInMillis(DateUtil.timeStringToMilis(startDate));
        calendarEnd.setTimeInMillis(DateUtil.timeStringToMilis(endDate));

        int startYear = calendarStart.get(Calendar.YEAR);
        int endYear = calendarEnd.get(Calendar.YEAR);
        int differenceYear = endYear - startYear;

        if (differenceYear == 1) {
            // For example, start month index 10 and end month index 1 in the next year give (12 -
            // 10 + 1) + 1 = 4.
            totalMonths = (12 - calendarStart.get(Calendar.MONTH) + 1) + calendarEnd.get(Calendar.MONTH);
        } else if (differenceYear > 1) {
            // When the span covers more than one year, i == 0 adds the start-year part, each
            // middle year adds 12 and the last year adds the end month index. Start index 10 and
            // end index 1 two years later give 3 + 12 + 1 = 16.
            for (int i = 0; i <= differenceYear; i++) {
                if (i == 0) {
                    totalMonths = (12 - calendarStart.get(Calendar.MONTH) + 1);
                } else {
                    double max = i == differenceYear ? calendarEnd.get(Calendar.MONTH) : 12;
                    totalMonths += max;
                }
            }
        } else {
            // In the same year the result is the index difference plus 1, so equal months give 1.
            // An end year before the start year also lands here.
            totalMonths = calendarEnd.get(Calendar.MONTH) - calendarStart.get(Calendar.MONTH) + 1 ;
        }

        return totalMonths;
    }

    /**
     * Divides the month count by 12, so 18 months gives 1.5.
     */
    public static double getNumberOfYears(String startDate, String endDate) {
        double numberOfMonth = getNumberOfMonths(startDate, endDate);
        return numberOfMonth / 12;
    }

    /**
     * Both strings are parsed as "yyyy-MM-dd HH:mm:ss" and split into a years-months-days Period.
     * That type has no weeks field, so days can exceed 6.
     */
    public static String getTimeDifference(String startDate, String endDate) {
        DateTime start = new DateTime(timeStringToMilis(startDate));
        DateTime end = new DateTime(timeStringToMilis(endDate));

        Period period = new Period(start, end, PeriodType.yearMonthDay());
        period.normalizedStandard(PeriodType.yearMonthDay());

        int year = period.getYears();
        int month = period.getMonths();
        int day = period.getDays();

        StringBuilder dateText = new StringBuilder();

        // Branch order decides the text. Years and months both set give "Ythn Mbln" and drop the
        // days; otherwise months with days give "Mbln Dhr"; otherwise a single unit is shown. For
        // example, 1 year, 0 months, 5 days reaches the third branch and returns "1thn". All zero
        // returns an empty string.
        if (year != 0 && month != 0) {
            dateText.append(String.valueOf(year))
                .append("thn ")
                .append(String.valueOf(month))
                .append("bln");
        } else if (month != 0 && day != 0) {
            dateText.append(String.valueOf(month))
                .append("bln ")
                .append(String.valueOf(day))
                .append("hr");
        } else if (year != 0) {
            dateText.append(String.valueOf(year))
                .append("thn");
        } else if (month != 0) {
            dateText.append(String.valueOf(month))
                .append("bln");
        } else if (day != 0) {
            dateText.append(String.valueOf(day))
                .append("hr");
        }

        return dateText.toString();
    }

    /**
     * Returns the full name for 1 to 12, and "Jan" for any other number.
     */
    public static String getMonth(int month) {
        String monthNames = "Jan";

        switch (month) {
            case 1:
                monthNames = "Januari";
                break;
            case 2:
                monthNames = "Februari";
                break;
            case 3:
                monthNames = "Maret";
                break;
            case 4:
                monthNames = "April";
                break;
            case 5:
                monthNames = "Mei";
                break;
            case 6:
                monthNames = "Juni";
                break;
            case 7:
                monthNames = "Juli";
                break;
            case 8:
                monthNames = "Agustus";
                break;
            case 9:
                monthNames = "September";
                break;
            case 10:
                monthNames = "Oktober";
                break;
            case 11:
                monthNames = "November";
                break;
            case 12:
                monthNames = "Desember";
                break;
        }

        return monthNames;
    }

}
