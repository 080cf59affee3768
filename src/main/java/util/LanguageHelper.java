/*
 * Maps the device language to a language flag and turns a flag into a Locale. It also applies that
 * Locale, either to a context's own resources or to a new wrapped context.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Language flags: 0 zh-CN, 1 zh-TW, 2 English (also any other language), 3 fr, 4 ja, 5 ko, 6 de,
 * 7 ru, 8 es, 9 it. The flag saved under "key_language_flag" wins over the device language.
 */
public class LanguageHelper {
    /**
     * Array order equals the flag numbers, so a flag indexes this array directly.
     */
    private static final Locale[] LOCALES = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE,
            Locale.ENGLISH, Locale.FRENCH, Locale.JAPANESE, Locale.KOREAN, Locale.GERMAN,
            new Locale("ru"), new Locale("es"), Locale.ITALIAN};

    /**
     * The device language as a flag. Chinese of Taiwan, Hong Kong or Macau, or in the Hant script,
     * is traditional (1); other Chinese is simplified (0).
     */
    public static int getLanguageType(Context context) {
        // The system Resources give the device language, not an app locale set through
        // updateLocale or wrapContext.
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            // For example zh-HK and zh-Hant give 1, while zh-CN and zh-Hans give 0.
            boolean traditional = "Hant".equals(locale.getScript()) || "TW".equals(country)
                    || "HK".equals(country) || "MO".equals(country);
            return traditional ? 1 : 0;
        }
        // Flags 0 and 1 are settled above and 2 is the fallback, so matching starts at 3; de-AT
        // gives 6 and pt-BR falls through to 2.
        for (int flag = 3; flag < LOCALES.length; flag++) {
            if (LOCALES[flag].getLanguage().equals(language)) {
                return flag;
            }
        }
        return 2;
    }

    /**
     * The locale of a flag, or null for a flag outside 0..9.
     */
    public static Locale getLocale(int flag) {
        return flag >= 0 && flag < LOCALES.length ? LOCALES[flag] : null;
    }

    public static void updateLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // This changes the given context's resources in place, unlike wrapContext, which leaves
        // the context as it is.
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * A context whose resources use the saved flag's language, else the device language.
     */
    public static Context wrapContext(Context context) {
        // The device flag is the default, so without a saved "key_language_flag" the device
        // language is used.
        int flag = PreferenceUtil.getPreferences(context).getInt("key_language_flag", getLanguageType(context));
        Locale locale = getLocale(flag);
        if (locale == null) {
            return context;
        }
        // The configuration is copied so that the original context keeps its own locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
