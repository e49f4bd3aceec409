/*
 * Holds a picture's size, offset, scale, lock and print settings, each guarded by a set flag.
 * captureState fills the fields from a picture cell and sets every flag, checkChanges clears the
 * flag of each attribute that no longer matches the cell, and applyTo writes back only flagged
 * attributes. Lengths are stored as the environment's units divided by 12700 and multiplied back,
 * rounding half up, when applied.
 */
package com.mirafen.drawing;

import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.model.PropertyFormat;
import com.mirafen.model.PropertySet;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Span;

/**
 * Formatting of a picture object.
 * The sizing and scaling of a picture are represented
 * as properties on this object.
 *
 */
public class PictureSizing 
	extends PropertyFormat
	implements PictureProperty{
	
	protected boolean lockPosition, lockSize;
	/**
	 * scaleX and scaleY are percentages, so 100 leaves a size unchanged; mode is the value applied
	 * under PRINT_FLAG.
	 */
	protected int mode, scaleX, scaleY;
	/**
	 * captureState fills currentHeight from the clip span's width and originalWidth from its
	 * height, and currentWidth and originalHeight from the offset span's width and height; applyTo
	 * and checkChanges keep the same pairing.
	 */
	protected double originalWidth, originalHeight;
	protected double currentWidth, currentHeight;
	
	/**
	 * Create a new formatting object for a picture.
	 */	
	public PictureSizing(FillContainer context){
		super(context);
		resetDefaults();
	}
	
	@Override
	public CellArray newInstance(CopyInfo context){
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void copy(CopyableValue fromValue, CopyInfo context){
		throw new UnsupportedOperationException();
	}	
	
	@Override
	public void resetDefaults(){
		super.resetDefaults(); 
		scaleX = 100;
		scaleY = 100;
	}
	
	@Override
	public void validateKey(PropertySet.Key key) 
		throws BadArgumentException{
		// Only PictureProperty keys are accepted; any other key type fails with
		// BadArgumentException.
		if(!(key instanceof PropertyKey)){
			throw new BadArgumentException();
		}
	}
	
	/**
	 * Apply the picture attributes in this object to a picture.
	 * Only the attributes whose flag is set are applied.
	 */	
	public void applyTo(FormattedCell formats){
		 // Sizes are changed only for an eligible, attached cell; otherwise the else branch
		 // applies just the lock flags and mode.
		 if(formats.isEligible() && formats.isAttached()){
		 	long 
		 		newWidth, 
		 		newHeight,
		 		oldWidth, 
		 		oldHeight;
			Rect anchor = new Rect();
			formats.sheet.getEnv().clipBounds(formats.getHyperlink(), anchor);
			oldWidth = anchor.getWidth();
			oldHeight = anchor.getHeight();
		 	newWidth = oldWidth;
		 	newHeight = oldHeight;
		  	if(isSet(WIDTH_SET)){
			 	newHeight = (long) (originalWidth * 12700.0 + 0.5);
			 	// With lockPosition set and no height given, the width follows the anchor's aspect
			 	// ratio: for a 200 by 100 anchor and originalWidth 1.0, newHeight is 12700 and
			 	// newWidth 25400.
			 	if(lockPosition && !isSet(HEIGHT_SET)){
			 		newWidth = (long) ((double) 
			 			anchor.getWidth() / anchor.getHeight() 
			 			* (originalWidth * 12700.0) + 0.5);
			 	}
		  	}
		  	if(isSet(HEIGHT_SET)){
			 	newWidth = (long) (currentHeight * 12700.0 + 0.5);
			 	if(lockPosition && !isSet(WIDTH_SET)){
			 		newHeight = (long) ((double) 
			 			anchor.getHeight() / anchor.getWidth()
			 				* (currentHeight * 12700.0) + 0.5);
			 	}
		  	}
		  	// Scaling applies only to a dimension not set explicitly and truncates: newHeight
		  	// 12700 at scaleX 50 becomes 6350.
		  	if(isSet(SCALE_X)){
		  		if(!isSet(WIDTH_SET)){
		  			newHeight = (newHeight * scaleX) / 100L;
		  		}
		  	}
		  	if(isSet(SCALE_Y)){
		  		if(!isSet(HEIGHT_SET)){
		  			newWidth = (newWidth * scaleY) / 100L;
		  		}
		  	}
		  	// The environment is resized only when a dimension changed, but touch and the flag
		  	// updates always run.
		  	if((newWidth != oldWidth) || (newHeight != oldHeight)){
		  		Anchor handle = formats.getHandle();
		  		formats.sheet.getEnv().setSize(handle, newWidth, newHeight);
		  	}
		  	formats.touch();
		 	if(isSet(LOCK_POSITION)){
		 		formats.setFlag((short) 120, lockPosition);
		 	}
		  	if(isSet(LOCK_SIZE)){
		 		formats.setFlag((short) 827, lockSize);
		 	}
		  	if(isSet(PRINT_FLAG)){
		 		formats.setFloat((short) 4, mode);
		 	}
		  	formats.notifyRefs();
		 }
		 else{
		 	if(isSet(LOCK_POSITION)){
		 		formats.setFlag((short) 120, lockPosition);
		 	}
		  	if(isSet(LOCK_SIZE)){
		 		formats.setFlag((short) 827, lockSize);
		 	}
		  	if(isSet(PRINT_FLAG)){
		 		formats.setFloat((short) 4, mode);
		 	}
		  	formats.notifyRefs();
		}
	}
	
	/**
	 * Initialize the attributes in the picture format object
	 * from the current state of <code>formats</code>.
	 */	
	public void captureState(FormattedCell formats){
		if(formats.isEligible() && formats.isAttached()){
			// Every flag is set before the values are read, so a following checkChanges starts
			// with all attributes marked.
			setFlag(WIDTH_SET, true);
			setFlag(HEIGHT_SET, true);
			setFlag(SCALE_X, true);
			setFlag(SCALE_Y, true);
			setFlag(OFFSET_X, true);
			setFlag(OFFSET_Y, true);
			setFlag(LOCK_POSITION, true);
			setFlag(LOCK_SIZE, true);
			setFlag(PRINT_FLAG, true);
			Span span = new Span();
			formats.sheet.getEnv().clipSpan(formats.getHyperlink(), span);
			currentHeight = (double) span.width / 12700.0;
			originalWidth = (double) span.height / 12700.0;
			formats.readOffset(span);
			currentWidth = (double) span.width / 12700.0;
			originalHeight = (double) span.height / 12700.0;
			lockPosition = formats.getBit((short) 120);
		 	lockSize = formats.getBit((short) 827);
		 	mode = (int) formats.getFloat((short) 4);
		 }
	}
	
	/**
	 * Detect all changes between this object and a 
	 * format object. A set flag stays set only where the
	 * attribute is unchanged.
	 */	 
	public void checkChanges(FormattedCell formats){
		if(formats.isEligible() && formats.isAttached()){
			Span size = new Span();
			formats.sheet.getEnv().clipSpan(formats.getHyperlink(), size);
			if(isSet(WIDTH_SET)){
				setFlag(WIDTH_SET, originalWidth == (double) size.height / 12700.0);
			}
			if(isSet(HEIGHT_SET)){
				setFlag(HEIGHT_SET, currentHeight == (double) size.width / 12700.0);
			}
			formats.readOffset(size);
			// The OFFSET flags are settled before the SCALE flags below, which copy them when bit
			// 827 is set on the cell.
			if(isSet(OFFSET_X)){
				setFlag(OFFSET_X, originalHeight == (double) size.height / 12700.0);
			}
			if(isSet(OFFSET_Y)){
				setFlag(OFFSET_Y, currentWidth == (double) size.width / 12700.0);
			}
			if(isSet(SCALE_X)){
				setFlag(SCALE_X, formats.getBit((short) 827)
					? isSet(OFFSET_X) : true);
			}
			if(isSet(SCALE_Y)){
				setFlag(SCALE_Y, formats.getBit((short) 827)
					? isSet(OFFSET_Y) : true);
			}
			if(isSet(LOCK_POSITION)){
				setFlag(LOCK_POSITION, lockPosition == formats.getBit((short) 120));
			}
			if(isSet(LOCK_SIZE)){
				setFlag(LOCK_SIZE, lockSize == formats.getBit((short) 827));
			}
			if(isSet(PRINT_FLAG)){
				setFlag(PRINT_FLAG, mode == (int) formats.getFloat((short) 4));
			}
		}
	}
}
