package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the common-utilities app (ocbase): date formatting, parsing and day arithmetic.
 */
public class DateUtil {

    /**
     * 日期格式
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 日期时间格式
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 文本转日期(yyyy-MM-dd)，后面多出的时间部分不参与解析
     *
     * @param text 日期文本
     * @return 日期，为空或无法解析时返回 null
     */
    public static Date getDateFormat(String text) {
        return parse(text, DATE_FORMAT);
    }

    /**
     * 日期转文本(yyyy-MM-dd)
     *
     * @param date 日期
     * @return 日期文本，日期为 null 时返回 null
     */
    public static String getDateFormat(Date date) {
        return format(date, DATE_FORMAT);
    }

    /**
     * 日期转文本(yyyy-MM-dd HH:mm:ss)
     *
     * @param date 日期
     * @return 日期时间文本，日期为 null 时返回 null
     */
    public static String getDateTimeFormat(Date date) {
        return format(date, DATE_TIME_FORMAT);
    }

    /**
     * 文本转日期时间(yyyy-MM-dd HH:mm:ss)
     *
     * @param text 日期时间文本
     * @return 日期时间，为空或无法解析时返回 null
     */
    public static Date getDateTimeFormat(String text) {
        return parse(text, DATE_TIME_FORMAT);
    }

    /**
     * 日期加天数
     *
     * @param date 日期
     * @param days 天数，可为负数
     * @return 新日期，日期为 null 时返回 null
     */
    public static Date dayAdd(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 当天零点
     *
     * @return 今天 00:00:00.000
     */
    public static Date getNowDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date parse(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
