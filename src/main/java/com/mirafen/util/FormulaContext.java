package com.mirafen.util;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The text conventions of the text kept with drawing objects: their 8-bit characters are in the
 * Windows code page of the locale.
 */
public class FormulaContext
{
	private final Locale locale;
	private final Charset charset;

	FormulaContext(Locale locale, Charset charset)
	{
		this.locale = locale;
		this.charset = charset;
	}

	/** the charset 8-bit characters are decoded with */
	public Charset getCharset()
	{
		return charset;
	}
}
