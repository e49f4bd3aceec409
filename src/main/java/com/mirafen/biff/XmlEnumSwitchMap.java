/*
 * Holds eight lookup tables that turn a constant of one of the `SpreadsheetXmlSchema` enums into a
 * small positive number. Each table is an int array indexed by the constant's ordinal. The static
 * block fills the tables once, when the class is initialized, giving each listed constant a number
 * from 1 upward. Any other slot keeps the default 0. Each write sits in its own try that swallows
 * `NoSuchFieldError`. If the enum loaded at run time lacks a referenced constant, only that one
 * entry is skipped; the class still initializes and every other number is still written.
 */
package com.mirafen.biff;

// Maps the XML schema enum constants to the case indices used by switch statements over them.
class XmlEnumSwitchMap {
    /**
     * Indexed by `SheetAttribute` ordinal. The static block gives 121 constants the numbers 1 to
     * 121, each number used once. Its length comes from `values().length` of the same enum whose
     * `ordinal()` is used for indexing, so every constant maps to an in-range slot. A constant the
     * block does not name reads 0; for example, with 130 constants present, 9 slots stay 0.
     */
    static final int[] sheetAttrIndex = new int[SpreadsheetXmlSchema.SheetAttribute.values().length];
    /**
     * Indexed by `SheetElement` ordinal. The block gives 81 constants the numbers 1 to 81. Several
     * names here also appear in other enums, such as `b`, `color`, `name` and `definedNames`.
     * Their numbers differ from table to table, so a lookup has to use the table that matches the
     * enum of the constant in hand.
     */
    static final int[] sheetElementIndex = new int[SpreadsheetXmlSchema.SheetElement.values().length];
    /**
     * Indexed by `CellXfAttribute` ordinal and filled with 1 to 30. `top`, `bottom`, `left` and
     * `right` get 4 to 7 here. In `stylesElementIndex` the same words get 12 to 15, and in
     * `sheetAttrIndex` they get 46 and 49 to 51, so the numbers are only meaningful within this
     * one table.
     */
    static final int[] cellXfAttrIndex = new int[SpreadsheetXmlSchema.CellXfAttribute.values().length];
    /**
     * Indexed by `StylesElement` ordinal and filled with 1 to 27. The field is package-private and
     * final, but only the reference is final: the int contents stay writable by any code in
     * `com.mirafen.biff`, and a write there would change the number every later lookup sees.
     */
    static final int[] stylesElementIndex = new int[SpreadsheetXmlSchema.StylesElement.values().length];
    /**
     * Indexed by `WorkbookElement` ordinal, holding 1 to 9 for the nine constants the block lists.
     * Reading `values()` here makes the JVM initialize that enum before this array is created, so
     * the ordinals used later in the static block already exist.
     */
    static final int[] workbookElementIndex = new int[SpreadsheetXmlSchema.WorkbookElement.values().length];
    /**
     * Indexed by `WorkbookAttribute` ordinal, holding 1 to 31. Constants such as `name`, `state`,
     * `codeName` and `r_id` share names with `SheetAttribute` constants, but they belong to a
     * different enum. Each has its own ordinal, so they occupy slots in different arrays and never
     * overwrite each other.
     */
    static final int[] workbookAttrIndex = new int[SpreadsheetXmlSchema.WorkbookAttribute.values().length];
    /**
     * Indexed by `RelationshipElement` ordinal. Only one constant, `Relationship`, is given a
     * number (1). Any other constant of that enum reads 0, so a lookup on it cannot be told apart
     * from a constant that does not exist.
     */
    static final int[] relationshipElementIndex = new int[SpreadsheetXmlSchema.RelationshipElement.values().length];
    /**
     * Indexed by `RelationshipAttribute` ordinal, with 1 to 4 for `Type`, `Id`, `Target` and
     * `TargetMode`. Static field initializers run in text order before the static block. This
     * array and the seven above it therefore already exist, all zero, when the first assignment
     * below runs.
     */
    static final int[] relationshipAttrIndex = new int[SpreadsheetXmlSchema.RelationshipAttribute.values().length];

