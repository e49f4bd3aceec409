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
				getSourceRange().document.id !=
				getTargetRange().document.id;
		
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
				((SheetDrawing)pPageTarget.getCopy(params)).getEnv())) 
		{
			
			context.bindCells(Sheet2.fromEnv(((SheetDrawing)pPageTarget.getCopy(params)).getEnv()),
			Sheet2.fromEnv(pPageTarget.getEnv()));
			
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

}
