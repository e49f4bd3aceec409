/*
 * Orders names by the DefinedName's name or, for other objects, their string form, using a
 * Collator for the source's locale, or US when source is null. SECONDARY strength ignores case but
 * tells accents apart.
 */
package com.mirafen.collation;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders defined names by their text in the collation's locale, ignoring case.
 */
public class NameComparator implements Comparator<Object> {
	private final Collator collator;

	public NameComparator(CollationSource source) {
		collator = Collator.getInstance(source != null ? source.getLocale() : java.util.Locale.US);
		collator.setStrength(Collator.SECONDARY);
	}

	public int compare(Object a, Object b) {
		if (a == b)
			return 0;
		// Nulls sort after every name.
		if (a == null)
			return 1;
		if (b == null)
			return -1;
		return collator.compare(String.valueOf(nameOf(a)), String.valueOf(nameOf(b)));
	}

	private static Object nameOf(Object o) {
		return o instanceof com.mirafen.biff.DefinedName ? ((com.mirafen.biff.DefinedName) o).getName() : o;
	}
}
