package se.pridatra.gps;

/**
 * One language the program speaks: its codes, its name, and the unit and clock choices it offers.
 */
public final class LanguageInfo
{
	/** The languages, the first one used when nothing else matches. */
	public static final LanguageInfo[] languages = new LanguageInfo[] {
		//               locale     speech  dictionary  name                        rtl    miles  12h
		new LanguageInfo("en",      "en",   "en",       "English (UK)",             false, true,  false),
		new LanguageInfo("us",      "us",   "en",       "English (US)",             false, true,  true),
		new LanguageInfo("sv",      "sv",   "sv",       "Svenska",                  false, false, false),
		new LanguageInfo("de",      "de",   "de",       "Deutsch",                  false, false, false),
		new LanguageInfo("fr",      "fr",   "fr",       "Fran\u00e7ais",            false, false, false),
		new LanguageInfo("it",      "it",   "it",       "Italiano",                 false, false, false),
		new LanguageInfo("es",      "es",   "es",       "Espa\u00f1ol",             false, false, false),
		new LanguageInfo("fi",      "fi",   "fi",       "Suomi",                    false, false, false),
		new LanguageInfo("nl",      "nl",   "nl",       "Nederlands",               false, false, false),
		new LanguageInfo("pt",      "pt",   "pt",       "Portugu\u00eas",           false, false, false),
		new LanguageInfo("bp",      "bp",   "pt",       "Portugu\u00eas (Brasil)",  false, false, false),
		new LanguageInfo("dk",      "dk",   "dk",       "Dansk",                    false, false, false),
		new LanguageInfo("no",      "no",   "no",       "Norsk",                    false, false, false),
		new LanguageInfo("bg",      "bg",   "bg",       "Bulgarian",                false, false, false),
		new LanguageInfo("el",      "el",   "el",       "Greek",                    false, false, false),
		new LanguageInfo("lt",      "lt",   "lt",       "Lietuvi\u0173",            false, false, false),
		new LanguageInfo("ar",      "ar",   "ar",       "Arabic",                   true,  false, true),
		new LanguageInfo("pl",      "pl",   "pl",       "Polski",                   false, false, false),
		new LanguageInfo("ru",      "ru",   "ru",       "Russian",                  false, false, false),
		new LanguageInfo("cs",      "cs",   "cs",       "\u010ce\u0161tina",        false, false, false),
		new LanguageInfo("hr",      "hr",   "hr",       "Hrvatski",                 false, false, false),
		new LanguageInfo("sl",      "sl",   "sl",       "Sloven\u0161\u010dina",    false, false, false),
		new LanguageInfo("hi",      "hi",   "hi",       "Hindi",                    false, false, true),
		new LanguageInfo("ms",      "ms",   "ms",       "Bahasa Melayu",            false, false, true),
		new LanguageInfo("id",      "id",   "id",       "Bahasa Indonesia",         false, false, false),
		new LanguageInfo("zh-Hans", "cn",   "zh-Hans",  "Chinese (Simplified)",     false, false, false),
		new LanguageInfo("zh-Hant", "hk",   "zh-Hant",  "Chinese (Hong Kong)",      false, false, true),
		new LanguageInfo("zh-Hant", "tw",   "zh-Hans",  "Chinese (Taiwan)",         false, false, true),
		new LanguageInfo("tr",      "tr",   "tr",       "T\u00fcrk\u00e7e",         false, false, false),
	};

	/** The code the settings store and the requests send. */
	public final String localeCode;
	/** The folder of the language's sounds. */
	public final String speechCode;
	/** The language whose rules build the spoken sentences. */
	public final String dictionaryCode;
	/** The voice asked of the server for spoken texts. */
	public final String code;
	public final String name;
	/** Written right to left. */
	public final boolean selected;
	/** Offers imperial units. */
	public final boolean hasSpellcheck;
	/** Offers the 12-hour clock. */
	public final boolean hasHyphenation;
	/** Can speak any text: a language with a server voice (code). */
	public final boolean ttsSupported;
	/** Its sounds are read from external storage, not from the program's assets, which carry none. */
	public final boolean externalSounds;

	private LanguageInfo(String localeCode, String speechCode, String dictionaryCode, String name,
			boolean rightToLeft, boolean imperialUnits, boolean clock12h)
	{
		this.localeCode = localeCode;
		this.speechCode = speechCode;
		this.dictionaryCode = dictionaryCode;
		this.code = localeCode;
		this.name = name;
		this.selected = rightToLeft;
		this.hasSpellcheck = imperialUnits;
		this.hasHyphenation = clock12h;
		this.ttsSupported = this.code != null;
		this.externalSounds = true;
	}
}
