package com.mirafen.pivot;

import com.mirafen.collation.CollationSource;
import com.mirafen.resources.pivot.text.PageCache;

/**
 * The texts a pivot table writes into its cells (the blank item's label, captions), looked up by
 * id in the pivot text table of the workbook's language.
 */
public class StyleFactory {
	private final PageCache texts;

	private StyleFactory(PageCache texts) {
		this.texts = texts;
	}

	public static StyleFactory getInstance(CollationSource source) {
		return new StyleFactory(PageCache.obtain(source));
	}

	/**
	 * The text with the id, or an empty text.
	 */
	public String lookup(int id) {
		String text = texts.getText(id);
		return text != null ? text : "";
	}
}
