package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;

/**
 * Used as a parameter to cloning.
 */
public class CopyContext extends EditorAbstractBinding {

	private boolean suppressed;
	
	private boolean ready;
	
	private boolean finished;
    
    private boolean enabled = true;

	private RangeSet cache;

	public CopyContext() {

		this((CopyInfo) null);

	}

	/**
	 * Wrapping an existing CopyInfo marks the context ready.
	 */
	protected CopyContext(CopyInfo handler) {

		super(handler);

		this.ready = true;

	}

	public CopyContext(Workbook source, Workbook target) {

		super(source, target);

	}

	public CopyContext(Sheet2 source, Sheet2 target) {

		super(source, target);

	}

	public boolean isChanged() {
		
		return isSourceSame() &&
				getSourceRange() !=
				getTargetRange();
		
	}
	
	public void markFinished() {

		this.finished = true;

	}
	
	public boolean isFinished() {
		
		return this.finished;
		
	}

	public void setCache(RangeSet pCache) {

		this.cache = pCache;

	}

	/**
	 * The low 14 bits hold the type; of() puts move and fill in the top two bits. With flags
	 * -32768 the masked value is 0, which is neither type.
	 */
	public boolean isTypeTwo() {
		
		return ((getFlags() & 0x3fff) == 2);
		
	}

	public boolean isTypeThree() {
		
		return ((getFlags() & 0x3fff) == 3);
		
	}

	public boolean isSuppressed() {

		return this.suppressed;

	}

	public boolean setSuppressed(boolean suppressed) {

		this.suppressed = suppressed;

		return this.suppressed;

	}

	public RangeSet getCache() {

		return this.cache;

	}

	/**
	 * A context passed in is returned unchanged, so its flags are kept. Otherwise move sets
	 * -32768, fill 16384 and neither 0; move wins over fill.
	 */
	public static CopyContext of(CopyInfo params,
			com.mirafen.drawing.Sheet pPageTarget) {

		// if parameter is already an output context,
		// then return it.
		if (params instanceof CopyContext) {

			return (CopyContext) params;

		}

		CopyContext context = new CopyContext(params);

    if (pPageTarget != null && 
			(pPageTarget.getEnv() !=
				((com.mirafen.drawing.Sheet)pPageTarget.getCopy(params)).getEnv())) 
		{
			
			context.bindCells(Sheet2.fromHandle(((com.mirafen.drawing.Sheet)pPageTarget.getCopy(params)).getEnv()),
			Sheet2.fromHandle(pPageTarget.getEnv()));
			
		}
		
		context.setFlags(params.isMove() ? (short) -32768 :
		((short) (params.isFill() ? 16384 : 0)));

		return context;

	}
	
	/**
	 * False when there is no target workbook or no recalc engine.
	 */
	public boolean isCalculating() {
		 
		Workbook model = getTargetRange();
		
		if (model != null) {
			
			SheetEvents pEngine = model.getRecalcEngine();
			
			if (pEngine != null) {
				
				return pEngine.isRecalculating();
				
			}
			
		}
		
		return false;
		
	}


	// ---- scopes: copies registered inside a round or a nested scope are forgotten at its end

	private java.util.ArrayList scopes;

	@Override
	public void register(Object original, Object copy) {
		super.register(original, copy);
		if (scopes != null && !scopes.isEmpty())
			((java.util.ArrayList) scopes.get(scopes.size() - 1)).add(original);
	}

	private void openScope() {
		if (scopes == null)
			scopes = new java.util.ArrayList();
		scopes.add(new java.util.ArrayList());
	}

	private void closeScope() {
		java.util.ArrayList originals = (java.util.ArrayList) scopes.remove(scopes.size() - 1);
		for (int i = 0; i < originals.size(); i++)
			forget(originals.get(i));
	}

	/**
	 * Starts one tile of a range copy: the records copied in it are copied anew for the next tile.
	 */
	public void beginRound() {
		openScope();
	}

	public void endRound() {
		closeScope();
	}

	/**
	 * Starts the copy of one sheet view inside the copy of a sheet.
	 */
	public void beginNested() {
		openScope();
	}

	public void endNested() {
		closeScope();
	}

	/**
	 * Starts the copy of one selection model inside the copy of a workbook.
	 */
	public void begin() {
		openScope();
	}

	public void end() {
		closeScope();
	}

	// ---- what is bound: the source and target workbooks and sheets

	/**
	 * Binds the target and the source workbook (target first).
	 */
	public void bind(Workbook target, Workbook source) {
		bindRanges(target, source);
	}

	/**
	 * Records target as the copy of source and binds the two sheets; in a workbook copy, which has
	 * bound the workbooks already, only the sheets (the copies of its parts belong to target).
	 */
	public void registerPair(Sheet2 target, Sheet2 source) {
		if (getCopy(source) == null)
			register(source, target);
		if (getTargetCell() == null && isTargetNull())
			bindCells(target, source);
		else {
			targetCell = target;
			sourceCell = source;
		}
	}

