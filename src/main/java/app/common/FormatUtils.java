package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.telderix.mobile.hke.MyApplication;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats, the locale and night-mode checks, and symbol helpers shared by screens and
 * finance code.
 */
public class FormatUtils {

    public static final NumberFormat integerGroupFormat = new DecimalFormat("#,##0");
    public static final NumberFormat groupedFormat = new DecimalFormat("#,##0.00");
    public static final NumberFormat threeDecimalFormat = new DecimalFormat("#,##0.000");
    /** Formats a fraction as a percentage: 0.25 gives "25.00%". */
    public static final NumberFormat percentFormat = new DecimalFormat("#,##0.00%");

    /**
     * The language chosen in the settings ("language": a tag such as "en", "zh-TW", "zh-CN"), or
     * the device's when none is chosen.
     */
    private static Locale getLocale() {
        Context context = MyApplication.getAppContext();
        String language = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString("language", null);
        if (language == null || language.isEmpty() || "default".equals(language)) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(language.replace('_', '-'));
    }

    public static boolean isChineseLocale() {
        return "zh".equals(getLocale().getLanguage());
    }

    /** Chinese as written in Hong Kong, Taiwan and Macau. */
    public static boolean isTraditionalChinese() {
        Locale locale = getLocale();
        String country = locale.getCountry();
        return isChineseLocale() && ("Hant".equals(locale.getScript())
                || "HK".equals(country) || "TW".equals(country) || "MO".equals(country));
    }

    /** The night mode the app has set, or the system's when the app has set none. */
    public static boolean isDarkMode() {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return mode == AppCompatDelegate.MODE_NIGHT_YES;
        }
        Context context = MyApplication.getAppContext();
        return context != null && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** "0005.HK" gives "0005"; a symbol without a dot is returned as it is. */
    public static String stripExtension(String symbol) {
        int dot = symbol.lastIndexOf('.');
        return dot > 0 ? symbol.substring(0, dot) : symbol;
    }

    /**
     * The form the quotes feed gives its symbols: a four-digit code (five when needed) with
     * ".HK". "5", "00005" and "0005.HK" all give "0005.HK"; a code that is not a number keeps its
     * text.
     */
    public static String toHkSymbol(String symbol) {
        String code = stripExtension(symbol);
        if (code.matches("\\d+")) {
            code = String.format(Locale.US, "%04d", Long.parseLong(code));
        }
        return code + ".HK";
    }

    public static double roundToThreeDecimals(double value) {
        return Math.round(value * 1000d) / 1000d;
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                MyApplication.getAppContext().getResources().getDisplayMetrics());
    }

    /** Dots per inch, e.g. 320 on an xhdpi screen. */
    public static int getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Makes devices with a hardware menu key show the action bar's overflow button too.
     */
    public static void disablePermanentMenuKey(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            field.setAccessible(true);
            field.setBoolean(config, false);
        } catch (Exception e) {
            // the overflow button then follows the device
        }
    }
}
