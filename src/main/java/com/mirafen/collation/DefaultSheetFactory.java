package com.mirafen.collation;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The locale services FormulaCodec uses when no other backend is installed, built on the Java
 * locales: the default backend is the packed reference of Locale.getDefault().
 */
public class DefaultSheetFactory implements FormulaCodec.SheetFactory {

	private final int defaultRef;

	public DefaultSheetFactory() {
		defaultRef = toRef(Locale.getDefault());
	}

	/**
	 * The packed reference (see FormulaCodec.encodeFull) of a Java locale; a locale without a
	 * usable language counts as English.
	 */
	static int toRef(Locale locale) {
		String language = locale.getLanguage();
		if (language == null || language.length() < 2)
			language = "en";
		String country = locale.getCountry();
		if (country != null && country.length() != 2)
			country = null;
		return FormulaCodec.encodeFull(language, country, (short) 0);
	}

	/**
	 * The Java locale of a packed reference.
	 */
	static Locale toLocale(int ref) {
		String language = FormulaCodec.toName(ref);
		if (language == null || language.length() == 0)
			return Locale.ROOT;
		String country = FormulaCodec.toColumnName(ref);
		return new Locale(language, country != null ? country : "");
	}

	private int orDefault(int ref) {
		return ref != 0 ? ref : defaultRef;
	}

	public StringCollator newBlock(CollationSource p, int position, int length) {
		return StringCollator.create(p, orDefault(position), length);
	}

	public Handle newHandle(CollationSource p, int position, int length) {
		return new Handle(p, orDefault(position), length);
	}

	public FormulaRef newFormulaRef(CollationSource p, int position, int length) {
		return new FormulaRef(p, orDefault(position), length);
	}

	/**
	 * The width factor of the script of the locale: how many text columns a character takes.
	 */
	public double readScale(int cellRef) {
		return Math.max(1, FormulaCodec.scriptWidth(orDefault(cellRef)));
	}

	/**
	 * The name of the language of the locale, in the default locale's language.
	 */
	public String readSheetName(int cellRef) {
		return toLocale(orDefault(cellRef)).getDisplayLanguage();
	}

	/**
	 * The name of the country of the locale, in the default locale's language.
	 */
	public String readStyleName(int cellRef) {
		return toLocale(orDefault(cellRef)).getDisplayCountry();
	}

	/**
	 * The names the locale is known by: its full name (language_COUNTRY), its language and its
	 * country code.
	 */
	public String[] readNames(int cellRef) {
		int ref = orDefault(cellRef);
		ArrayList names = new ArrayList();
		String full = FormulaCodec.toFullName(ref);
		if (full != null)
			names.add(full);
		String language = FormulaCodec.toName(ref);
		if (language != null && !names.contains(language))
			names.add(language);
		String country = FormulaCodec.toColumnName(ref);
		if (country != null && country.length() > 0)
			names.add(country);
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The other Java locales of the same language, by their names (language_COUNTRY).
	 */
	public String[] readAliases(int cellRef) {
		Locale locale = toLocale(orDefault(cellRef));
		ArrayList aliases = new ArrayList();
		Locale[] available = Locale.getAvailableLocales();
		for (int i = 0; i < available.length; i++) {
			Locale other = available[i];
			if (other.getLanguage().equals(locale.getLanguage()) && other.getVariant().length() == 0
				&& !other.getCountry().equals(locale.getCountry()) && other.getCountry().length() > 0)
				aliases.add(other.getLanguage() + '_' + other.getCountry());
		}
		return (String[]) aliases.toArray(new String[aliases.size()]);
	}

	/**
	 * The default backend: the packed reference of the default locale.
	 */
	public int count() {
		return defaultRef;
	}
}
