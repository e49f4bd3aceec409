/*
 * Maps a locale to the charset used to decode 8-bit text. A null locale means the JVM default. The
 * language code picks a Windows code page name, and for Chinese the country also counts. A
 * language not listed, or a code page the runtime cannot supply, falls back to windows-1252.
 */
package com.mirafen.util;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Makes the text conventions of a locale.
 */
public class Formulas
{
	private Formulas()
	{
	}

	/**
	 * The conventions of the locale: its Windows code page, or Windows-1252 when the code page
	 * is not known or not available.
	 */
	public static FormulaContext createContext(Locale locale)
	{
		if (locale == null)
			locale = Locale.getDefault();
		String name = codePageOf(locale);
		Charset charset;
		// Charset.forName throws for a name the running JVM does not support, so the catch keeps
		// creation from failing.
		try
		{
			charset = Charset.forName(name);
		}
		catch (Exception e)
		{
			charset = Charset.forName("windows-1252");
		}
		return new FormulaContext(locale, charset);
	}

	private static String codePageOf(Locale locale)
	{
		String language = locale.getLanguage();
		switch (language)
		{
			case "ja":
				return "windows-31j";
			case "zh":
				// zh_TW and zh_HK give Big5; zh_CN, or zh with no country, gives GBK.
				return "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) ? "Big5" : "GBK";
			case "ko":
				return "x-windows-949";
			case "th":
				return "x-windows-874";
			case "ru":
			case "uk":
			case "be":
			case "bg":
			case "sr":
			case "mk":
				return "windows-1251";
			case "pl":
			case "cs":
			case "sk":
			case "hu":
			case "sl":
			case "hr":
			case "ro":
				return "windows-1250";
			case "el":
				return "windows-1253";
			case "tr":
				return "windows-1254";
			case "he":
			case "iw":
				return "windows-1255";
			case "ar":
			case "fa":
				return "windows-1256";
			case "lt":
			case "lv":
			case "et":
				return "windows-1257";
			case "vi":
				return "windows-1258";
			default:
				return "windows-1252";
		}
	}
}
