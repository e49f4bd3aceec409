package com.mirafen.collation;

/**
 * The visit of one object while it takes the state of another (a copy made with copyFrom): it
 * says whether the copy is made in place, registers references that map to each other, and
 * merges the fields of the source into those of the target (Merger).
 */
public class CopyVisitor {
	private final CopyInfo info;
	private final Merger merger = new Merger();
	private final References references = new References();

	public CopyVisitor(CopyInfo info) {
		this.info = info;
	}

	/** true if the target takes the state of the source in place (both stay) */
	public boolean isInPlace() {
		return info != null && info.isInPlace();
	}

	public Merger getMerger() {
		return merger;
	}

	public References getReferences() {
		return references;
	}

	/**
	 * Registers objects of the source as standing for objects of the target.
	 */
	public class References {
		/** from is the object of the source that to stands for in the target */
		public void mapReference(Object from, Object to, CopyInfo copyInfo) {
			if (from != null && to != null && copyInfo != null && !copyInfo.hasCopy(from))
				copyInfo.register(from, to);
		}
	}

	/**
	 * Merges the fields of the source into the target.
	 */
	public class Merger {
		/** the target takes the state of the source */
		public void merge(CopyableValue source, CellArray target, CopyInfo copyInfo) {
			if (source != null && target != null)
				target.copy(source, copyInfo);
		}

		public int merge(int source, int target, CopyInfo copyInfo) {
			return source;
		}

		public int[] merge(int[] source, int[] target, CopyInfo copyInfo) {
			if (source == null)
				return null;
			if (target == null || target.length != source.length)
				target = new int[source.length];
			System.arraycopy(source, 0, target, 0, source.length);
			return target;
		}

		/**
		 * The target list holds the copies of the elements of the source list (an element
		 * without a copy under copyInfo is copied now).
		 */
		public void mergeList(NestedArray source, NestedArray target, CopyInfo copyInfo) {
			target.clear();
			for (int i = 0; i < source.size(); i++) {
				Object element = source.get(i);
				if (element instanceof CopyableValue)
					element = ((CopyableValue) element).clone(copyInfo);
				target.add(element);
			}
		}
	}
}