	/**
	 * The content of the source is taken over: it is moved, not copied.
	 */
	public void markAbsorb() {
		setOption(MOVE, true);
	}

	public Sheet2 getTargetSheet() {
		return getTargetCell();
	}

	public Sheet2 getSheet() {
		return getTargetCell();
	}

	public Sheet2 getTarget() {
		return getTargetCell();
	}

	public Sheet2 getCurrentSheet() {
		return getTargetCell();
	}

	public boolean hasTargetSheet() {
		return getTargetCell() != null;
	}

	public boolean hasSheet() {
		return getTargetCell() != null;
	}

	public Sheet2 getSourceSheet() {
		return getSourceCell();
	}

	public Workbook getTargetBook() {
		return getTargetRange();
	}

	public Workbook getBook() {
		return getTargetRange();
	}

	public Workbook getWorkbook() {
		return getTargetRange();
	}

	public Workbook getSourceBook() {
		return getSourceRange();
	}

	public boolean hasTargetBook() {
		return !isTargetNull();
	}

	// ---- kinds of copy

	/**
	 * The copy goes into another workbook.
	 */
	public boolean isCrossBook() {
		return getTargetRange() != null && getSourceRange() != getTargetRange();
	}

	/**
	 * The copy goes into another sheet.
	 */
	public boolean isCrossSheet() {
		return getTargetCell() != null && getSourceCell() != getTargetCell();
	}

	/**
	 * Source and target are the same workbook and sheet: references stay as they are.
	 */
	public boolean isIdentity() {
		return getSourceRange() == getTargetRange() && getSourceCell() == getTargetCell();
	}

	/**
	 * Only the cells of the ranges (getRanges) are copied.
	 */
	public boolean isRangeCopy() {
		return cache != null;
	}

	/**
	 * A whole sheet is copied.
	 */
	public boolean isSheetCopy() {
		return getTargetCell() != null && !isRangeCopy();
	}

	public boolean isSheetMove() {
		return isSheetCopy() && isMove();
	}

	/**
	 * A whole workbook is copied.
	 */
	public boolean isBookCopy() {
		return getTargetRange() != null && getTargetCell() == null && !isRangeCopy();
	}

	public boolean copiesRows() {
		return isRangeCopy();
	}

	/**
	 * The rows of the ranges replace those of the target (a restore or a fill); otherwise only rows
	 * the target lacks are taken.
	 */
	public boolean overwrites() {
		return isCellCopy();
	}

	/**
	 * A saving range copy keeps the ranges it was copied from, and the restoring copy uses them.
	 */
	public boolean recordsSources() {
		return isClone() && isRangeCopy();
	}

	public boolean reusesSources() {
		return isCellCopy() && isRangeCopy();
	}

	public boolean needsCopy() {
		return isCrossBook();
	}

	public boolean copyAll() {
		return isCrossBook();
	}

	public boolean isDeep() {
		return !isShallow();
	}

	public boolean isDeepCopy() {
		return !isShallow();
	}

	public boolean isPartial() {
		return !coversAll();
	}

	public boolean isShared() {
		return isSharedCopy();
	}

	public boolean isLocal() {
		return getSourceRange() == getTargetRange();
	}

	public boolean isRemote() {
		return isCrossBook();
	}

	public boolean isCopying() {
		return !isIdentity();
	}

	public boolean isSingle() {
		return getSourceCell() != null;
	}

	public boolean isPending() {
		return isLazy();
	}

	public boolean isTranslating() {
		return isCrossBook();
	}

	public boolean keepsBookName() {
		return isCrossBook();
	}

	public boolean keepsSheetName() {
		return isCrossSheet();
	}

	public boolean usesTargetEngine() {
		return isCrossBook();
	}

	public boolean remapsBook() {
		return isCrossBook();
	}

	public boolean replacesBook() {
		return isCrossBook();
	}

	public boolean replacesSheet() {
		return isCrossSheet();
	}

	public boolean isReady() {
		return ready;
	}

	// ---- suppression of events while a copy adds names

	/**
	 * Suppresses events and gives the state before.
	 */
	public boolean saveState() {
		boolean old = suppressed;
		suppressed = true;
		return old;
	}

	/**
	 * Sets the suppression back to state and gives it.
	 */
	public boolean restoreState(boolean state) {
		return setSuppressed(state);
	}

	// ---- other names of of()

	public static CopyContext create(CopyInfo params, com.mirafen.drawing.Sheet target) {
		return of(params, target);
	}

	public static CopyContext wrap(CopyInfo params, com.mirafen.drawing.Sheet target) {
		return of(params, target);
	}

	/**
	 * A new context for one copy; the caller releases it.
	 */
	public static CopyContext obtain() {
		CopyContext context = new CopyContext();
		context.acquire();
		return context;
	}

}