    static {
        // Class initialization runs this block exactly once, under the JVM's initialization lock.
        // A thread that touches the class while the block is running waits for it to finish. Each
        // try holds a single assignment, so a missing constant skips only its own line. If the
        // whole block shared one try, the first missing constant would leave every later table
        // entry at 0.
        try {
            // The stored number does not depend on the ordinal: only the slot does. Suppose `Type`
            // has ordinal 3: slot 3 gets 1. Reordering the enum moves the slot, but `Type` still
            // reads 1, because the ordinal is fetched here at initialization rather than fixed in
            // this code.
            relationshipAttrIndex[SpreadsheetXmlSchema.RelationshipAttribute.Type.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // Again, the ordinal chooses only the slot. If `Id` had ordinal 0, then
            // `relationshipAttrIndex[0]` would become 2. A later lookup of `Id.ordinal()` then
            // yields 2 whatever position `Id` holds in its enum.
            relationshipAttrIndex[SpreadsheetXmlSchema.RelationshipAttribute.Id.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            relationshipAttrIndex[SpreadsheetXmlSchema.RelationshipAttribute.Target.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `TargetMode` gets 4, the last of the four relationship attribute numbers. Any
            // further `RelationshipAttribute` constant stays at 0 unless a matching assignment is
            // added here with the next unused number, 5.
            relationshipAttrIndex[SpreadsheetXmlSchema.RelationshipAttribute.TargetMode.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `RelationshipElement` has a single mapped constant. Adding a case for another
            // element of that enum needs a new assignment here, numbered 2. Otherwise it reads the
            // same 0 as every unmapped slot.
            relationshipElementIndex[SpreadsheetXmlSchema.RelationshipElement.Relationship.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The workbook attributes begin here, at 1. `name` also appears as `SheetElement.name`
            // (39) and `SheetAttribute.name` (120). These are three different constants in three
            // different tables, so the same word yields three different numbers.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.name.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.sheetId.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `WorkbookAttribute.state` gets 3. `SheetAttribute.state` gets 32 further down, so
            // the number read depends on which enum the constant comes from, not on its spelling.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.state.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `r_id` is 4 in this table and 79 in `sheetAttrIndex`. Looking up
            // `WorkbookAttribute.r_id` in the sheet table would read whatever `SheetAttribute`
            // constant shares its ordinal, which is unrelated.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.r_id.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.calcId.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.calcMode.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.refMode.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.calcOnSave.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.concurrentCalc.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.rupBuild.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.lowestEdited.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.lastEdited.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `codeName` gets 13 here and 33 in `sheetAttrIndex`. The two assignments index
            // different arrays by their own enum's ordinal, so neither can overwrite the other.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.codeName.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.activeTab.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.firstSheet.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.minimized.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.showSheetTabs.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.tabRatio.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.windowHeight.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.windowWidth.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `xWindow` (21) and the following `yWindow` (22) have counterparts in
            // `SheetAttribute` at 92 and 93. The numbering in each table follows its own order of
            // assignment.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.xWindow.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.yWindow.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.lockStructure.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.lockWindows.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.workbookPassword.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.localSheetId.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `WorkbookAttribute.hidden` is 27. `CellXfAttribute.hidden` is 22 and
            // `SheetAttribute.hidden` is 5. All three come from separate enums, so each reads from
            // its own table.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.hidden.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.function.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.functionGroupId.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.vbProcedure.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `cacheId` closes the workbook attributes at 31. Numbers 1 to 31 are each used once
            // in this table, so any nonzero value read from it identifies exactly one listed
            // constant.
            workbookAttrIndex[SpreadsheetXmlSchema.WorkbookAttribute.cacheId.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The workbook elements start again at 1. Each table's numbering is independent, so 1
            // here and 1 in `workbookAttrIndex` refer to different constants and must not be
            // compared across tables.
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.fileVersion.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.workbookPr.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.bookViews.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.sheets.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.workbookProtection.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `WorkbookElement.definedNames` is 6, while `SheetElement.definedNames` is 79. Code
            // handling both would receive different numbers from the two tables for the same
            // element name.
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.definedNames.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.externalReferences.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.pivotCaches.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `calcPr` is the last workbook element, at 9. A new `WorkbookElement` constant reads
            // 0 until it is given an assignment here, numbered 10 to keep the numbers unique.
            workbookElementIndex[SpreadsheetXmlSchema.WorkbookElement.calcPr.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The style elements begin here. In this table `colors` (1) and `color` (23) are
            // separate constants with separate numbers, as are `numFmts` (2) and `numFmt` (27)
            // further down.
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.colors.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.numFmts.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.fonts.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.fills.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.borders.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.cellXfs.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.dxfs.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.fgColor.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.bgColor.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.patternFill.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.gradientFill.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `left`, `right`, `top` and `bottom` run 12 to 15 in that order. `CellXfAttribute`
            // numbers the same words top, bottom, left, right as 4 to 7, so the order and values
            // differ between the two tables.
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.left.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.right.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.top.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.bottom.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.diagonal.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.alignment.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.protection.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `b`, `i` and `u` get 19 to 21 here, and `strike` follows at 22. The `SheetElement`
            // constants with these names get 32 to 35.
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.b.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.i.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.u.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.strike.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `StylesElement.color` is 23; `SheetElement.color` is 44. This is another name shared
            // across enums, with numbers that differ by table.
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.color.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.font.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.fill.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.border.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `numFmt` ends the style elements at 27. It has a different number from `numFmts`
            // (2), so a lookup that confuses the singular with the plural lands on another number.
            stylesElementIndex[SpreadsheetXmlSchema.StylesElement.numFmt.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The cell format attributes start at 1. `numFmtId` and `formatCode` take 1 and 2, and
            // the remaining 28 constants follow in the order written below.
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.numFmtId.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.formatCode.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `CellXfAttribute.type` is 3. `SheetAttribute.type` is 84, and
            // `RelationshipAttribute.Type`, a differently cased constant, is 1 in its own table.
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.type.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `top` (4), `bottom` (5), `left` (6) and `right` (7) follow this order here, not the
            // left, right, top, bottom order used in `stylesElementIndex`.
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.top.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.bottom.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.left.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.right.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.degree.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.diagonalUp.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.diagonalDown.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.fontId.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.fillId.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.borderId.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.xfId.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.quotePrefix.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.applyNumberFormat.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.applyFont.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.applyFill.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.applyBorder.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.applyAlignment.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.locked.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `CellXfAttribute.hidden` takes 22. The assignment uses this enum's ordinal, so it
            // fills a slot in `cellXfAttrIndex` only and leaves the `hidden` entries of the other
            // two tables untouched.
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.hidden.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.vertical.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.horizontal.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.indent.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.wrapText.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.shrinkToFit.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.textRotation.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.readingOrder.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `style` closes the cell format attributes at 30. `SheetAttribute.style` is 44, so
            // the two `style` constants read different numbers.
            cellXfAttrIndex[SpreadsheetXmlSchema.CellXfAttribute.style.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The sheet elements start at 1 and run to 81, the second longest numbering in this
            // class. A gap anywhere here would only appear as a missing number; the run as written
            // has none.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.dimension.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetViews.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetPr.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetFormatPr.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetData.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.mergeCells.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.cols.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.pageMargins.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.autoFilter` is 9, while `SheetAttribute.autoFilter` is 103. A constant
            // named `autoFilter` gets a different number depending on its enum.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.autoFilter.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.printOptions.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.pageSetup.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.headerFooter.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.rowBreaks.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.colBreaks.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.hyperlinks.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.conditionalFormatting.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.dataValidations.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.legacyDrawing.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.legacyDrawingHF.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.drawing.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetProtection.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.controls.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.tableParts.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `c` gets 24. Single-letter constants such as `c`, `t`, `r`, `b`, `i` and `u` are
            // used as they stand. Their numbers follow only from the order of these assignments.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.c.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.selection.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.pane.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetView.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.tabColor.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.t` is 29 and `SheetAttribute.t` is 10, so the same one-letter name
            // reads differently in the two tables.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.t.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.r` is 30, but `SheetAttribute.r` is 1. Mixing up the element table and
            // the attribute table turns one into the other's unrelated slot.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.r.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.rPr.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `b` (32), `i` (33), `u` (34) and `strike` (35) repeat the four names `StylesElement`
            // maps to 19 to 22. Here they sit in the sheet element table with their own numbers.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.b.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.i.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.u.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.strike.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.shadow.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.outline.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sz.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.name` is 39. Its spelling matches `WorkbookAttribute.name` (1) and
            // `SheetAttribute.name` (120), but the table used alone decides the value.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.name.ordinal()] = 39;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.rFont.ordinal()] = 40;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.charset.ordinal()] = 41;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.family.ordinal()] = 42;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.scheme.ordinal()] = 43;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.color` gets 44, independent of `StylesElement.color` at 23.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.color.ordinal()] = 44;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.vertAlign.ordinal()] = 45;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.mergeCell.ordinal()] = 46;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.col.ordinal()] = 47;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.si` is 48; `SheetAttribute.si` is 12.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.si.ordinal()] = 48;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.filterColumn.ordinal()] = 49;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.customFilters.ordinal()] = 50;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.filters.ordinal()] = 51;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.top10.ordinal()] = 52;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.colorFilter.ordinal()] = 53;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.customFilter.ordinal()] = 54;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.filter.ordinal()] = 55;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.oddHeader.ordinal()] = 56;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.oddFooter.ordinal()] = 57;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.evenHeader.ordinal()] = 58;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.evenFooter.ordinal()] = 59;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.firstHeader.ordinal()] = 60;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.firstFooter.ordinal()] = 61;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.brk.ordinal()] = 62;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.hyperlink.ordinal()] = 63;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.cfRule.ordinal()] = 64;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.formula.ordinal()] = 65;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.colorScale.ordinal()] = 66;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.dataBar.ordinal()] = 67;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.iconSet.ordinal()] = 68;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.cfvo.ordinal()] = 69;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.formula1.ordinal()] = 70;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.formula2.ordinal()] = 71;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.dataValidation.ordinal()] = 72;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `mc_AlternateContent` gets 73. Like every entry, it depends only on the constant
            // existing at run time. If it is absent, the catch leaves its slot out and the
            // assignments from 74 onward still run.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.mc_AlternateContent.ordinal()] = 73;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.control.ordinal()] = 74;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.tablePart.ordinal()] = 75;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.externalBook.ordinal()] = 76;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetDataSet.ordinal()] = 77;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetNames.ordinal()] = 78;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetElement.definedNames` is 79 and the singular `definedName` gets 81 below,
            // while `WorkbookElement.definedNames` is 6 in its own table.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.definedNames.ordinal()] = 79;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.sheetName.ordinal()] = 80;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `definedName` ends the sheet elements at 81. A new `SheetElement` constant needs an
            // assignment with 82 to stay distinct; without one it reads 0.
            sheetElementIndex[SpreadsheetXmlSchema.SheetElement.definedName.ordinal()] = 81;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The sheet attributes, the largest numbering at 1 to 121, start with `r` at 1. These
            // assignments fill `sheetAttrIndex` last, after all the other tables.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.r.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.collapsed.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.customFormat.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.customHeight.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.hidden.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.ht.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.outlineLevel.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.s.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.spans.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.t` is 10, unlike `SheetElement.t` at 29.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.t.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.ref.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.si` takes 12, against 48 for the element of the same name.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.si.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.defaultColWidth.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.defaultRowHeight.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.tabSelected.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.windowProtection.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showFormulas.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showGridLines.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showRowColHeaders.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showZeros.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.defaultGridColor.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.rightToLeft.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.topLeftCell.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.zoomScale.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.view.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.zoomScalePageLayoutView.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.activeCell.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.sqref.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.xSplit.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.ySplit.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.activePane.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.state` is 32, not the 3 that `WorkbookAttribute.state` gets.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.state.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.codeName.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.auto.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.indexed.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.rgb.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.theme.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.tint.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.val.ordinal()] = 39;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.min.ordinal()] = 40;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.max.ordinal()] = 41;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.bestFit.ordinal()] = 42;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.customWidth.ordinal()] = 43;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.style` is 44; `CellXfAttribute.style` is 30.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.style.ordinal()] = 44;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.width.ordinal()] = 45;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `bottom` (46) is separated from `left` (49), `right` (50) and `top` (51) by `header`
            // and `footer`. The four edges therefore do not form a block of consecutive numbers
            // here as they do in the other two tables.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.bottom.ordinal()] = 46;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.header.ordinal()] = 47;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.footer.ordinal()] = 48;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.left.ordinal()] = 49;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.right.ordinal()] = 50;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.top.ordinal()] = 51;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.colId.ordinal()] = 52;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.and.ordinal()] = 53;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.operator.ordinal()] = 54;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.blank.ordinal()] = 55;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.filterVal.ordinal()] = 56;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.percent.ordinal()] = 57;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.dxfId.ordinal()] = 58;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.gridLines.ordinal()] = 59;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.headings.ordinal()] = 60;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.horizontalCentered.ordinal()] = 61;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.verticalCentered.ordinal()] = 62;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.paperSize.ordinal()] = 63;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.scale.ordinal()] = 64;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.firstPageNumber.ordinal()] = 65;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.fitToWidth.ordinal()] = 66;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.fitToHeight.ordinal()] = 67;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.blackAndWhite.ordinal()] = 68;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.copies.ordinal()] = 69;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.pageOrder.ordinal()] = 70;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.orientation.ordinal()] = 71;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.alignWithMargins.ordinal()] = 72;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.differentFirst.ordinal()] = 73;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.differentOddEven.ordinal()] = 74;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.scaleWithDoc.ordinal()] = 75;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.count.ordinal()] = 76;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.manualBreakCount.ordinal()] = 77;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.id.ordinal()] = 78;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.r_id.ordinal()] = 79;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.tooltip.ordinal()] = 80;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.display.ordinal()] = 81;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.location.ordinal()] = 82;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.pivot.ordinal()] = 83;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.type` is 84, unrelated to `CellXfAttribute.type` at 3.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.type.ordinal()] = 84;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.text.ordinal()] = 85;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.minLength.ordinal()] = 86;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.maxLength.ordinal()] = 87;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showValue.ordinal()] = 88;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.iconSet` is 89, while `SheetElement.iconSet` is 68.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.iconSet.ordinal()] = 89;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.reverse.ordinal()] = 90;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.disablePrompts.ordinal()] = 91;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `xWindow` (92) and `yWindow` (93) here differ from the 21 and 22 that
            // `WorkbookAttribute` assigns to the same names.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.xWindow.ordinal()] = 92;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.yWindow.ordinal()] = 93;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.allowBlank.ordinal()] = 94;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.error.ordinal()] = 95;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.errorStyle.ordinal()] = 96;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.errorTitle.ordinal()] = 97;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.prompt.ordinal()] = 98;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.promptTitle.ordinal()] = 99;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showDropDown.ordinal()] = 100;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showErrorMessage.ordinal()] = 101;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.showInputMessage.ordinal()] = 102;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.autoFilter` takes 103, independent of `SheetElement.autoFilter` at
            // 9.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.autoFilter.ordinal()] = 103;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.deleteColumns.ordinal()] = 104;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.deleteRows.ordinal()] = 105;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.formatCells.ordinal()] = 106;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.formatColumns.ordinal()] = 107;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.formatRows.ordinal()] = 108;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.insertColumns.ordinal()] = 109;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.insertHyperlinks.ordinal()] = 110;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.insertRows.ordinal()] = 111;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.objects.ordinal()] = 112;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.password.ordinal()] = 113;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.pivotTables.ordinal()] = 114;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.scenarios.ordinal()] = 115;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.selectLockedCells.ordinal()] = 116;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.selectUnlockedCells.ordinal()] = 117;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.sheet.ordinal()] = 118;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.sort.ordinal()] = 119;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `SheetAttribute.name` is 120, the third numbering of this spelling in the class
            // after 1 and 39.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.name.ordinal()] = 120;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // `shapeId` is the last assignment, at 121, and the block ends after it. Every slot
            // not written above keeps 0 from array creation; no assignment ever stores 0. Once
            // initialization returns, all eight tables hold their final numbers unless other code
            // in the package writes to them.
            sheetAttrIndex[SpreadsheetXmlSchema.SheetAttribute.shapeId.ordinal()] = 121;
        } catch (NoSuchFieldError ignored) {
        }

    }
}
