package com.mirafen.biff;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.TextContext;

/**
 * A defined name of a workbook (the NAME record): global, or local to a sheet; with a value (a
 * compiled formula) or without one (a command or function name of a macro sheet). Built-in names
 * (print area, print titles, ...) carry one of the codes of {@link #builtinName(int)}.
 */
public class DefinedName extends CellEntry
{
	/**
	 * The names of the built-in names by code (file format names).
	 */
	private static final String[] BUILTIN_NAMES = {
		"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria",
		"Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate", "Auto_Deactivate",
		"Sheet_Title", "_FilterDatabase"
	};

	final Workbook workbook;
	private String name;

	/** the sheet of a local name, null for a global one */
	public Sheet2 sheet;
	/** the value; null for a name without one */
	public Formula value;
	/** the formula as read from a file, before the engine compiles it */
	public FormulaSource formula;

	public boolean hidden;
	public boolean function;
	public boolean command;
	public boolean vbProcedure;
	public boolean macro;
	public boolean complex;
	public boolean builtin;
	public boolean xlm;
	/** a formula refers to the name */
	public boolean used;
	public int functionGroup;
	/** the low four bits of the name flags */
	public short type;

	private boolean valid = true;
	private int rowGen;

	public DefinedName(Workbook workbook)
	{
		this.workbook = workbook;
	}

	/**
	 * A copy of the name (a sheet copied with its local names): the same text, scope, flags and
	 * value; a copy through a CopyContext gets the value copied for the place it copies to.
	 */
	public DefinedName clone(com.mirafen.collation.CopyInfo info)
	{
		DefinedName copy = new DefinedName(workbook);
		copy.name = name;
		copy.sheet = sheet;
		copy.value = value != null && info instanceof CopyContext ? value.copyFor((CopyContext) info) : value;
		copy.formula = formula;
		copy.hidden = hidden;
		copy.function = function;
		copy.command = command;
		copy.vbProcedure = vbProcedure;
		copy.macro = macro;
		copy.complex = complex;
		copy.builtin = builtin;
		copy.xlm = xlm;
		copy.used = used;
		copy.functionGroup = functionGroup;
		copy.type = type;
		copy.valid = valid;
		return copy;
	}

	/**
	 * The name of a built-in name code, or null for an unknown code.
	 */
	public static String builtinName(int code)
	{
		return code >= 0 && code < BUILTIN_NAMES.length ? BUILTIN_NAMES[code] : null;
	}

	public static String builtinName(short code)
	{
		return builtinName((int) code);
	}

	/**
	 * True for text that can name a range: it starts with a letter, '_' or '\', goes on with
	 * letters, digits, '_', '.' and '\', is at most 255 characters long and is no cell reference
	 * (A1 or R1C1 style) and no boolean constant.
	 */
	public static boolean isValidName(CollationSource source, String text)
	{
		if (text == null || text.length() == 0 || text.length() > 255)
			return false;
		char first = text.charAt(0);
		if (!(Character.isLetter(first) || first == '_' || first == '\\'))
			return false;
		for (int i = 1; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\'))
				return false;
		}
		if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE"))
			return false;
		if (text.length() == 1 && "RrCc".indexOf(first) >= 0)
			return false;
		return !isA1Reference(text) && !isR1C1Reference(text);
	}

	private static boolean isA1Reference(String text)
	{
		int i = 0;
		int n = text.length();
		while (i < n && i < 3 && Character.isLetter(text.charAt(i)) && text.charAt(i) < 128)
			i++;
		if (i == 0 || i == n)
			return false;
		int letters = i;
		while (i < n && Character.isDigit(text.charAt(i)))
			i++;
		return i == n && letters <= 3;
	}

	private static boolean isR1C1Reference(String text)
	{
		String upper = text.toUpperCase();
		int i = 0;
		int n = upper.length();
		if (i < n && upper.charAt(i) == 'R')
		{
			i++;
			while (i < n && Character.isDigit(upper.charAt(i)))
				i++;
		}
		if (i < n && upper.charAt(i) == 'C')
		{
			i++;
			while (i < n && Character.isDigit(upper.charAt(i)))
				i++;
		}
		return i == n && i > 0;
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		setName(name, false);
	}

