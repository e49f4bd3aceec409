/*
 * Reads one pivot cache definition element into a caller-supplied SheetModel. It first reads and
 * checks the root attributes, then the cacheSource, cacheFields and calculatedItems children, and
 * finally the linked records part before finishing the model. Each cacheField becomes a Cell. Its
 * sharedItems and fieldGroup children go through parseItems, which appends typed items to that
 * Cell. Cache models registered through addCache are held in a map keyed by cache id and read back
 * with getCache. Malformed or missing required attributes raise PivotFormatException, and failed
 * consistency checks between counts or flags raise AssertionError.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.collation.PivotFormatException;
import com.mirafen.collation.UnknownNameException;
import com.mirafen.biff.CellValue;
import com.mirafen.model.NameEntry;
import com.mirafen.model.ParseContext;
import com.mirafen.biff.Range;
import com.mirafen.biff.ReferenceException;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.biff.XlsxWorkbookReader;
import com.mirafen.xml.PartReader;
import com.mirafen.xml.RelationMap;
import com.mirafen.xml.XmlAttrs;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PivotCacheParser
{
  private final ParseContext context;
  private final Workbook workbook;
  /**
   * Keys are String.valueOf(cacheId), so cache id 5 is stored under "5". The map is raw, so
   * getCache casts each value back to SheetModel.
   */
  private final Map/*<String,SheetModel>*/ caches = new HashMap();

  /**
   * The context supplies cell styles by number-format id in parseCacheFields. The workbook is used
   * for defined-name lookup and formula parsing in parseCacheSource and parseRange.
   */
  public PivotCacheParser(ParseContext _context, Workbook _workbook)
  {
    context = _context;
    workbook = _workbook;
  }

  /**
   * Registering an id that is already present throws AssertionError, so replacing a cache needs
   * removeCache first.
   */
  public void addCache(int cacheId, SheetModel b1)
  {
    if(caches.containsKey(String.valueOf(cacheId)))
      throw new AssertionError();//cache id already registered
    caches.put(String.valueOf(cacheId), b1);
  }

  /**
   * Removing an id that was never registered throws AssertionError rather than being ignored.
   */
  public void removeCache(int cacheId)
  {
    if(!caches.containsKey(String.valueOf(cacheId)))
      throw new AssertionError();//cache id not registered
    caches.remove(String.valueOf(cacheId));
  }

  /**
   * Returns null for an unregistered id, because HashMap.get yields null for absent keys.
   */
  SheetModel getCache(int cacheId)
  {
    return (SheetModel)caches.get(String.valueOf(cacheId));
  }


  /**
   * A null element returns null without touching b1. Otherwise root attributes are validated
   * before anything is written, then the children are parsed. The records part is read and
   * finish() is called only when the source was accepted.
   */
  public SheetModel parseCacheDefinition(SheetModel b1, Element e,
        RelationMap rs, PartReader pr, String sheetPath)
  throws Exception
  {
    if(e == null)
      return null;
    
    String pathToRecords = null;
    boolean saveData = true;
    boolean refreshEnabled = true;
    String refreshedBy = null;
    double refreshedDate = Double.NaN;
    int createdVersion = 0;
    int refreshedVersion = 0;
    int minRefreshableVersion = 0;
    // The value -1 marks an absent recordCount. The check below rejects it, while an explicit 0 is
    // accepted.
    int recordCount = -1;
    //could have ID attribute for relationship to the records part.
    if(XmlAttrs.hasAttrNs(e, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"))
    {
      String rId = XmlAttrs.getAttrNs(e, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
      String target = rs.resolveTarget(rId);
      // The relationship target is resolved against the "xl/pivotCache/" folder. A leading "/" is
      // added only when the part is read below.
      pathToRecords = XlsxWorkbookReader.resolveRelativePath("xl/pivotCache/", target);
    }

    // saveData and enableRefresh default to true when absent, and the three version numbers
    // default to 0.
    if(XmlAttrs.hasAttr(e, "saveData"))
    {
      saveData = XmlAttrs.getAttrBool(e, "saveData");
    }

    if(XmlAttrs.hasAttr(e, "enableRefresh"))
    {
      refreshEnabled = XmlAttrs.getAttrBool(e, "enableRefresh");
    }

    if(XmlAttrs.hasAttr(e, "refreshedBy"))
      refreshedBy = XmlAttrs.getAttr(e, "refreshedBy");
    if(XmlAttrs.hasAttr(e, "refreshedDate"))
      refreshedDate = XmlAttrs.getAttrDouble(e, "refreshedDate");
    if(XmlAttrs.hasAttr(e, "createdVersion"))
      createdVersion = XmlAttrs.getAttrInt(e, "createdVersion");
    if(XmlAttrs.hasAttr(e, "refreshedVersion"))
      refreshedVersion = XmlAttrs.getAttrInt(e, "refreshedVersion");
    if(XmlAttrs.hasAttr(e, "minRefreshableVersion"))
      minRefreshableVersion = XmlAttrs.getAttrInt(e, "minRefreshableVersion");
    if(XmlAttrs.hasAttr(e, "recordCount"))
      recordCount = XmlAttrs.getAttrInt(e, "recordCount");

    //these must all be present and valid, otherwise we cannot proceed
    if(refreshedBy == null || Double.isNaN(refreshedDate) || recordCount < 0)
      throw new PivotFormatException();
    
    // These setters run only after the required-attribute check passes, so a rejected element
    // leaves b1 unchanged.
    b1.setSaveData(saveData);
    b1.setRefreshEnabled(refreshEnabled);
    b1.setRefreshedBy(refreshedBy);
    b1.setRefreshedDate(refreshedDate);
    b1.setCreatedVersion(createdVersion);
    b1.setRefreshedVersion(refreshedVersion);
    b1.setMinRefreshableVersion(minRefreshableVersion);
    b1.setRecordCount(recordCount);

    // Defaults to true so that a definition with no cacheSource child still goes on to read
    // records and finish.
    boolean sourceValid = true;
    Element eCacheSourceSection = XmlAttrs.getChildElement(e, "cacheSource");
    if(eCacheSourceSection != null)
    {
      sourceValid = parseCacheSource(b1, eCacheSourceSection);
    }
    Element eCacheFieldsSection = XmlAttrs.getChildElement(e, "cacheFields");
    if(eCacheFieldsSection != null)
    {
      parseCacheFields(b1, eCacheFieldsSection);
    }
    Element eCalcItemSection = XmlAttrs.getChildElement(e, "calculatedItems");
    if(eCalcItemSection != null)
    {
      parseCalculatedItems(b1, eCalcItemSection);
    }

    // By this point fields and calculated items have already been added to b1, so a null result
    // does not mean b1 is untouched.
    if(!sourceValid)
      return null;//unsupported source, no cache

    if(pathToRecords != null)
    {
      // The records reader is given this parser, and it fills the same b1 from the records part's
      // root element.
      PivotCacheRecordsReader recordsReader = new PivotCacheRecordsReader(this);
      recordsReader.readRecords(b1, XmlAttrs.parseDocument(pr.readPart("/" + pathToRecords)).getDocumentElement());
    }
    // finish() runs whether or not a records part was linked.
    b1.finish();

    return b1;
  }

  /**
   * Returns false only for an unsupported source: a type other than worksheet or external, or a
   * worksheetSource lacking ref or sheet when no name is given. A missing worksheetSource child
   * returns true with no source range set.
   */
  private boolean parseCacheSource(SheetModel b1, Element e)
  throws CellException, IOException
  {
    if(b1 == null)
      throw new AssertionError();
    
    Range sourceRange = null;
    RangeRef rr = null;
    String sourceSheetString = null;
    NameEntry sourceName = null;

    if(XmlAttrs.hasAttr(e, "type"))
    {
      String typeString = XmlAttrs.getAttr(e, "type");
      if(!typeString.equalsIgnoreCase("worksheet"))
      {
        if(typeString.equalsIgnoreCase("external"))
        {
          // For an external source, only the connection id is kept, and the range set next is a
          // placeholder on the first sheet.
          String connectionId = XmlAttrs.getAttr(e, "connectionId");
          b1.setConnectionId(connectionId);

          //placeholder location on the first sheet
          String sheetName = b1.getWorkbook().getSheetAt(0).getName();
          b1.setSourceRange(sheetName, new Range(0, 1, 0, 1));
          return true;
        }
        return false;//cache type not supported
      }
    }

    Element eWorksheetSource = XmlAttrs.getChildElement(e,
                      "worksheetSource");
    if(eWorksheetSource != null)
    {
      // ref is parsed before the name check, so a ref that cannot be parsed throws even when a
      // name attribute is also present.
      if(XmlAttrs.hasAttr(eWorksheetSource, "ref"))
      {
        String attr = XmlAttrs.getAttr(eWorksheetSource, "ref");
        rr = parseRange(attr);
        sourceRange = new Range(rr.getRow1(), rr.getCol1(), rr.getRow2(), rr.getCol2());
      }

      if(XmlAttrs.hasAttr(eWorksheetSource, "sheet"))
      {
        String attr = XmlAttrs.getAttr(eWorksheetSource, "sheet");
        sourceSheetString = attr;
      }

      // A name attribute takes precedence: once present, the method returns true here and ignores
      // any ref. A sheet attribute is used only when the name is unknown.
      if(XmlAttrs.hasAttr(eWorksheetSource, "name"))
      {
        String attr = XmlAttrs.getAttr(eWorksheetSource, "name");
        sourceName = workbook.findName(attr);
        if(sourceName == null)
        {
          //the workbook doesn't know the name: use an empty range
          if(sourceSheetString == null)
            sourceSheetString = workbook.getSheetAt(0).getName();
          b1.setSourceRange(sourceSheetString, new Range(0, 0));
          return true;
        }
        // The name is rendered as formula text relative to row 0, column 0 with the workbook's
        // option flags.
        String namero = sourceName.toFormula(workbook, 0, 0,
                                         workbook.getOptions().getFlags());
        if(namero != null)
        {
          //a plain sheet reference (no function call) resolves to a static range
          int indexOfFunc = namero.indexOf("(");
          int indexOfBang = namero.indexOf("!");
          // Text such as "Data!$A$1:$C$10" has no "(" and has a "!", so the sheet is "Data" and
          // the whole text is parsed as the range. Text containing a function call sets no static
          // range, but the name is still recorded below.
          if((indexOfFunc == -1) && (indexOfBang != -1))
          {
            String sn = namero.substring(0, indexOfBang);
            rr = parseRange(namero);
            b1.setSourceRange(sn, new Range(rr.getRow1(), rr.getCol1(), rr.getRow2(), rr.getCol2()));
          }
          b1.setSourceName(sourceName);
        }
        return true;
      }

      // Without a name, both ref and sheet are required, and missing either makes the source
      // unsupported.
      if(sourceRange == null || sourceSheetString == null)
        return false;

      try
      {
        b1.setSourceRange(sourceSheetString, sourceRange);
      }
      catch (CellException ex)
      {
        // The CellException is replaced by a PivotFormatException, and the original exception is
        // not carried along.
        throw new PivotFormatException();
      }
    }
    return true;
  }

  /**
   * Parses range text with the workbook's formula parser, relative to the first sheet at row 0,
   * column 0. Text the parser cannot resolve raises UnknownNameException. A value that is not a
   * range raises CellException.
   */
  public RangeRef parseRange(String rangeText) throws CellException
  {
    Workbook wb = workbook;
    RangeRef rr = null;
    Sheet2 s2 = wb.getSheetAt(0);

    CellValue cv = wb.formulaEngine.getParser().parse(rangeText, s2, 0, 0, false, wb.getOptions().getFlag(536870912));
    if(cv == null)
      throw new UnknownNameException();

    rr = cv.getRangeRef();
    if(rr == null)
      throw new CellException((short) 7);

    return rr;
  }

  /**
   * The count attribute must be present and non-negative, but it is not compared with the number
   * of calculatedItem elements. One PivotXmlReader is reused for every item.
   */
  private void parseCalculatedItems(SheetModel b1, Element eCalcItemSection)
  throws PivotFormatException, IOException
  {
    if(b1 == null)
      throw new AssertionError();

    int count = -1;
    if(XmlAttrs.hasAttr(eCalcItemSection, "count"))
      count = XmlAttrs.getAttrInt(eCalcItemSection, "count");
    if(count < 0)
      throw new PivotFormatException();

    PivotXmlReader pivotReader = new PivotXmlReader();

    NodeList nl = XmlAttrs.getChildElements(eCalcItemSection, "calculatedItem");
    if(nl != null)
    {
      for(int i = 0; i < nl.getLength(); ++i)
      {
        Element eCalcItem = (Element)nl.item(i);
        if(eCalcItem == null)
          continue;
        // Every exception in the block, including format errors from the pivot area reader, is
        // rethrown as PivotFormatException with the cause attached.
        try
        {//any failure here is reported as a format problem
          String formula = null;
          if(XmlAttrs.hasAttr(eCalcItem, "formula"))
            formula = XmlAttrs.getAttr(eCalcItem, "formula");

          // A calc item is created even when it has no formula. Its formula is set only when the
          // text is non-empty.
          SheetModel.CalcItemBuilder builder = b1.newCalcItem();

          NodeList children = XmlAttrs.getChildElements(eCalcItem, "pivotArea");

          for(int j = 0; j < children.getLength(); ++j)
            pivotReader.parsePivotField(builder.getField(), (Element)children.item(j));

          if((formula != null) && (formula.length() > 0))
            builder.setFormula(formula);
        }
        catch(Exception ex)
        {
          throw new PivotFormatException(ex);
        }
      }
    }
  }

  /**
   * Per-field values are reset on each pass, but fieldIndex and indexLooker carry across fields.
   * Until some field carries a databaseField attribute, each field raises indexLooker and passes
   * it to setFieldIndex. Then fieldIndex is fixed at the current indexLooker. For example, field A
   * without the attribute sets 1, and field B with it fixes fieldIndex at 1, so later fields leave
   * it alone.
   */
  private void parseCacheFields(SheetModel b1, Element eCacheFieldsSection)
  throws PivotFormatException, IOException
  {
    String fieldName = null;
    int fieldNumberFormatId = -1;
    boolean fieldIsDatabaseField = true;
    String fieldFormulaText = null;
    int fieldIndex = -1;
    int indexLooker = 0;

    int count = -1;
    if(XmlAttrs.hasAttr(eCacheFieldsSection, "count"))
      count = XmlAttrs.getAttrInt(eCacheFieldsSection, "count");
    if(count < 0)
      throw new PivotFormatException();
    NodeList nl = XmlAttrs.getChildElements(eCacheFieldsSection, "cacheField");
    if(nl != null)
    {
      for(int i = 0; i < nl.getLength(); ++i)
      {
        Element eField = (Element)nl.item(i);
        fieldName = null;
        fieldNumberFormatId = -1;
        fieldIsDatabaseField = true;
        fieldFormulaText = null;
        if(XmlAttrs.hasAttr(eField, "name"))
          fieldName = XmlAttrs.getAttr(eField, "name");
        if(XmlAttrs.hasAttr(eField, "numFmtId"))
          fieldNumberFormatId = XmlAttrs.getAttrInt(eField, "numFmtId");
        if(XmlAttrs.hasAttr(eField, "databaseField"))
        {
          fieldIsDatabaseField = XmlAttrs.getAttrBool(eField, "databaseField");
          if(fieldIndex < 0)
          {
            fieldIndex = indexLooker;
            b1.setFieldIndex(fieldIndex);
          }
        }
        if(XmlAttrs.hasAttr(eField, "formula"))
          fieldFormulaText = XmlAttrs.getAttr(eField, "formula");

        // name and numFmtId are required for every field, and a numFmtId of 0 is accepted.
        if((fieldName == null) || (fieldNumberFormatId < 0))
          throw new PivotFormatException();
        if(fieldIndex < 0)
        {
          ++indexLooker;
          b1.setFieldIndex(indexLooker);
        }
        // The second argument marks the field as a formula field whenever a formula attribute
        // exists. A ReferenceException from setting that formula becomes a PivotFormatException.
        Cell z = b1.addField(fieldName, (fieldFormulaText != null));
        if(z.isFormula())
        {
          try
          {
            z.setFormula(fieldFormulaText);
          }
          catch (ReferenceException ex)
          {
            throw new PivotFormatException(ex);
          }
        }

        z.setStyle(context.getStyle(fieldNumberFormatId));

        // Shared items must be parsed before the field group, because parseGroupItems compares a
        // discrete field's group count against its shared item count.
        Element eSharedItems = XmlAttrs.getChildElement(eField, "sharedItems");
        if(eSharedItems != null)
        {
          parseSharedItems(z, eSharedItems);
        }

        Element eFieldGroup = XmlAttrs.getChildElement(eField, "fieldGroup");
        if(eFieldGroup != null)
        {
          parseFieldGroup(b1, z, eFieldGroup, fieldIsDatabaseField);
        }
      }
    }
  }

  /**
   * Flags first get defaults, and any attribute present then overrides them. Items are read only
   * when count is positive. Afterwards the Cell's shared item count must equal the declared count,
   * so count="3" with three <s> children passes. With count absent or 0, item children are not
   * read.
   */
  private void parseSharedItems(Cell z, Element eSharedItems)
  throws PivotFormatException, IOException
  {
    //defaults before reading the attributes
    z.setContainsMixedTypes(true);
    z.setContainsNonDate(true);
    z.setContainsDate(false);
    z.setContainsString(true);
    z.setContainsBlank(false);
    z.setContainsMixedTypes(false);
    z.setContainsNumber(false);
    z.setContainsInteger(false);

    int sharedItemCount = 0;

    if(XmlAttrs.hasAttr(eSharedItems, "containsSemiMixedTypes"))
      z.setContainsSemiMixedTypes(XmlAttrs.getAttrBool(eSharedItems, "containsSemiMixedTypes"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsNonDate"))
      z.setContainsNonDate(XmlAttrs.getAttrBool(eSharedItems, "containsNonDate"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsDate"))
      z.setContainsDate(XmlAttrs.getAttrBool(eSharedItems, "containsDate"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsString"))
      z.setContainsString(XmlAttrs.getAttrBool(eSharedItems, "containsString"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsBlank"))
      z.setContainsBlank(XmlAttrs.getAttrBool(eSharedItems, "containsBlank"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsMixedTypes"))
      z.setContainsMixedTypes(XmlAttrs.getAttrBool(eSharedItems, "containsMixedTypes"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsNumber"))
      z.setContainsNumber(XmlAttrs.getAttrBool(eSharedItems, "containsNumber"));
    if(XmlAttrs.hasAttr(eSharedItems, "containsInteger"))
      z.setContainsInteger(XmlAttrs.getAttrBool(eSharedItems, "containsInteger"));
    if(XmlAttrs.hasAttr(eSharedItems, "minDate"))
      z.setSharedMinDate(XmlAttrs.getAttrDate(eSharedItems, "minDate"));
    if(XmlAttrs.hasAttr(eSharedItems, "maxDate"))
      z.setSharedMaxDate(XmlAttrs.getAttrDate(eSharedItems, "maxDate"));
    if(XmlAttrs.hasAttr(eSharedItems, "minValue"))
      z.setMinValue(XmlAttrs.getAttrDouble(eSharedItems, "minValue"));
    if(XmlAttrs.hasAttr(eSharedItems, "maxValue"))
      z.setMaxValue(XmlAttrs.getAttrDouble(eSharedItems, "maxValue"));
    if(XmlAttrs.hasAttr(eSharedItems, "count"))
      sharedItemCount = XmlAttrs.getAttrInt(eSharedItems, "count");

    if(sharedItemCount > 0)
    {
      parseItems(z, eSharedItems);
    }

    if(z.getSharedItemCount() != sharedItemCount)
      throw new AssertionError();
  }

  /**
   * Walks all child nodes, skipping text and whitespace, and matches tag names case-insensitively.
   * Unrecognised tags are ignored. Used for both shared items and group items of the same Cell.
   */
  private void parseItems(Cell z, Element eSharedItems)
  throws PivotFormatException, IOException
  {
    NodeList nl = eSharedItems.getChildNodes();
    for(int i = 0; i < nl.getLength(); ++i)
    {
      Node n = nl.item(i);
      if(n instanceof Element)
      {
        Element eItem = (Element)n;
        String tagName = n.getNodeName();

        if(tagName.equalsIgnoreCase("n"))
        {
          double vd = Double.NaN;
          if(XmlAttrs.hasAttr(eItem, "v"))
            vd = XmlAttrs.getAttrDouble(eItem, "v");
          // A numeric item needs a v attribute, and a missing value is rejected because the NaN
          // default stays in place.
          if(Double.isNaN(vd))
            throw new PivotFormatException();
          z.addNumber(vd);
        }
        else if(tagName.equalsIgnoreCase("s"))
        {
          String v = null;
          boolean isFormula = false;
          if(XmlAttrs.hasAttr(eItem, "v"))
            v = XmlAttrs.getAttr(eItem, "v");
          if(XmlAttrs.hasAttr(eItem, "f"))
            isFormula = XmlAttrs.getAttrBool(eItem, "f");

          if(v == null)
            throw new PivotFormatException();
          // A string item with f set true is stored as formula text instead of a plain string.
          if(isFormula)
            z.addFormulaText(v);
          else
            z.addString(v);
        }
        else if(tagName.equalsIgnoreCase("d"))
        {
          Calendar cc = null;
          if(XmlAttrs.hasAttr(eItem, "v"))
            cc = XmlAttrs.getAttrDate(eItem, "v");
          if(cc == null)
            throw new PivotFormatException();
          z.addDate(cc);
        }
        else if(tagName.equalsIgnoreCase("b"))
        {
          boolean vb = XmlAttrs.getAttrBool(eItem, "v");
          z.addBoolean(vb);
        }
        else if(tagName.equalsIgnoreCase("m"))
        {
          z.addMissing();//missing (blank) item
        }
        else if(tagName.equalsIgnoreCase("e"))
        {
          String v = null;
          v = XmlAttrs.getAttr(eItem, "v");
          if(v == null)
            throw new PivotFormatException();

          // Error text is mapped by parseErrorCode, so "#DIV/0!" is stored as 1.
          short code = parseErrorCode(v);
          z.addErrorCode(code);
        }
      }
    }

    // finishItems and finishRange run after every item list, both shared and group.
    z.finishItems();
    z.finishRange();
  }

  /**
   * Maps the seven error literals case-insensitively to 0 through 6, so "#N/A" gives 6. Null or
   * unrecognised text also gives 0, the same code as "#NULL!".
   */
  public short parseErrorCode(String s)
  {
    short errorCode = 0;
    if(s != null)
    {
      if(s.equalsIgnoreCase("#NULL!"))
        errorCode = 0;
      else if(s.equalsIgnoreCase("#DIV/0!"))
        errorCode = 1;
      else if(s.equalsIgnoreCase("#VALUE!"))
        errorCode = 2;
      else if(s.equalsIgnoreCase("#REF!"))
        errorCode = 3;
      else if(s.equalsIgnoreCase("#NAME?"))
        errorCode = 4;
      else if(s.equalsIgnoreCase("#NUM!"))
        errorCode = 5;
      else if(s.equalsIgnoreCase("#N/A"))
        errorCode = 6;
    }
    return errorCode;
  }

  /**
   * par and base default to -1 when absent. isRegularBaseField comes from the cacheField's
   * databaseField attribute and defaults to true.
   */
  private void parseFieldGroup(SheetModel b1, Cell z, Element eFieldGroup, boolean isRegularBaseField) throws PivotFormatException, IOException
  {
    if(z == null)
      throw new AssertionError();
    
    int parentFieldIndex = -1;
    int baseFieldIndex = -1;

    if(XmlAttrs.hasAttr(eFieldGroup, "par"))
    {
      parentFieldIndex = XmlAttrs.getAttrInt(eFieldGroup, "par");
    }
    if(XmlAttrs.hasAttr(eFieldGroup, "base"))
    {
      baseFieldIndex = XmlAttrs.getAttrInt(eFieldGroup, "base");
    }

    //a missing base index means the field is its own base
    boolean myBaseField = (baseFieldIndex < 0) || (baseFieldIndex == z.getFieldIndex());
    if(myBaseField != isRegularBaseField)
      throw new AssertionError();

    Cell baseField;
    if(myBaseField)
      baseField = z;
    else
      baseField = b1.getField(baseFieldIndex);

    // A field is groupable only when its base field has neither date nor number grouping. It
    // counts as grouped whenever a parent index is given.
    z.setGroupable(!baseField.isDateGrouping() && !baseField.isNumberGrouping());
    z.setGrouped(parentFieldIndex >= 0);
    z.setGroupParent(parentFieldIndex, baseFieldIndex);

    Element eDiscrete = XmlAttrs.getChildElement(eFieldGroup, "discretePr");
    if(eDiscrete != null)
    {
      // discretePr is allowed only on a discrete field and rangePr only on a non-discrete one.
      // Group items are read last.
      if(!z.isDiscrete())
        throw new AssertionError();
      parseDiscretePr(z, eDiscrete);
    }
    Element eRangePr = XmlAttrs.getChildElement(eFieldGroup, "rangePr");
    if(eRangePr != null)
    {
      if(z.isDiscrete())
        throw new AssertionError();
      parseRangePr(z, eRangePr);
    }
    Element eGroupItems = XmlAttrs.getChildElement(eFieldGroup, "groupItems");
    if(eGroupItems != null)
    {
      parseGroupItems(z, eGroupItems);
    }
  }


  /**
   * count is required and must equal the number of x children. A count larger than the children is
   * rejected up front, and a smaller one fails in the loop. For example, count="2" with three x
   * children throws at the third. Each v must be present and non-negative.
   */
  private void parseDiscretePr(Cell z, Element eDiscrete) throws PivotFormatException, IOException
  {
    int count = -1;
    if(XmlAttrs.hasAttr(eDiscrete, "count"))
      count = XmlAttrs.getAttrInt(eDiscrete, "count");
    NodeList nl = XmlAttrs.getChildElements(eDiscrete, "x");
    if(count < 0 || count > nl.getLength())
      throw new PivotFormatException();
    int[] a = new int[count];
    int pos = 0;
    for(int i = 0; i < nl.getLength(); ++i)
    {
      Element eX = (Element)nl.item(i);
      if(eX == null)
        continue;
      if(pos >= a.length)
        throw new PivotFormatException();

      int okay = -1;
      if(XmlAttrs.hasAttr(eX, "v"))
        okay = XmlAttrs.getAttrInt(eX, "v");
      if(okay >= 0)
      {
        a[pos] = okay;
      }
      else
      {
        throw new PivotFormatException();
      }
      ++pos;
    }
    z.setDiscreteValues(a);
  }

  /**
   * autoStart, autoEnd and an interval of 1.0 are set on z before any attribute is read, so absent
   * attributes still reset earlier values. Dates and numbers are passed to z only when present.
   */
  private void parseRangePr(Cell z, Element eRange) throws PivotFormatException, IOException
  {
    short groupBy = 0;
    Calendar minDate = null;
    Calendar maxDate = null;
    double startNumber = Double.NaN;
    double endNumber = Double.NaN;
    double numberInterval = 1.0;//default interval

    z.setAutoStart(true);
    z.setAutoEnd(true);
    z.setGroupInterval(numberInterval);

    if(XmlAttrs.hasAttr(eRange, "autoStart"))
      z.setAutoStart(XmlAttrs.getAttrBool(eRange, "autoStart"));
    if(XmlAttrs.hasAttr(eRange, "autoEnd"))
      z.setAutoEnd(XmlAttrs.getAttrBool(eRange, "autoEnd"));

    if(XmlAttrs.hasAttr(eRange, "groupBy"))
    {
      String groupByAttr = XmlAttrs.getAttr(eRange, "groupBy");
      groupBy = parseGroupBy(groupByAttr);
      // The "range" unit maps to 7 and is refused with an AssertionError.
      if(groupBy == 7)
        throw new AssertionError("GroupBy is using 'range'!!!" +
                " How did we produce this type of grouping in Excel?  --jq");

      z.setGroupBy(groupBy);
    }
    if(XmlAttrs.hasAttr(eRange, "startDate"))
    {
      minDate = XmlAttrs.getAttrDate(eRange, "startDate");
      z.setMinDate(minDate);
    }
    if(XmlAttrs.hasAttr(eRange, "endDate"))
    {
      maxDate = XmlAttrs.getAttrDate(eRange, "endDate");
      z.setMaxDate(maxDate);
    }
    if(XmlAttrs.hasAttr(eRange, "startNum"))
    {
      startNumber = XmlAttrs.getAttrDouble(eRange, "startNum");
      z.setStartNum(startNumber);
    }
    if(XmlAttrs.hasAttr(eRange, "endNum"))
    {
      endNumber = XmlAttrs.getAttrDouble(eRange, "endNum");
      z.setEndNum(endNumber);
    }
    if(XmlAttrs.hasAttr(eRange, "groupInterval"))
    {
      numberInterval = XmlAttrs.getAttrDouble(eRange, "groupInterval");
      z.setGroupInterval(numberInterval);
    }
  }

  /**
   * Maps unit names case-insensitively to 0 through 7. Null or unknown text gives 0, the same as
   * "seconds".
   */
  private short parseGroupBy(String groupByAttr)
  {
    short groupBy = 0;//seconds by default
    if(groupByAttr != null)
    {
      if(groupByAttr.equalsIgnoreCase("seconds"))
        groupBy = 0;
      else if(groupByAttr.equalsIgnoreCase("minutes"))
        groupBy = 1;
      else if(groupByAttr.equalsIgnoreCase("hours"))
        groupBy = 2;
      else if(groupByAttr.equalsIgnoreCase("days"))
        groupBy = 3;
      else if(groupByAttr.equalsIgnoreCase("months"))
        groupBy = 4;
      else if(groupByAttr.equalsIgnoreCase("quarters"))
        groupBy = 5;
      else if(groupByAttr.equalsIgnoreCase("years"))
        groupBy = 6;
      else if(groupByAttr.equalsIgnoreCase("range"))
        groupBy = 7;
    }
    return groupBy;
  }

  /**
   * An absent count stays -1. After the items are appended, a non-discrete field's group item
   * count must equal count, while a discrete field's shared item count is compared instead.
   */
  private void parseGroupItems(Cell z, Element eGroupItems) throws PivotFormatException, IOException
  {
    int count = -1;
    if(XmlAttrs.hasAttr(eGroupItems, "count"))
      count = XmlAttrs.getAttrInt(eGroupItems, "count");
    //group items use the same item elements as shared items
    parseItems(z, eGroupItems);

    //the parsed item count must match the declared count
    if(!z.isDiscrete() && (z.getGroupItemCount() != count))
      throw new AssertionError();
    if(z.isDiscrete() && (z.getSharedItemCount() != count))
      throw new AssertionError();
  }
}
