package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Helper class to manage app locale/language settings.
 * Supports Chinese (zh) and English (en).
 */
public class LocaleHelper {

    /**
     * Renaming the file or key loses the language users already saved.
     */
    private static final String PREFS_NAME = "SleepDetectivePrefs";
    private static final String KEY_LANGUAGE = "app_language";

    // Supported language codes
    public static final String LANG_CN = "zh";      // Chinese (Simplified)
    public static final String LANG_EN = "en";      // English
    public static final String LANG_AUTO = "";      // No explicit preference

    // Cached current language
    private static String currentLang = null;

    /**
     * Get the saved language preference.
     * @param context Application context
     * @return Language code; LANG_CN when no preference is saved
     */
    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lang = prefs.getString(KEY_LANGUAGE, LANG_AUTO);
        // If no preference saved (LANG_AUTO), default to Chinese
        if (LANG_AUTO.equals(lang)) {
            return LANG_CN;
        }
        return lang;
    }

    /**
     * Set the preferred language.
     * @param context Application context
     * @param langCode Language code (LANG_CN, LANG_EN, or LANG_AUTO)
     */
    public static void setLanguage(Context context, String langCode) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LANGUAGE, langCode).apply();
        // Only records the choice. Resources change once applyLocale builds a new context.
        currentLang = langCode;
    }

    /**
     * Apply the saved locale to a context.
     * @param context Base context
     * @return Context with updated locale configuration
     */
    public static Context applyLocale(Context context) {
        String lang = getSavedLanguage(context);
        // Caches the resolved code, so with nothing saved isEnglish reports false.
        currentLang = lang;
        return updateResources(context, lang);
    }

    /**
     * Update context resources with the specified language.
     * @param context Base context
     * @param langCode Language code
     * @return Updated context
     */
    private static Context updateResources(Context context, String langCode) {
        Locale locale;

        // Any code other than LANG_EN, including unknown codes, gets simplified Chinese.
        if (LANG_EN.equals(langCode)) {
            locale = Locale.ENGLISH;
        } else {
            // Default to Chinese (Simplified)
            locale = Locale.SIMPLIFIED_CHINESE;
        }

        // This is process-wide. It also changes Locale.getDefault() as used by String.format and
        // SimpleDateFormat elsewhere.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    /**
     * Check if current language is English using cached value.
     * @return true if current locale is English
     */
    public static boolean isEnglish() {
        // Returns false until setLanguage or applyLocale has run in this process.
        return LANG_EN.equals(currentLang);
    }
}
