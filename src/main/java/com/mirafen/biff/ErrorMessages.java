/*
 * Supplies message strings looked up by resource id, with one ErrorMessages instance per back-end
 * id. Those instances are shared through a static pool and registered with a CollationSource when
 * that source did not already hold one. Callers go through forContext or forContextAt: the
 * source's own cache is tried first, then the pool, and only then is a new instance built and
 * added to both. getMessage turns an id into an index with findIndex and reads the static messages
 * table, so all instances read the same table. messageKeys lists the resource key names in a fixed
 * order.
 */
package com.mirafen.biff;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.InstanceFactory;
import com.mirafen.core.InstanceCache;
import com.mirafen.core.LocalizedResource;

public class ErrorMessages
        extends LocalizedResource
        implements LocalizedResource.MessageLookup
{
    @Override
    public String getMessage(int rscId)
    {
        // index of the message for rscId; negative when there is none
        int index = findIndex(rscId, 0x40000000);
        // An id with no entry gives null rather than an exception, so callers have to check the
        // result.
        return index >= 0 ? messages[index] : null;
    }

    /**
     * Hands the static poolSize to the base; static fields are set in textual order during class
     * initialization, before any instance is built from outside the class.
     */
    public ErrorMessages() { super(poolSize); }

    public static ErrorMessages forContext(CollationSource czz)
    {
        // A null source maps to back-end id 0, which forContextAt then replaces.
        return forContextAt(czz, czz != null ? czz.getBackEndId() : 0);
    }

    public static ErrorMessages forContextAt(CollationSource czz, int backEndId)
    {
        // A zero id is replaced by the count FormulaCodec reports; for example, with a count of 3,
        // a zero id is served by the instance for id 3.
        if (backEndId == 0) backEndId = FormulaCodec.backendCount();

        Object czzn = null;
        // The source's own cache is tried first and needs no lock; with a null source this step is
        // skipped.
        CollationBase inst = czz != null ? czz.findInstance(poolSize, 0, backEndId) : null;
        if (inst == null) {
            // Lookup, creation and registration all run under the pool's lock, so no other thread
            // can search the pool between this thread's miss and its register call.
            synchronized(pool) {
                inst = pool.findInstance(0, backEndId);
                if (inst == null) {
                    try {
                        // Any Throwable from the factory falls back to the plain constructor,
                        // including a ClassCastException from this cast when the factory returns
                        // another type.
                        inst = (ErrorMessages) InstanceFactory.create(ErrorMessages.class, backEndId);
                    } catch (Throwable ignore) {
                        inst = new ErrorMessages();
                    }
                    // The id is set on both creation paths, so the instance carries the back-end
                    // id it was made for.
                    inst.backEndId = backEndId;
                    pool.register(inst);
                }
            }
            // register the instance with the source
            if (czz != null) czz.register(inst);
        }
        // An instance found in the source's cache is returned as is; one taken from the pool or
        // newly made has been registered with the source first.
        return (ErrorMessages) inst;
    }

    /**
     * Empty strings hold slots that have no key, so each later key keeps its position.
     */
    protected final static String[] messageKeys = {
        "rscCorruptFile",
        "rscUnexpectedEOF",
        "rscUnsupportedExcelFeature",
        "",
        "rscUnableToOverwrite",
        "rscUnsupportedOldFileFormat",
        "rscUnableToReadBook",
        "rscUnlocatedError",
        "rscUnlocatedErrorNoSource",
        "rscDuplicateSheetName",
        "rscDuplicateCodeName",
        "rscFreezePanesConflict",
        "rscLockedCells",
        "rscSheetIsProtected",
        "rscPartialMergedCell",
        "rscPartialArrayFormula",

        "rscNoMultipleSheets",
        "",
        "rscInsertShiftOffWorkbook",
        "rscOnlyOneArea",
        "rscPasteOverflowsSheet",
        "rscBadExtractRange",
        "rscReportPreviewException",
        "rscBookIsProtected",
        "",

        "rscValidationFailed",

        "rscOnlyOneCell",
        "rscLastSheet",
        "rscCopyPasteOverlap",

        "rscIllegalRange",
        "rscDuplicateObjectName",
        "rscErrorInvalidObjectType",
        "rscNoFormulaWithValidationRule",
        "rscValidationRuleFailed",
        "rscBadValidationRule",
        "rscInvalidSheetName",
        "rscInvalidCodeName",
        "rscNoSingleRowColumnSource",
        "rscMissingRowFieldName",
        "rscMissingColumnFieldName",
        "rscInvalidSourceReference",
        "rscMatrixScriptError",
        "rscBadOrMissingExcelTemplate",
        "rscOdaNotConfigured",
        "rscSheetsMustBeAdjacent",
        "rscCannotDeleteLastSheet",

        "rscAutoFillItems1",
        "rscAutoFillItems2",
        "rscAutoFillItems3",
        "rscAutoFillItems4",
        "rscAutoFillItems5",
        "rscAutoFillItems6",
        "rscAutoFillItems7",
        "rscAutoFillItems8",
        "rscAutoFillItems9",
        "rscAutoFillItems10",
        "rscAutoFillItems11",
        "rscAutoFillItems12",
        "rscUnsupportedSheetType",
        "rscUnsupportedVBModule",
        "rscUnsupportedMacroSheet",
        "rscHiddenFormat",

        "rscCaptionHeaderText",
        "rscConfirmClearSelectedCells",
        "rscCaptionClearSelectedCells",
        "rscConfirmClearSelectedObjects",
        "rscCaptionClearSelectedObjects",
        "rscCaptionCellText",
        "rscCopyFormatsOverlappingRanges",
        "rscCopyingFormatsNewCells",
        "rscCaptionFormatPainter",
        "rscSheetNamePrompt",
        "rscMoveSheet",
        "rscCopySheet",
        "rscInsertWorksheet",
        "rscRenameSheet",

        "rscNoScriptOnRootSection",
        "rscNoScriptOnLeafSection",
        "rscNoScriptOnMultipleSections",
        "rscNoSectionSelected",

        "rscAutoFilterAll",
        "rscAutoFilterTop10",
        "rscAutoFilterCustom",
        "rscAutoFilterBlanks",
        "rscAutoFilterNonBlanks",
        "rscObjButtonText",
        "rscObjCheckBoxText",
        "rscObjRadioButtonText",

        "rscDefaultPrintHeader",
        "rscDefaultPrintFooter",

        "rscUndoEdit",
        "rscUndoEntry",
        "rscUndoArrayFormulaEntry",
        "rscUndoRowHeight",
        "rscUndoColumnWidth",
        "rscUndoFillRange",
        "rscUndoFillDown",
        "rscUndoFillRight",
        "rscUndoCopyRange",
        "rscUndoMoveRange",
        "rscUndoClearRange",
        "rscUndoFormatCells",
        "rscUndoCreateObject",
        "rscUndoEditObject",
        "rscUndoDeleteObject",
        "rscUndoEditSection",

        "",
        "rscEditCopy",
        "rscEditPaste",
        "rscEditPasteSpecial",

        "rscRange",
        "rscHeader",
        "rscDetail",
        "rscFooter",
        "",
        "rscParameter"
    };

    protected final static String[] noStrings = new String[0];

    /**
     * Read by getMessage at the index findIndex returns; being private and static, it is shared by
     * every instance.
     */
    private static final String[] messages = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    };

    /**
     * Computed once during class initialization and used both by each constructor call and by the
     * source lookup in forContextAt.
     */
    private static int poolSize = computePoolSize();
    /**
     * Process-wide cache across all sources; forContextAt reads and fills it only while holding
     * its lock.
     */
    private static InstanceCache pool = new InstanceCache(4);
}