	/**
	 * Sets the name; with check, a name that can not name a range is refused.
	 */
	public void setName(String name, boolean check)
	{
		if (check && !builtin && !isValidName(workbook != null ? workbook.getCollation() : null, name))
			throw new IllegalArgumentException(name);
		this.name = name;
	}

	/**
	 * True for this name on exactly the given sheet (null for a global name).
	 */
	public boolean matches(String text, Sheet2 sheet)
	{
		return name != null && this.sheet == sheet && name.equalsIgnoreCase(text);
	}

	/**
	 * True for this name on the given sheet or a global name of that text.
	 */
	public boolean matchesLoosely(String text, Sheet2 sheet)
	{
		return name != null && (this.sheet == null || this.sheet == sheet) && name.equalsIgnoreCase(text);
	}

	public short getType()
	{
		return type;
	}

	/**
	 * The position of the name in the workbook's name table (what a NAME token of a formula
	 * stores, less one), or -1 when the workbook does not hold it.
	 */
	public int getIndex()
	{
		if (workbook != null)
			for (int i = workbook.getNameTableSize(); --i >= 0;)
				if (workbook.getNameAt(i) == this)
					return i;
		return -1;
	}

	/**
	 * The sheet a local name belongs to, null for a global name.
	 */
	public Sheet2 getSheet()
	{
		return sheet;
	}

	/**
	 * The index of the sheet of a local name, -1 for a global name.
	 */
	public int getScopeIndex()
	{
		return sheet != null ? sheet.getSheetIndex() : -1;
	}

	public boolean isBuiltin()
	{
		return builtin;
	}

	public boolean isVisible()
	{
		return !hidden;
	}

	/**
	 * The name a formula on the given sheet means by this name's text: the sheet's own local name
	 * of that text when it has one, else this name.
	 */
	public DefinedName resolve(Sheet2 sheet)
	{
		if (workbook == null || sheet == null || sheet == this.sheet)
			return this;
		DefinedName local = workbook.findName(name, sheet);
		return local != null ? local : this;
	}

	/**
	 * A formula that referred to the name is dropped: the result cached for it is given up, so the
	 * name is evaluated afresh when a formula reaches it again.
	 */
	public void release()
	{
		result = null;
		setStamp(0);
		setPriority(65535);
	}

	public boolean isCommand()
	{
		return command;
	}

	public boolean isFunction()
	{
		return function;
	}

	/**
	 * The value of the name.
	 */
	public Formula getFormula()
	{
		return value;
	}

	public void setValue(Formula value)
	{
		this.value = value;
		this.valid = true;
	}

	/**
	 * Drops the value, releasing it.
	 */
	public void clearValue()
	{
		if (value != null)
			value.release();
		value = null;
		result = null;
	}

	/**
	 * The text of the value as a formula entered in the given cell, or "" without a value.
	 */
	public String getText(Workbook book, int row, int col, TextContext context)
	{
		if (value == null)
			return "";
		com.mirafen.collation.StringSink text = book.getRecalcEngine().decompile(value, book, sheet, row, col,
				context != null ? context.options : book.getFormatOptions());
		return text != null ? text.toString() : "";
	}

	/**
	 * Formulas that use the name must resolve it again.
	 */
	public void invalidate()
	{
		valid = false;
		if (workbook != null)
			workbook.getRecalcEngine().invalidateName(this);
	}

	public void revalidate()
	{
		valid = true;
	}

	// ------------------------------------------------------------------ recalculation

	/** the compiled value the recalculation evaluates */
	public Formula getTarget()
	{
		return value;
	}

	/** the evaluation stamp under the recalc driver's name (= setStamp) */
	public void setTargetFlag(int flag)
	{
		setStamp(flag);
	}

	/** the priority under the recalc driver's name (= setPriority) */
	public void setFlag(int flag)
	{
		setPriority(flag);
	}

	/** generation of the last change of the name's value */
	public int getRowGen()
	{
		return rowGen;
	}
}
