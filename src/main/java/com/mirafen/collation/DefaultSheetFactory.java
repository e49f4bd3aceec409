package com.mirafen.collation;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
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
	 * The font names for text of the locale, the default one first: the Java logical fonts that
	 * can show the locale's name for its own language (SansSerif when none can).
	 */
	public String[] readNames(int cellRef) {
		String sample = sampleText(orDefault(cellRef));
		ArrayList names = new ArrayList();
		for (int i = 0; i < LOGICAL_FONTS.length; i++)
			if (new Font(LOGICAL_FONTS[i], Font.PLAIN, 10).canDisplayUpTo(sample) < 0)
				names.add(LOGICAL_FONTS[i]);
		if (names.isEmpty())
			names.add(Font.SANS_SERIF);
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The installed font families that can show the locale's name for its own language.
	 */
	public synchronized String[] readAliases(int cellRef) {
		int ref = orDefault(cellRef);
		Integer key = Integer.valueOf(ref);
		String[] aliases = (String[]) aliasCache.get(key);
		if (aliases == null) {
			String sample = sampleText(ref);
			ArrayList names = new ArrayList();
			String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < families.length; i++)
				if (new Font(families[i], Font.PLAIN, 10).canDisplayUpTo(sample) < 0)
					names.add(families[i]);
			aliases = (String[]) names.toArray(new String[names.size()]);
			aliasCache.put(key, aliases);
		}
		return aliases;
	}

	private static final String[] LOGICAL_FONTS = { Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED, Font.DIALOG };

	private final HashMap aliasCache = new HashMap();

	/**
	 * Text in the script of the locale: its language's name in that language.
	 */
	private static String sampleText(int ref) {
		Locale locale = toLocale(ref);
		String sample = locale.getDisplayLanguage(locale);
		return sample != null && sample.length() > 0 ? sample : "A";
	}

	/**
	 * The default backend: the packed reference of the default locale.
	 */
	public int count() {
		return defaultRef;
	}
}
