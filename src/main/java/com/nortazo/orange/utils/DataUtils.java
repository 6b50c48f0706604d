/*
 * Groups string helpers that keep no state between calls: MD5 hex hashing, Base64 in two flag
 * variants, HTML to Spanned, the first image source in HTML, relative-age labels, day offsets,
 * readable byte sizes and audio durations. The only shared field is the set of US format symbols
 * that getFileSize uses.
 */
package com.nortazo.orange.utils;

import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;

import com.nortazo.orange.Const;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class DataUtils {
    /**
     * US symbols give ',' for grouping and '.' for decimals, whatever the device locale.
     */
    private static final DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
    public static String MD5Hash(String text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        digest.update(text.getBytes(), 0, text.length());
        // Signum 1 makes the digest a positive number; toString(16) writes it in lowercase hex
        // without leading zeros, so the result can be shorter than 32 characters.
        return new BigInteger(1, digest.digest()).toString(16);
    }

    public static String base64Encode(String text) {
        // URL_SAFE only swaps '+' and '/' for '-' and '_'; without NO_WRAP the output still has
        // '=' padding and line breaks, including a trailing newline.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE);
    }

    public static String base64Decode(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE));
    }

    public static String base64EncodeNoWrap(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    public static String base64DecodeNoWrap(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP));
    }

    public static Spanned convertHtmlToSpanned(String html) {
       return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static String extractImageUrl(String html) {
        Document doc = Jsoup.parse(html);
        Elements imgElements = doc.select("img");
        for (Element imgElement : imgElements) {
            if (imgElement.hasAttr("src")) {
                // Returns the first img that has a src attribute, exactly as written in the
                // markup; the empty string below means none was found.
                return imgElement.attr("src");
            }
        }
        return "";
    }

    public static String formatLastTime(Long timeMillis) {
        Long timeAgo = ((System.currentTimeMillis()) - timeMillis);
        if (timeAgo < 0) {
            // A timestamp in the future is treated as 1 ms ago, so it gets the first label.
            timeAgo = 1L;
        }

        //seconds
        if (timeAgo < 60000L) {
            int seconds_ago = (int) (timeAgo / 1000);

            // For example 45,000 ms gives "45 giây", while anything under 15 seconds gets the
            // fixed "Vừa xong" text.
            if (seconds_ago < 15) {
                return "Vừa xong";
            }

            return seconds_ago + " giây";
        }

        //minutes
        if (timeAgo < 3600000L && timeAgo >= 60000L) {
            // Whole units are truncated: 150,000 ms gives 2 minutes.
            int minute_ago = (int) (timeAgo / 60000L);

            return minute_ago + " phút";
        }

        //hours
        if (timeAgo < 86400000L && timeAgo >= 3600000L) {
            int hour_ago = (int) (timeAgo / 3600000L);

            return hour_ago + " giờ";
        }

        //days
        if (timeAgo >= 86400000L) {
            int days_ago = (int) (timeAgo / 86400000L);

            return  NumberUtils.formatNumber(days_ago) + " ngày";
        }

        return "";
    }

    public static Long addDays(int days) {
        Calendar c = Calendar.getInstance();
        Date date = new Date();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    public static String getFileSize(long size) {
        try {
            if (size <= 0) {
                return "0 B";
            }

            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // The base-1024 logarithm picks the unit: 1536 bytes gives 1.06, truncated to 1, and
            // 1536 / 1024 formats as "1.5 KB"; 1023 stays in bytes.
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
            if (digitGroups > 4) {
                // Sizes of 1024 TB or more stay in TB rather than running past the units array.
                digitGroups = 4;
            }
            BigDecimal bigDecimal = BigDecimal.valueOf(size / Math.pow(1024, digitGroups));
            // One decimal place with HALF_DOWN; the '#' in the pattern then drops a trailing .0,
            // so 1024 gives "1 KB".
            bigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_DOWN);
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.#", usSymbols);
            return decimalFormat.format(bigDecimal) + " " + units[digitGroups];
        }catch (Exception ex) {
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.#", usSymbols);
            return decimalFormat.format(size) + " B";
        }
    }

    public static String formatAudioDuration(long audioDuration) {
        // Seconds are turned into milliseconds and formatted in a zero-offset zone so no zone
        // offset shifts the clock fields; a leading "00:" field is then dropped once.
        String timeDuration = DateTimeUtils.formatTimeWithTimeZone(audioDuration * 1000,
                Const.HHMMSS, TimeZone.getTimeZone(DateTimeUtils.UTC_0));
        if(timeDuration.startsWith("00:")) {
            return timeDuration.replaceFirst("00:", "");
        }
        return timeDuration;
    }
}
