/*
 * Represents the app's spoken languages, each keyed by a two-letter lowercase code. fromKey and
 * get parse codes case-insensitively, and decontextualize stores a language as its code. localize,
 * nameInOwnLanguage and showInLanguageSelector supply text for a language picker. primaryCountry
 * links each language to a ClientCountry, and flag borrows that country's flag resource. JAPANESE
 * and HUNGARIAN have keys and labels but no own-language name, are left out of the selector and
 * map to ClientCountry._OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.CanDecontextualize;

public enum SpokenLanguage implements HasKey, CanDecontextualize {
    AFRIKAANS,
    ENGLISH,
    HAUSA,
    HINDI,
    IGBO,
    INDONESIAN,
    MARATHI,
    SPANISH,
    SWAHILI,
    XHOSA,
    ZULU,
    JAPANESE,
    HUNGARIAN, _OTHER;

    @Override
    public Object decontextualize() {
        return toKey();
    }

    @Override
    public String toKey() {
        switch (this) {
            case AFRIKAANS:
                return "af";
            case ENGLISH:
                return "en";
            case HAUSA:
                return "ha";
            case HINDI:
                return "hi";
            case IGBO:
                return "ig";
            case INDONESIAN:
                return "id";
            case MARATHI:
                return "mr";
            case SPANISH:
                return "es";
            case SWAHILI:
                return "sw";
            case XHOSA:
                return "xh";
            case ZULU:
                return "zu";
            case JAPANESE:
                return "ja";
            case HUNGARIAN:
                return "hu";
        }
        // Reached only by _OTHER.
        return "_other";
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        // Lowercasing first lets "EN" or "En" resolve to ENGLISH; unknown codes, null and "" give
        // _OTHER.
        switch (key.toLowerCase()) {
            case "af":
                return AFRIKAANS;
            case "en":
                return ENGLISH;
            case "ha":
                return HAUSA;
            case "hi":
                return HINDI;
            case "ig":
                return IGBO;
            case "id":
                return INDONESIAN;
            case "mr":
                return MARATHI;
            case "es":
                return SPANISH;
            case "sw":
                return SWAHILI;
            case "xh":
                return XHOSA;
            case "zu":
                return ZULU;
            case "ja":
                return JAPANESE;
            case "hu":
                return HUNGARIAN;
        }
        return _OTHER;
    }

    public static SpokenLanguage get(String key) {
        // ENGLISH serves only as a receiver because fromKey ignores it, and the cast holds since
        // fromKey returns only SpokenLanguage constants.
        return (SpokenLanguage) ENGLISH.fromKey(key);
    }

    @Override
    public String localize(Context c) {
        // Fails with IllegalStateException on a null Context instead of reaching getString.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case AFRIKAANS:
                return c.getString(R.string.language_afrikaans);
            case ENGLISH:
                return c.getString(R.string.language_english);
            case HAUSA:
                return c.getString(R.string.language_hausa);
            case HINDI:
                return c.getString(R.string.language_hindi);
            case IGBO:
                return c.getString(R.string.language_igbo);
            case INDONESIAN:
                return c.getString(R.string.indonesian);
            case MARATHI:
                return c.getString(R.string.language_marathi);
            case SPANISH:
                return c.getString(R.string.language_espagnol);
            case SWAHILI:
                return c.getString(R.string.language_swahili);
            case XHOSA:
                return c.getString(R.string.language_xhosa);
            case ZULU:
                return c.getString(R.string.language_zulu);
            case JAPANESE:
                return c.getString(R.string.language_japanese);
            case HUNGARIAN:
                return c.getString(R.string.language_hungarian);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    public String nameInOwnLanguage(Context c) {
        // Stays null for JAPANESE, HUNGARIAN and _OTHER, which have no case below.
        String langName = null;
        switch (this) {
            case AFRIKAANS:
                langName = "Afrikaans";
                break;
            case ENGLISH:
                langName = "English";
                break;
            case HAUSA:
                langName = "Hausa";
                break;
            case HINDI:
                langName = "हिन्दी";
                break;
            case IGBO:
                langName = "Igbo";
                break;
            case INDONESIAN:
                langName = "bahasa";
                break;
            case MARATHI:
                langName = "मराठी";
                break;
            case SPANISH:
                langName = "Español";
                break;
            case SWAHILI:
                langName = "Swahili";
                break;
            case XHOSA:
                langName = "Xhosa";
                break;
            case ZULU:
                langName = "Zulu";
                break;
        }
        // Computed before the null check, so a null Context throws IllegalStateException for every
        // constant, including those answered with the unknown string.
        String localized = localize(c);
        if (langName == null)
            return c.getString(R.string.unknown);
        // When the own-language name equals the current localized label, the name is shown once
        // instead of being paired with itself; for example, if the localized label for ENGLISH is
        // "English", the result is just "English".
        if (langName.equals(localized))
            return langName;
        // Otherwise the resource format receives the own-language name and the localized label as
        // its two arguments, for example "हिन्दी" and the current locale's label for Hindi.
        return c.getString(R.string.name_for_language_selector, langName, localized);
    }


    /**
     * True for exactly the eleven languages that have an own-language name, so the selector never
     * shows the unknown fallback; JAPANESE, HUNGARIAN and _OTHER return false.
     */
    public boolean showInLanguageSelector() {
        switch (this) {
            case AFRIKAANS:
            case ENGLISH:
            case HAUSA:
            case HINDI:
            case IGBO:
            case INDONESIAN:
            case MARATHI:
            case SPANISH:
            case SWAHILI:
            case XHOSA:
            case ZULU:
                return true;
        }
        return false;
    }

    /**
     * Several languages share a country: HAUSA and IGBO map to NIGERIA, HINDI and MARATHI map to
     * INDIA, and AFRIKAANS, XHOSA and ZULU map to SOUTH_AFRICA.
     */
    public ClientCountry primaryCountry() {
        switch (this) {
            case AFRIKAANS:
                return ClientCountry.SOUTH_AFRICA;
            case ENGLISH:
                return ClientCountry.USA;
            case HAUSA:
                return ClientCountry.NIGERIA;
            case HINDI:
                return ClientCountry.INDIA;
            case IGBO:
                return ClientCountry.NIGERIA;
            case INDONESIAN:
                return ClientCountry.INDONESIA;
            case MARATHI:
                return ClientCountry.INDIA;
            case SPANISH:
                return ClientCountry.SPAIN;
            case SWAHILI:
                return ClientCountry.KENYA;
            case XHOSA:
                return ClientCountry.SOUTH_AFRICA;
            case ZULU:
                return ClientCountry.SOUTH_AFRICA;
            // Listed explicitly, but these give the same result as the fallthrough for _OTHER.
            case JAPANESE:
            case HUNGARIAN:
                return ClientCountry._OTHER;
        }
        return ClientCountry._OTHER;
    }
    public int flag() {
        // Depends on primaryCountry, so languages that share a country share a flag, and JAPANESE,
        // HUNGARIAN and _OTHER get whatever ClientCountry._OTHER returns.
        return primaryCountry().flag();
    }
}
