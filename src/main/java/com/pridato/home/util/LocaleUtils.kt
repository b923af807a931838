/*
 * Maps the current default locale to one of six language tags and applies the matching Locale to a
 * Context. languageCode reads Locale.getDefault() on each call, defaultLanguage turns the tag into
 * a Locale, and setLocal uses it. Because setLocal calls Locale.setDefault, later languageCode
 * calls see the locale it set rather than the device setting.
 */
package com.pridato.home.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * These tags are only compared with one another in isChinese and defaultLanguage.
 */
private const val CN_CODE = "zh-CN"
private const val EN_CODE = "en-US"
private const val IT_CODE = "it-IT"
private const val ES_CODE = "es-ES"
private const val FR_CODE = "fr-FR"
private const val DE_CODE = "de-DE"

class LocaleUtils {
    companion object {
        /**
         * Locale has no constant for Spanish in Spain, so one is built here.
         */
        private val ES = Locale("es", "ES")

        @JvmStatic
        fun isChinese(): Boolean {
            // True for any "zh" language, whatever its country or script, because only the
            // language prefix is checked.
            return languageCode() == CN_CODE
        }

        @JvmStatic
        fun languageCode(): String {
            var code: String
            val locale = Locale.getDefault()
            val language = locale.language
            LogUtil.e("language = $language, country = ${locale.country}, script = ${locale.script}, variant = ${locale.variant}")
            // Only the language decides; "es" with country MX still gives "es-ES", and an unlisted
            // language such as "ja" falls back to "en-US".
            when {
                language.startsWith("zh") -> code = CN_CODE
                language.startsWith("it") -> code = IT_CODE
                language.startsWith("es") -> code = ES_CODE
                language.startsWith("fr") -> code = FR_CODE
                language.startsWith("de") -> code = DE_CODE
                else -> code = EN_CODE
            }
            return code
        }

        private fun defaultLanguage(): Locale {
            var lang : Locale
            // Chinese maps to Locale.CHINA, which carries a country, while Italian, French, German
            // and English map to language-only locales.
            when(languageCode()) {
                CN_CODE -> lang = Locale.CHINA
                IT_CODE -> lang = Locale.ITALIAN
                ES_CODE -> lang = ES
                FR_CODE -> lang = Locale.FRENCH
                DE_CODE -> lang = Locale.GERMAN
                else -> lang = Locale.ENGLISH
            }
            return lang
        }

        @JvmStatic
        fun setLocal(context: Context?, locale: Locale? = null): Context? {
            if (context == null) {
                return context
            }
            val language = locale ?: defaultLanguage()
            LogUtil.d("----- language = ${language.language}")
            // This changes the process-wide default locale, not just this context's locale.
            Locale.setDefault(language)
            val resources: Resources = context.resources
            val configuration: Configuration = resources.configuration
            // The configuration is copied so the resources' own object stays unchanged.
            // createConfigurationContext returns a new Context, and only that returned context
            // uses the new locale.
            val newConfig = Configuration(configuration)
            newConfig.setLocale(language)
            return context.createConfigurationContext(newConfig)
        }
    }
}
