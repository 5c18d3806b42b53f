/*
 * Connects the Android configuration to a LocaleRegistry. It copies configuration locales into the
 * registry and picks, from a candidate list, the best match for the device's preferred locales. It
 * also resolves string resources, optionally for a given locale tag, through a callback registered
 * at construction.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import localization.LocaleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util001.framework.init.AppStrings;

public class LocaleResolver {

    private final Context context;
    private final LocaleRegistry localeRegistry;

    public LocaleResolver(Context context, LocaleRegistry localeRegistry) {
        this.context = context;
        this.localeRegistry = localeRegistry;
        // stringCallback is a field initializer, which runs before this body, so the reference
        // passed here is already set.
        localeRegistry.setStringCallback(stringCallback);
    }

    public void updateLocales(Configuration configuration) {
        List<Locale> newLocales = new ArrayList<>();
        LocaleList localeList = configuration.getLocales();
        // Keeps the LocaleList's preference order when copying into the List the registry takes.
        for (int i = 0; i < localeList.size(); i++) {
            newLocales.add(localeList.get(i));
        }
        localeRegistry.setLocales(newLocales);
    }

    public Locale findBestLocale(List<Locale> localeList) {
        if (localeList == null || localeList.isEmpty()) {
            // Null or empty candidates give null instead of a fallback locale.
            return null;
        }
        List<Locale.LanguageRange> languageRanges = new ArrayList<>();
        LocaleList localeList2 = context.getResources().getConfiguration().getLocales();
        int size = localeList2.size();
        for (int i = 0; i < size; i++) {
            Locale locale = localeList2.get(i);
            StringBuilder sb = new StringBuilder(locale.getLanguage());
            if (!locale.getScript().isEmpty()) {
                sb.append(AppStrings.LOCALE_SEPARATOR).append(locale.getScript());
            }
            if (!locale.getCountry().isEmpty()) {
                sb.append(AppStrings.LOCALE_SEPARATOR).append(locale.getCountry());
            }
            // For each device locale, three ranges go in order: the full tag, the bare language,
            // then the language wildcard. For language fr with country CA, a matching fr-CA
            // candidate wins over fr, and fr wins over any other fr-* candidate.
            languageRanges.add(new Locale.LanguageRange(sb.toString()));
            languageRanges.add(new Locale.LanguageRange(locale.getLanguage()));
            languageRanges.add(new Locale.LanguageRange(locale.getLanguage() + "-*"));
        }
        Locale lookup = Locale.lookup(languageRanges, localeList);
        // Locale.lookup returns null when no range matches, so the first candidate becomes the
        // default.
        return lookup == null ? localeList.get(0) : lookup;
    }

    final LocaleRegistry.LocaleStringCallback stringCallback = new LocaleRegistry.LocaleStringCallback() {
        @Override
        public String getString(String resourceId, String localeTag) {
            Context ctx = context;
            // A non-null tag gives a context built from a copy of the current configuration, so
            // the app's own configuration is left unchanged.
            if (localeTag != null) {
                Locale targetLocale = parseLocale(localeTag);
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.setLocale(targetLocale);
                ctx = context.createConfigurationContext(config);
            }
            String packageName = context.getPackageName();
            int resId = ctx.getResources().getIdentifier(resourceId, "string", packageName);
            // getIdentifier returns 0 when no string resource has that name, so the callback
            // returns null.
            if (resId == 0) {
                return null;
            }
            return ctx.getResources().getString(resId);
        }
    };

    public static Locale parseLocale(String str) {
        // The limit of -1 keeps trailing empty parts, which the length checks below then reject.
        String[] parts = str.replace('_', '-').split(AppStrings.LOCALE_SEPARATOR, -1);
        String language = parts[0];
        String script = "";
        String country = "";
        int idx = 1;
        // A four-letter second part is treated as the script code
        if (parts.length > 1 && parts[1].length() == 4) {
            script = parts[1];
            idx = 2;
        }
        // The country part must be 2 or 3 characters long; any other length is dropped. Parts {zh,
        // Hant, TW} give script Hant and country TW.
        if (parts.length > idx && parts[idx].length() >= 2 && parts[idx].length() <= 3) {
            country = parts[idx];
        }
        // The Locale constructor has no script parameter, so a script forces the forLanguageTag
        // path.
        return script.isEmpty() ? new Locale(language, country)
                : Locale.forLanguageTag(language + "-" + script + (country.isEmpty() ? "" : "-" + country));
    }
}
