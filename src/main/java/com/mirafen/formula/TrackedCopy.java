/*
 * Routes the copy, instance and dispose lifecycle of a value through a CopyTracker. The final
 * public entry points hand the tracker this object and a shared static Hooks adapter, and the
 * tracker calls back through the hooks into protected methods that subclasses override to react to
 * or veto copies. Superclass behaviour runs only through newInstanceBase, copyBase and
 * disposeBase, which are reached through the hooks. Every hook casts its argument to TrackedCopy,
 * so only TrackedCopy nodes may be handed to the tracker.
 */
package com.mirafen.formula;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyTracker;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.TrackedElement;
import com.mirafen.collation.TrackedNode;

public class TrackedCopy extends CellTypeFlags implements TrackedNode {
	/**
	 * One tracker per instance; the hooks reach it through trackerOf.
	 */
	private final CopyTracker helper = new CopyTracker();

	/**
	 * Holds no state and is shared by all instances; each callback casts the element or target and
	 * forwards to the matching method.
	 */
	private static CopyTracker.Hooks hooks = new CopyTracker.Hooks() {
		@Override
		public CopyTracker trackerOf(TrackedNode element) {
        	return ((TrackedCopy) element).helper;
		}

        @Override
        public void onCopy(TrackedElement element, TrackedNode target, CopyInfo context, boolean checked) {
        	((TrackedCopy) element).onCopy(target, context, checked);
        }

        @Override
        public boolean rejectCopy(TrackedElement element, CopyInfo context) {
        	return ((TrackedCopy) element).rejectCopy(context);
        }

        @Override
        public TrackedNode createCopy(TrackedElement element, CopyInfo context) {
        	return ((TrackedCopy) element).createCopy(context);
        }

        @Override
        public void copyBase(CopyableValue source, TrackedNode target, CopyInfo context) {
        	((TrackedCopy) target).copyBase(source, context);
        }

        @Override
        public CellArray newInstanceBase(TrackedElement element, CopyInfo context) {
        	return ((TrackedCopy) element).newInstanceBase(context);
        }

        @Override
        public void onCopied(CopyableValue source, TrackedNode target, CopyInfo context) {
        	((TrackedCopy) target).onCopied(source, context);
        }

        @Override
        public void disposeBase(TrackedElement element) {
        	((TrackedCopy) element).disposeBase();
        }
	};

	@Override
	protected void assertValidImpl() { }

	public final boolean checkCopy(CopyInfo context) {
		return helper.check(this, context, hooks);
	}

	public TrackedElement newCopy(CopyInfo context) {
		return helper.newCopy(this, context, hooks);
	}

	protected final void copyInto(TrackedElement target, CopyInfo context, boolean checked) {
		helper.copyTo(this, (TrackedNode) target, context, checked, hooks);
	}

	/**
	 * Always asks for a checked copy; subclasses that need an unchecked one call copyInto with
	 * false.
	 */
	public final void copyTo(TrackedElement target, CopyInfo context) {
		copyInto(target, context, true);
	}

    protected void onCopy(TrackedElement target, CopyInfo context, boolean checked) {
    }

    /**
     * An instance that reports itself skipped is returned unchanged by newInstance and ignored as
     * a source by copy.
     */
    protected boolean isSkipped(CopyInfo context) { return false; }

    protected boolean rejectCopy(CopyInfo context) { return false; }
    
    protected TrackedNode createCopy(CopyInfo context) { return null; }

    protected CellArray newInstanceBase(CopyInfo context) {
    	return super.newInstance(context);
    }

	@Override
	public final CellArray newInstance(CopyInfo context) {
		return isSkipped(context) ? this : helper.newInstance(this, context, hooks);
	}

	/**
	 * Final, so subclasses cannot replace cloning; the superclass behaviour is kept.
	 */
	@Override
	protected final CopyableValue _clone(CopyInfo context) {
		return super._clone(context);
	}
	@Override
	public final void copy(CopyableValue source, CopyInfo context) {
		TrackedCopy copy = (TrackedCopy) source;
		// The source's own skip rule decides, and the source's tracker is passed along with this
		// target.
		if(copy.isSkipped(context)) return;
		helper.copy(copy, this, copy.helper, context, hooks);
	}
	
    protected void onCopied(CopyableValue source, CopyInfo context) { }

	protected void copyBase(CopyableValue source, CopyInfo context) {
		super.copy(source, context);
	}

	@Override
	public final void dispose() {
		 // Superclass disposal is reached only through the disposeBase hook.
		 helper.dispose(this, hooks);
	}
	
	protected void disposeBase() {
		super.dispose();
	}
}
