/*
 * Holds one data-validation rule and the sheet rectangles it covers. The rule is made of a type,
 * an operator, an alert style, four prompt/error texts and up to two formulas. read() fills the
 * fields from record 446 and registers each range it lists. write() packs type, alert style and
 * operator back into the flag word, then emits the texts, the formulas and the ranges, and writes
 * nothing when no range is held. The formula text accessors, buildFormula and accepts work through
 * the workbook's recalc engine. Range edits keep the ranges set and the sheet's cell grid in step
 * through the inner ValidationRange, ValidationRangeSet and RangeIterator classes, which share
 * scratchRect.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.formula.CellRangeRecord;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.Token;
import com.mirafen.a.operators.StringLiteral;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.util.RecordException;
import com.mirafen.collation.StringSink;

import java.io.IOException;
import java.util.Iterator;

public class DataValidation extends AbstractArray implements CellSource {

  /**
   * Validation type codes, kept in the low four bits of flags. The alert styles below go to bits 4
   * to 6 and the operators to bits 20 to 23, as read() and write() pack them.
   */
  public static int TYPE_ANY = 0;
  public static int TYPE_WHOLE = 1;
  public static int TYPE_DECIMAL = 2;
  public static int TYPE_LIST = 3;
  public static int TYPE_DATE = 4;
  public static int TYPE_TIME = 5;
  public static int TYPE_TEXT_LENGTH = 6;
  public static int TYPE_CUSTOM = 7;

  // alert styles
  public static int ALERT_STOP = 0;
  public static int ALERT_WARNING = 1;
  public static int ALERT_INFO = 2;

  // operators
  public static int OP_BETWEEN = 0;
  public static int OP_NOT_BETWEEN = 1;
  public static int OP_EQUAL = 2;
  public static int OP_NOT_EQUAL = 3;
  public static int OP_GREATER = 4;
  public static int OP_LESS = 5;
  public static int OP_GREATER_EQUAL = 6;
  public static int OP_LESS_EQUAL = 7;

  public int defaultFlags = 0x70;

  public int defaultMode = 4;

  private String errorMessage;
  private String errorTitle;
  private String promptMessage;
  private String promptTitle;

  /**
   * Raw flag word taken from read(), or 0 until write() puts in a default. Its type, alert and
   * operator bits are overwritten from the fields on every write.
   */
  private int flags;

  private int validationType;
  private int operator;
  private int alertStyle;

  public String emptyMarker = "\0";

  /**
   * formula1 is the single bound or the lower one. buildFormula uses formula2 only for OP_BETWEEN
   * and OP_NOT_BETWEEN, as the upper bound.
   */
  public Formula formula1;
  public Formula formula2;

  /**
   * The rectangles this rule covers. Its element factory makes ValidationRange objects, and
   * removing a dirty element also clears it from the sheet view.
   */
  private ValidationRangeSet ranges = new ValidationRangeSet();
  private Sheet2 sheet;

  /**
   * The sheet is needed by every formula text method, by parseFormula, by accepts and by
   * RangeIterator, which reads the sheet's cell grid.
   */
  public DataValidation(Sheet2 sheet) {
    this();

    this.sheet = sheet;
  }

  /**
   * The texts start empty rather than null, so the equalsIgnoreCase calls in compare() have a
   * receiver unless a setter stores null.
   */
  public DataValidation() {
    promptTitle = "";
    errorTitle = "";
    promptMessage = "";
    errorMessage = "";
  }

  /**
   * Returns an empty rule with no fields copied. It is bound to the target sheet for a sheet or
   * book copy, and to this rule's sheet otherwise.
   */
  public CellArray newInstance(CopyInfo copyInfo) {
    CopyContext context = CopyContext.wrap(copyInfo, null);
    Sheet2 sheet = (context.isSheetCopy() || context.isBookCopy()) ? context.getTargetSheet() : this.sheet;

    return new DataValidation(sheet);
  }

  /**
   * Unlike newInstance, this always binds the clone to the context's target sheet, then copies
   * every field through copy().
   */
  public CopyableValue _clone(CopyInfo copyInfo) {
    CopyContext context = (CopyContext)copyInfo;
    DataValidation clone = new DataValidation(context.getTargetSheet());

    clone.copy(this, copyInfo);

    return clone;
  }

  /**
   * Formulas are resolved for the copy context rather than shared. flags is not copied, so the
   * copy's write() starts from a default flag word.
   */
  public void copy(CopyableValue value, CopyInfo copyInfo) {
    super.copy(value, copyInfo);

    DataValidation otherVal = (DataValidation)value;
    
    CopyContext context = (CopyContext)copyInfo;

    formula1 = otherVal.formula1 == null ? null : otherVal.formula1.resolveFor(context);
    formula2 = otherVal.formula2 == null ? null : otherVal.formula2.resolveFor(context);
    
    errorMessage = otherVal.errorMessage;
    errorTitle = otherVal.errorTitle;
    promptMessage = otherVal.promptMessage;
    promptTitle = otherVal.promptTitle;

    validationType = otherVal.validationType;
    operator = otherVal.operator;
    alertStyle = otherVal.alertStyle;

    ranges.copy(otherVal.ranges, copyInfo);
  }

  public void write(BiffWriter writer) throws Exception {

    // Flags read from a file are kept, and type, alert style and operator replace their fields. The
    // defaults differ by bit 0x80, which is set only when formula1 begins with a string literal.
    if (flags == 0) {
      if(hasFormula1Text()) {
        flags = 0xC0180;
      } else {
        flags = 0xC0100;
      }
    }
    // The type, alert style and operator fields are cleared and then written from the current values.
    flags &= ~(0xF | 0x70 | 0xF00000);
    flags |= validationType & 0xF;
    flags |= (alertStyle & 0x7) << 4;
    flags |= (operator & 0xF) << 20;

    // The size is tested before the header is written, so a rule without ranges leaves no record
    // at all. flags has already been rebuilt by that point.
    short count = (short) ranges.size();

    if (count < 1) {
      return;
    }

    // Record layout: flag int, four texts, two length-prefixed formulas, a range count and four
    // shorts per range. read() takes the same order.
    writer.writeRecordHeader(446);

    writer.writeInt(flags);

    // Null or empty texts go out as a single NUL character, which decodeString turns back into an
    // empty string on read.
    writer.writeTextRecord(encodeString(promptTitle));
    writer.writeTextRecord(encodeString(errorTitle));
    writer.writeTextRecord(encodeString(promptMessage));
    writer.writeTextRecord(encodeString(errorMessage));

    // a leading token with opcode 67 is written with opcode 35
    Formula formula = formula1;
    // The opcode change is made on formula1's own head token, so the stored formula keeps opcode
    // 35 after writing.
    if(formula != null) {
      Token token = ((FormulaCell)formula).head;
      if(token.getOpcodeValue() == 67) {
        token.opcode = 35;
      }
    }
    
    // Each formula is written as its prepared length, a zero short, then writeTemp. read() reads
    // the length, skips one short and parses that many bytes.
    writer.writeShort((short)writer.prepareFormula(formula1, 0, 0, 0));
    writer.writeShort((short)0);
    writer.writeTemp();

    writer.writeShort((short)writer.prepareFormula(formula2, 0, 0, 0));
    writer.writeShort((short)0);
    writer.writeTemp();

    // Each range is written as top, bottom, left, right, the order readRange reads them back. Rows
    // go through writeBoundedShort and columns through writeShortValue.
    writer.writeShort(count);

    for (int i = 0; i < count; i++) {
      Range range = ranges.rangeAt(i);

      writer.writeBoundedShort(range.getTop2());
      writer.writeBoundedShort(range.getBottom());
      writer.writeShortValue(range.getLeft());
      writer.writeShortValue(range.getRight());
    }

    writer.finishRecord();
  }

  /**
   * 
   * @return whether the first formula starts with a string literal
   */
  public boolean hasFormula1Text() {
    if(formula1 != null) {
      Token token = ((FormulaCell) formula1).head;
      if(token != null && (token instanceof StringLiteral)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Maps null or "" to a one-character NUL string, so an empty text still writes a text record.
   */
  private String encodeString(String str) {
    if (str == null || str.length() == 0) {
      str = "\0";
    }

    return str;
  }

  /**
   * Inverse of encodeString: a lone NUL becomes "", and null passes through unchanged.
   */
  private String decodeString(String str) {

    if (str != null && str.equalsIgnoreCase("\0")) {
      str = "";
    }
    return str;
  }

  public void read(RecordReader reader) throws Exception, CellException {

    // The read order mirrors write(): flag word, the four texts, two formulas, then the ranges.
    flags = reader.readInt();

    promptTitle = decodeString(reader.readString());
    errorTitle = decodeString(reader.readString());
    promptMessage = decodeString(reader.readString());
    errorMessage = decodeString(reader.readString());

    // Example: flags 0x00300011 gives type 1 (whole number), alert style 0x10 >> 4 = 1 (warning)
    // and operator 0x300000 >> 20 = 3 (not equal).
    validationType = flags & 0xF;
    alertStyle = (flags & 0x70) >> 4;
    operator = (flags & 0xF00000) >> 20;

    // The short after each formula length is read and discarded. write() puts a zero there.
    short formulaLen1 = reader.readShort();
    reader.readShort();

    formula1 =
      reader.parseFormula(
        sheet,
        0,
        0,
        reader.position,
        formulaLen1,
        formulaLen1,
        0);
    
    // parseFormula is given the offset but does not move it, so the formula bytes are skipped here.
    reader.position += formulaLen1;

    short formulaLen2 = reader.readShort();
    reader.readShort();

    formula2 =
      reader.parseFormula(
        sheet,
        0,
        0,
        reader.position,
        formulaLen2,
        formulaLen2,
        0);
    reader.position += formulaLen2;

    // Each range read from the record is added with Region.Mode.NONE, whereas placeRange merges
    // neighbours under Region.Mode.NORMALIZE.
    short rangeCount = reader.readShort();

    for (int i = 0; i < rangeCount; i++) {
      ranges.addRectMode(readRange(reader), Region.Mode.NONE);
    }
  }

  /**
   * Reads top, bottom, left, right, the order write() emits them.
   */
  protected Range readRange(RecordReader reader) throws IOException, RecordException {
    Range range = new Range();

    range.setTop2(reader.readShort());
    range.setBottom(reader.readShort());
    range.setLeft2(reader.readShort());
    range.setRight(reader.readShort());
    return range;
  }

  /**
   * Formats formula1 relative to row 0, column 0 while the workbook is locked, using the same
   * derived format options as parseFormula. It returns null when there is no formula.
   */
  public String getFormula1Text() {
    Workbook workbook = sheet.getWorkbook();

    workbook.lock();

    try {
      return formula1 == null
        ? null
        : workbook.getRecalcEngine().formatFormula(
          formula1,
          workbook,
          null,
          0,
          0,
          workbook.getFormatOptions().derive(536870912)).toString();
    } finally {
      workbook.unlock();
    }
  }

  /**
   * The text is parsed relative to row 0, column 0. A null text leaves formula1 null.
   */
  public void setFormula1Text(String text) throws CellException {
    Workbook workbook = sheet.getWorkbook();
    workbook.lock();
    try {
      formula1 = parseFormula(text, 0, 0);

    } finally {
      workbook.unlock();
    }
  }

  /**
   * Relative references in text are taken against the given row and column instead of A1's
   * position.
   */
  public void setFormula1Ref(String text, int row, int col) throws CellException {
    Workbook workbook = sheet.getWorkbook();
    workbook.lock();
    try {
      formula1 = parseFormula(text, row, col);

    } finally {
      workbook.unlock();
    }
  }

  public String getFormula2Text() {
    Workbook workbook = sheet.getWorkbook();

    workbook.lock();
    try {
      return formula2 == null
        ? null
        : workbook.getRecalcEngine().formatFormula(
          formula2,
          workbook,
          null,
          0,
          0,
          workbook.getFormatOptions().derive(536870912))
          .toString();
    } finally {
      workbook.unlock();
    }
  }

  /**
   * Counterpart of setFormula1Text for the upper bound. A null text clears formula2.
   */
  public void setFormula2Text(String text) throws CellException {
    Workbook workbook = sheet.getWorkbook();

    workbook.lock();
    try {
      formula2 = parseFormula(text, 0, 0);

    } finally {
      workbook.unlock();
    }
  }

  public void setFormula2Ref(String text, int row, int col) throws CellException {
    Workbook workbook = sheet.getWorkbook();

    workbook.lock();
    try {
      formula2 = parseFormula(text, row, col);
    } finally {
      workbook.unlock();
    }
  }

  /**
   * Parses text under the workbook lock and returns null for null text. The head token is adjusted
   * after the lock is released.
   */
  protected FormulaCell parseFormula(String text, int row, int col) throws CellException {
    Workbook workbook = sheet.getWorkbook();

    workbook.lock();
    FormulaCell formula;
    try {
      formula =
        text == null
          ? null
          : (FormulaCell) workbook.getRecalcEngine().parseFormula(
            text,
            workbook,
            null,
            row,
            col,
            -12288,
            null,
            workbook.getFormatOptions().derive(536870912));
    } finally {
      workbook.unlock();
    }
    
    if(formula != null) {
      Token head = formula.head;
      if(head instanceof CellRangeRecord) {
        // a plain range reference is stored with opcode 37
        head.opcode = 37;
      }
    }
    
    return formula;
  }

  public int getValidationType() {
    return validationType;
  }

  public void setValidationType(int validationType) {
    this.validationType = validationType;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorTitle() {
    return errorTitle;
  }

  public void setErrorTitle(String errorTitle) {
    this.errorTitle = errorTitle;
  }

  public String getPromptMessage() {
    return promptMessage;
  }

  public void setPromptMessage(String promptMessage) {
    this.promptMessage = promptMessage;
  }

  public String getPromptTitle() {
    return promptTitle;
  }

  public void setPromptTitle(String promptTitle) {
    this.promptTitle = promptTitle;
  }

  public int getOperator() {
    return operator;
  }

  public void setOperator(int i) {
    operator = i;
  }

  public int getAlertStyle() {
    return alertStyle;
  }

  public void setAlertStyle(int i) {
    alertStyle = i;
  }

  /**
   * Builds a check formula as text for one cell. Example: if refText is B5 and the rule is
   * TYPE_WHOLE with OP_BETWEEN, f1 "1" and f2 "10", the result is AND(B5>=1,B5<=10). It returns
   * null for TYPE_ANY, TYPE_LIST and any operator outside 0 to 7.
   */
  public String buildFormula(int row, int col) {
    String f1 = getFormula1Text();
    String f2 = getFormula2Text();

    String formulaText = null;
    // A relative reference, so the result depends on the row and column passed in.
    String refText = toCellReference(row, col, false);

    if (validationType == TYPE_WHOLE
      || validationType == TYPE_DECIMAL
      || validationType == TYPE_DATE
      || validationType == TYPE_TIME) {
      // FORMULA OP INPUT1 {,INPUT2}
      // AND(FORMULA >= INPUT1,FORMULA <= INPUT2);
      if (operator
        == DataValidation.OP_BETWEEN) {
        formulaText = "AND(" + refText + ">=" + f1 + "," + refText + "<=" + f2 + ")";

      } else if (operator
        == DataValidation.OP_NOT_BETWEEN) {
        formulaText = "OR(" + refText + "<" + f1 + "," + refText + ">" + f2 + ")";
      } else if (operator
        == DataValidation.OP_EQUAL) {
        formulaText = refText + "=" + f1;
      } else if (operator
        == DataValidation.OP_NOT_EQUAL) {
        formulaText = refText + "<>" + f1;
      } else if (operator
        == DataValidation.OP_GREATER) {
        formulaText = refText + ">" + f1;
      } else if (operator
        == DataValidation.OP_LESS) {
        formulaText = refText + "<" + f1;
      } else if (operator
        == DataValidation.OP_GREATER_EQUAL) {
        formulaText = refText + ">=" + f1;
      } else if (operator
        == DataValidation.OP_LESS_EQUAL) {
        formulaText = refText + "<=" + f1;
      }
    } else if (
    // text length
    validationType == TYPE_TEXT_LENGTH) {

      // The same eight operators, applied to the length of the cell text. Example: OP_LESS with f1
      // "5" on B5 gives LEN(B5)<5.
      if (operator
        == DataValidation.OP_BETWEEN) {
        formulaText =
          "AND(LEN("
            + refText
            + ")>="
            + f1
            + ",LEN("
            + refText
            + ")<="
            + f2
            + ")";

      } else if (operator
        == DataValidation.OP_NOT_BETWEEN) {
        formulaText =
          "OR(LEN(" + refText + ")<" + f1 + ",LEN(" + refText + ")>" + f2 + ")";
      } else if (operator
        == DataValidation.OP_EQUAL) {
        formulaText = "LEN(" + refText + ")=" + f1;
      } else if (operator
        == DataValidation.OP_NOT_EQUAL) {
        formulaText = "LEN(" + refText + ")<>" + f1;
      } else if (operator
        == DataValidation.OP_GREATER) {
        formulaText = "LEN(" + refText + ")>" + f1;
      } else if (operator
        == DataValidation.OP_LESS) {
        formulaText = "LEN(" + refText + ")<" + f1;
      } else if (operator
        == DataValidation.OP_GREATER_EQUAL) {
        formulaText = "LEN(" + refText + ")>=" + f1;
      } else if (operator
        == DataValidation.OP_LESS_EQUAL) {
        formulaText = "LEN(" + refText + ")<=" + f1;
      }

    } else if (
    // custom

    validationType == TYPE_CUSTOM) {

      // A custom rule uses formula1's text unchanged, with no cell reference added.
      formulaText = f1;
    }

    return formulaText;
  }

  /**
   * Whether the value of the cell at row and column passes the rule: the formula buildFormula
   * makes for it evaluates to TRUE there. A whole number, decimal, date or time must also be a
   * number, and a whole number one without a fraction. A rule with no such formula (any value,
   * list) passes every value.
   */
  public boolean accepts(int row, int col) throws CellException {
    String text = buildFormula(row, col);
    if (text == null) {
      return true;
    }
    // For whole numbers the check gains INT(ref)=ref, so 2.5 fails. For decimal, date and time,
    // ref*1=ref is added instead, which text cannot satisfy.
    String refText = toCellReference(row, col, false);
    // text gives #VALUE! in the arithmetic, and an error is no TRUE
    if (validationType == TYPE_WHOLE) {
      text = "AND(INT(" + refText + ")=" + refText + "," + text + ")";
    } else if (validationType != TYPE_TEXT_LENGTH && validationType != TYPE_CUSTOM) {
      text = "AND(" + refText + "*1=" + refText + "," + text + ")";
    }
    Workbook workbook = sheet.getWorkbook();
    // If the composed text does not parse to a reference, the value is treated as failing rather
    // than passing.
    CellRef rule = ReferenceValue.parseReference(workbook, text, row, col, workbook.getFormatOptions());
    if (rule == null) {
      return false;
    }
    // evaluated into a note of the engine and taken as a truth value, as a conditional format's
    // formula rule is
    SheetEvents evaluator = workbook.getRecalcEngine();
    CellValue result = evaluator.createNote();
    result.setValue(evaluator.lookup(rule, sheet, row, col, true));
    return ((com.mirafen.collation.Cell) result).isTrue(workbook.getCollation(), false);
  }

  /**
   * The row is zero-based on input, so row 4 is written as 5. With absolute set, a '$' goes before
   * both the column name and the row.
   */
  public String toCellReference(int row, int col, boolean absolute) {
    StringSink builder = new StringSink();
    if (absolute) {
      builder.appendChar('$');
    }

    Workbook.appendColumnName(col, builder);

    if (absolute) {
      builder.appendChar('$');
    }

    builder.appendInt(row + 1);

    return builder.toString();
  }

  /**
   * Returns 0 for a match and 1 otherwise, never a negative value. The ranges and the raw flag
   * word take no part in the comparison, and texts are compared ignoring case.
   */
  public int compare(CopyableValue obj, CopyInfo copyInfo) {
    DataValidation val = (DataValidation)obj;

    boolean formulasEqual = true;

    if (formula1 != null && val.formula1 != null) {
      formulasEqual = formula1.equals(val.formula1);
    }

    if (formula2 != null && val.formula2 != null) {
      formulasEqual = formula2.equals(val.formula2);
    }

    return validationType == val.validationType
      && operator == val.operator
      && alertStyle == val.alertStyle
      && formula1 == val.formula1
      && formula2 == val.formula2
      && errorMessage.equalsIgnoreCase(val.errorMessage)
      && errorTitle.equalsIgnoreCase(val.errorTitle)
      && promptMessage.equalsIgnoreCase(val.promptMessage)
      && promptTitle.equalsIgnoreCase(val.promptTitle)
      && formulasEqual
      ? 0
      : 1;
  }

  /*
   * Cell region handling.
   */
  private final transient Range scratchRect = new Range();

  protected final boolean containsCell(int row, int col) {
    return ranges.containsCell(row, col);
  }

  /**
   * Delegates to overlaps, so this is true when any cell of the rectangle is covered, not only
   * when all are.
   */
  protected final boolean containsRange(
    int top,
    int left,
    int bottom,
    int right) {
    return ranges.overlaps(top, left, bottom, right);
  }

  /**
   * Goes through mergeCell with clearing off, so an existing range equal to the rectangle is
   * removed and anything else overlapping it is split around it. scratchRect is shared, so this
   * method is not reentrant.
   */
  public void addRange(int top, int left, int bottom, int right) {
    scratchRect.setBounds2(top, left, bottom, right);

    addCell(scratchRect);
  }

  public final int rangeCount() {
    return ranges.size();
  }

  protected final Range rangeAt(int i) {
    return ranges.rangeAt(i);
  }

  /**
   * Passes true for normalization, so each rectangle is merged with existing ranges that touch or
   * overlap it.
   */
  protected void addRanges(Region rectangles) {
    addRangeList(rectangles, true);
  }

  public void addCell(RangeBase cellRef) {
    mergeCell(cellRef, false);
  }

  private void addRangeList(Region rectangles, boolean bNormalized) {
    for (Iterator it = rectangles.getRanges().iterator();
      it.hasNext();
      ) {
      Range rect = (Range)it.next();

      placeRange(
        rect.getTop2(),
        rect.getLeft(),
        rect.getBottom(),
        rect.getRight(),
        bNormalized);
    }
  }

  /**
   * Places one rectangle. With normalization on, existing ranges that overlap or touch it are
   * merged with it. Otherwise it becomes a new sheet region on its own.
   */
  private void placeRange(int top, int left, int bottom, int right, boolean bNormalized) {

    Region rectangles = null;

    // The search window grows by one cell on every side, clamped to 0 and to row 1048575 and
    // column 16383. Example: 0,5 to 9,16383 searches 0,4 to 10,16383, so ranges touching the edge
    // are found too.
    if (bNormalized && ranges.size() > 0) {
      // normalize the upper rectangles.

      rectangles =
        collectRanges(
          top != 0 ? top - 1 : 0,
          left != 0 ? left - 1 : 0,
          bottom != 1048575 ? bottom + 1 : 1048575,
          right != 16383 ? right + 1 : 16383);
    }

    // When no neighbour is found, a fresh ValidationRange is added and setRange registers it on
    // the sheet.
    if (rectangles == null || rectangles.size() == 0) {
      // create new one.

      ValidationRange newRange = (ValidationRange) ranges.addRange(top, left, bottom, right, Region.Mode.NONE);

      // add the rectangles to the sheet.
      newRange.setRange(sheet, true);

    } else {

      // remove all previous rectangles.
      removeRanges(rectangles);

      // add rectangle to region.
      rectangles.addRange(top, left, bottom, right, Region.Mode.NORMALIZE);

      // place the rectangles.
      addRangeList(rectangles, false);
    }
  }

  /**
   * Removes every range through mergeCell with clearing on, so dirty ranges are also retracted
   * from the view.
   */
  public void clearAll() {
    removeRanges(ranges);
  }

  private void removeRanges(Region rectangles) {
    for (Iterator it = rectangles.getRanges().iterator();
      it.hasNext();
      ) {
      RangeBase rect = (RangeBase)it.next();

      mergeCell(rect, true);
    }
  }

  /**
   * If one range equals cellRef, that range is dropped. Otherwise every overlapping range
   * is removed and what remains after subtracting cellRef is placed again. With bClear set, a
   * dirty range is also cleared from the sheet view.
   */
  protected void mergeCell(RangeBase cellRef, boolean bClear) {
    // check exact match.
    ValidationRange range = findRangeContaining(cellRef);

    // findRangeContaining returns the first range whose region holds cellRef. Only a range equal
    // to cellRef counts as an exact match.
    if (range != null && range.equalsRange(cellRef)) {
      if (range.isDirty2() && bClear) {
        // retract from view.
        range.clearRange(sheet, bClear);
      }

      ranges.removeRange(range);

    } else {
      // The overlapping ranges are found by scanning the sheet's cell grid through RangeIterator,
      // not by walking this rule's own set.
      Region rectangles =
        collectRanges(
          cellRef.getTop2(),
          cellRef.getLeft(),
          cellRef.getBottom(),
          cellRef.getRight());

      // remove all previous rectangles.
      removeRanges(rectangles);

      // subtract rectangle from region.
      rectangles.subtractRect(cellRef);

      // place the rectangles.
      addRangeList(rectangles, false);
    }
  }

  /**
   * Linear scan in set order, returning the first range that contains cellRef, or null when none
   * does.
   */
  private ValidationRange findRangeContaining(RangeBase cellRef) {

    int count = rangeCount();

    for (int i = 0; i < count; i++) {
      ValidationRange range = (ValidationRange)rangeAt(i);

      if (range.getRegion().containsRange(cellRef)) {
        return range;
      }
    }

    return null;
  }

  /**
   * Collects this rule's ranges that overlap the rectangle into a new, detached set. The grid
   * iterator is closed before returning.
   */
  private Region collectRanges(int top, int left, int bottom, int right) {
    ValidationRangeSet sref = new ValidationRangeSet();

    RangeIterator iterator = new RangeIterator();

    while (iterator.hasNext()) {
      ValidationRange range = iterator.next();

      if (range.overlaps(top, left, bottom, right)) {
        sref.addRect((RangeBase) range);
      }
    }

    iterator.close();

    return sref;
  }

  protected Range resetRange(int top, int left, int bottom, int right) {
    return ranges.resetRange(top, left, bottom, right);
  }

  private Range createRect(int top, int left, int bottom, int right) {
    return ranges.addRange(top, left, bottom, right, Region.Mode.NONE);
  }

  protected final boolean containsCellRef(RangeBase cellRef) {
    return ranges.containsRect(cellRef);
  }

  /**
   * A covered rectangle stored as a region of VALIDATION_TYPE on the sheet's grid, tied back to
   * its owning rule through getOwner.
   */
  private class ValidationRange extends SheetRegion {

    private ValidationRange(
      Sheet2 sheet,
      int top,
      int left,
      int bottom,
      int right) {
      super(
        sheet,
        top,
        left,
        bottom,
        right,
        VALIDATION_TYPE,
        272);
    }

    private DataValidation getOwner() {
      return DataValidation.this;
    }

    /**
     * Only a copy staying on the same sheet makes a new rule, adds it to the sheet and returns its
     * reset range. A copy to another sheet yields null.
     */
    public CopyableValue cloneWith(CopyInfo copyInfo) {
      // determine destination sheet.
      CopyContext context = (CopyContext)copyInfo;
      Sheet2 sheet = (context.isSheetCopy() || context.isBookCopy()) ? context.getTargetSheet() : getOwner().getSheet();

      if (sheet == getOwner().getSheet()) {
        DataValidation owner = new DataValidation(sheet);
        owner.copy(getOwner(), copyInfo);
        sheet.addValidation(owner);
        return owner.resetRange(getTop2(), getLeft(), getBottom(), getRight());
      }

      return null;
    }

    /**
     * Within the same sheet the parent's copy is used. For another sheet, the region is shifted by
     * dx, dy in scratchRect, a cloned rule is set there, and the matching region is found and
     * cleared from the view. A CellException makes this return null.
     */
    public CellRecord copyAt(CopyInfo copyInfo, int dx, int dy) {
      try {

        CopyContext context = (CopyContext)copyInfo;

        Sheet2 sheet = (context.isSheetCopy() || context.isBookCopy()) ? context.getTargetSheet() : getOwner().getSheet();

        if (sheet == getOwner().getSheet()) {
          return super.copyAt(copyInfo, dx, dy);
        } else {
          // adjust copy area.
          DataValidation.this.scratchRect.assignFrom(getRegion());
          DataValidation.this.scratchRect.shift(dx, dy);

          // add new dataval cell.
          RangeBase[] rerect = new RangeBase[1];
          rerect[0] = DataValidation.this.scratchRect;

          DataValidation dataVal =
            DataValidation.this.cloneWith(context);

          sheet.setValidation(dataVal, rerect);

          // if success then must find an coresponding region
          ValidationRange range =
            sheet.findValidationFor(DataValidation.this.scratchRect).findRangeContaining(
              DataValidation.this.scratchRect);

          // clear it.
          range.clearRange(sheet, true);

          return range;
        }

      } catch (CellException e) {

      }

      return null;
    }

    /**
     * Looks up the range on the target sheet whose region contains this range's region.
     */
    public CellRecord copyWith(CopyInfo copyInfo) {
      CopyContext context = (CopyContext)copyInfo;

      Range rect = getRegion();

      // copy the region into the target sheet.
      return context.getTargetSheet().findValidationFor(rect).findRangeWithCell(rect);
    }

    /**
     * True only when the parent reports the property and the property value has bit 4 set.
     */
    public boolean hasProperty(short property) {
      return super.hasProperty(property) && (property & 4) != 0;
    }

    /**
     * True only when the parent removes the property and the property value has bit 1 set.
     */
    public boolean removeProperty(short property) {
      return super.removeProperty(property) && (property & 1) != 0;
    }

    protected void onAttach() {

    }

    /**
     * Runs when the region leaves the grid: it drops itself from the owner's set and, once the
     * owner has no range left, removes the whole rule from the sheet.
     */
    protected void onDetach() {
      if (ranges.includesRect(this)) {
        // remove the reference from the reference array.
        ranges.removeRange(this);
      }

      if (getOwner().isEmpty()) {
        // remove the validation from the sheet when no range is left.
        getOwner().getSheet().removeValidation(getOwner());
      }
    }

    /**
     * Subtracts the given rectangle from this region and adds each remaining piece to the owner as
     * a new range. This range's own area is first subtracted from the set.
     */
    protected Range.RangeArray computeChildren(int top, int left, int bottom, int right) {
      Range.RangeArray regions = getRegion().subtractRect(top, left, bottom, right);

      ranges.subtractRect(getRegion());

      DataValidation owner = getOwner();

      int count = regions.size();
      Range.RangeArray result = new Range.RangeArray();

      for (int i = 0; i < count; i++) {
        Range rect = regions.getRange(i);

        result.add(
          (Object) owner.createRect(
            rect.getTop2(),
            rect.getLeft(),
            rect.getBottom(),
            rect.getRight()));
      }

      return result;
    }

    /**
     * Normalizes the set, then returns the range containing this region. It uses scratchRect, so
     * it must not run during another scratchRect user.
     */
    protected CellRecord findSibling() {
      DataValidation.this.scratchRect.assignFrom(getRegion());
      ranges.normalize();

      return findRangeWithCell(DataValidation.this.scratchRect);
    }
  }

  /**
   * Elements are created at 0,0,0,0 by newDefaultRange and get their real bounds from the set.
   * Removing a dirty element clears it from the view without the clear flag.
   */
  private class ValidationRangeSet extends Region {
    protected Range newRange() {
      return newDefaultRange();
    }

    protected void removeRange(Range range) {
      super.removeRange(range);

      ValidationRange validationRange = (ValidationRange)range;
      if (validationRange.isDirty2()) {
        // update view.
        validationRange.clearRange(getSheet(), false);
      }
    }
  }

  private ValidationRange newRange(int top, int left, int bottom, int right) {
    return new ValidationRange(getSheet(), top, left, bottom, right);
  }

  private ValidationRange newDefaultRange() {
    return newRange(0, 0, 0, 0);
  }

  /**
   * Copies this rule for the target sheet of a sheet or book copy, or for this rule's sheet
   * otherwise. No ranges are registered on the sheet here.
   */
  protected DataValidation cloneWith(CopyInfo copyInfo) throws CellException {
    // determine destination sheet.
    CopyContext context = (CopyContext)copyInfo;
    Sheet2 sheet = (context.isSheetCopy() || context.isBookCopy()) ? context.getTargetSheet() : getSheet();

    DataValidation owner = new DataValidation(sheet);
    owner.copy(this, context);
    return owner;
  }

  /**
   * Walks the sheet grid's validation regions over the whole sheet, keeping only those owned by
   * this rule. It looks one element ahead, and close() must be called to release the grid
   * iterator.
   */
  private class RangeIterator {
    private final com.mirafen.textlayout.SpatialIndex.Result cellIterator;
    private ValidationRange nextRange;

    RangeIterator() {
      cellIterator = DataValidation.this.sheet.cellGrid.spanOf(ValidationRange.VALIDATION_TYPE, 0, 0, 1048575, 16383);
      nextRange = this.findNextRange();
    }

    private ValidationRange findNextRange() {
      while (cellIterator.hasNext()) {
        ValidationRange range = (ValidationRange)cellIterator.next();

        if (range.getOwner()
          == DataValidation.this) {
          return range;
        }
      }

      return null;
    }

    protected boolean hasNext() {
      return nextRange != null;
    }

    protected ValidationRange next() {
      ValidationRange thisRange = nextRange;

      nextRange = this.findNextRange();

      return thisRange;
    }

    protected void close() {
      cellIterator.close();
    }
  }

  /**
   * Same search as findRangeContaining: the first range in the set whose region contains cellRef,
   * or null.
   */
  private ValidationRange findRangeWithCell(RangeBase cellRef) {
    int count = rangeCount();

    for (int i = 0; i < count; i++) {
      ValidationRange range = (ValidationRange)rangeAt(i);

      if (range.getRegion().containsRange(cellRef)) {
        return range;
      }
    }

    return null;
  }

  public boolean isEmpty() {
    return ranges.isEmpty();
  }

  /**
   * Typed array of rules. setArray keeps a DataValidation[] view of the backing array, which get()
   * indexes directly.
   */
  public static class ValidationArray extends NestedArray {

    public CellArray newInstance(CopyInfo copyInfo) {
      return new ValidationArray();
    }

    protected void setArray(Object[] array) {
      super.setArray(array);
      items = (DataValidation[])array;
    }

    public DataValidation get(int i) {
      return items[i];
    }

    private DataValidation items[];

    public ValidationArray() {
      super(DataValidation.class);
    }
  }

  public Formula getFormula1() {
    return formula1;
  }

  public Sheet2 getSheet() {
    return sheet;
  }

  /**
   * Swaps in a new first formula and returns the previous one. The caller is left to release the
   * old formula.
   */
  public Formula setFormula1(Formula formula) {
    Formula oldFormula = formula1;
    formula1 = formula;

    return oldFormula;
  }
  
  /**
   * Releases both formulas but keeps the fields pointing at them.
   */
  public void releaseFormulas() {
    if(formula1 != null) {
      formula1.release();
    }
    if(formula2 != null) {
      formula2.release();
    }
  }

  /** the first formula, for the recalc engine */
  public SourceTarget getTarget() {
    return (SourceTarget) formula1;
  }

  /** puts back a first formula the recalc engine saved */
  public void setTarget(FormulaCell formula) {
    formula1 = formula;
  }
}
