/*
 * Keeps a growable list of object references whose backing array has a runtime element type, with
 * the element count held apart from the array length. Every count or storage change funnels
 * through setCapacity, which sizes storage through computeCapacity, and through setSize and
 * setElements, which call the onResize and setArray hooks that subclasses override. Copying
 * between arrays is delegated to an ArrayStrategy chosen per element class by StrategyRegistry: a
 * public static s_arrayStrategy field on the class or a supertype, else DefaultArrayStrategy.
 * Lookups are cached per thread and in one shared cache. copy uses the strategy's spliceElements,
 * while assignCopy uses copyElements.
 */
package com.mirafen.collation;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectArray extends AbstractArray implements ArrayLike {
	/**
	 * Walks the elements from index 0, reading one element ahead. Iteration ends at size or at the
	 * first null element, whichever comes first.
	 */
	protected class ElementIterator implements Iterator {
		private int index;
		private Object nextElement;
		private Object lastReturned;

		public void reset(){
			index = 0;
			nextElement = getOrNull(index);
			lastReturned = null;
		}

		public Object next(){
			lastReturned = nextElement;
			if(lastReturned == null)
				throw new NoSuchElementException();
			nextElement = getOrNull(++index);
			return lastReturned;
		}

		public boolean hasNext(){
			return nextElement != null;
		}

		/**
		 * Removes the last returned element by identity and steps index back, so the read-ahead
		 * stays in line. From [A,B,C], after next() returns A (index 1, B read ahead), remove
		 * leaves [B,C] with index 0, and next() then returns B and reads C.
		 */
		public void remove(){
			if(lastReturned == null)
				throw new IllegalStateException();
			remove2(lastReturned);
			--index;
		}
		
		protected ElementIterator(){
			reset();
		}
	}

	/**
	 * Per-element-type copy policy. getStrategy gives the instance an array keeps, growSize gives
	 * the count copyInto asks for, spliceElements copies element by element for copy and deepCopy,
	 * and copyElements transfers references for assignCopy.
	 */
	public interface ArrayStrategy {
		ArrayStrategy getStrategy();
		int growSize(int required, int current, CopyInfo info);
		void spliceElements(Object[] source, Object[] dest, int amount, ObjectArray destArray, int destIndex, CopyInfo info);
		void copyElements(Object[] source, Object[] dest, int amount, ObjectArray destArray, int destIndex, CopyInfo info);
	}

	public static class DefaultArrayStrategy implements ArrayStrategy {
		public ArrayStrategy getStrategy(){
			return this;
		}

		public int growSize(int required, int current, CopyInfo info){
			return required;
		}

		/**
		 * Copies the elements themselves: a copyable element is copied into the element of the
		 * same class already in dest, or replaced by its copy under info; other elements are
		 * shared.
		 */
		public void spliceElements(Object[] source, Object[] dest, int amount, ObjectArray destArray, int destIndex, CopyInfo info){
			for(int i = 0; i < amount; i++){
				Object element = source[i];
				// The held != element test means a slot that already holds the same reference, as
				// after deepCopy's copyFrom, goes to the clone branch. An element that info
				// already has a copy of goes there too.
				Object held = dest[i];
				if(element instanceof CellArray && held != null && held != element
					&& held.getClass() == element.getClass() && (info == null || !info.hasCopy(element))){
					((CellArray)held).copy((CellArray)element, info);
					if(info != null)
						info.register(element, held);
				}
				else if(element instanceof CopyableValue)
					dest[i] = ((CopyableValue)element).clone(info);
				else
					dest[i] = element;
			}
		}

		public void copyElements(Object[] source, Object[] dest, int amount, ObjectArray destArray, int destIndex, CopyInfo info){
			// Shares references in the first amount slots; the destArray, destIndex and info
			// arguments are not used.
			System.arraycopy(source, 0, dest, 0, amount);			
		}

		private static Class[] EMPTY_CLASSES = new Class[0];
	}

	/**
	 * One shared registry holds the combined cache, guarded by its own lock. Each thread uses a
	 * registry from threadLocal that starts as a copy of that cache, so a lookup already cached by
	 * the thread takes no lock.
	 */
	private static class StrategyRegistry {
		static StrategyRegistry shared = new StrategyRegistry();
		static ValueFactory defaultFactory = new ValueFactory(){
			@Override
			protected synchronized Object create(CollationSource source) {
				return new StrategyRegistry(shared);
			}
		};
		static ThreadLocal threadLocal = new ThreadLocal(){
			@Override
			protected synchronized Object initialValue(){
				return new StrategyRegistry(shared);
			}
		};
		
		final HashMap cache = new HashMap();
		private final DefaultArrayStrategy defaultStrategy;

		/**
		 * Looks up the strategy for a class: a public static "s_arrayStrategy"
		 * field declared by the class itself, else the strategy inherited from
		 * its superclass or interfaces, else the default strategy.
		 */
		ArrayStrategy strategyFor(Class type){
			Object strategy;

			if(type == null)
				return defaultStrategy;
			try {
				// A miss here is retried in the shared cache under the shared lock, and only then
				// resolved by reflection; the answer goes into both caches.
				if((strategy = cache.get(type)) == null){
					synchronized(shared){
						if(this != shared)
							strategy = shared.cache.get(type);
						if(strategy == null){
							// getFields also lists inherited public fields, so the declaring-class
							// test keeps only the type's own s_arrayStrategy, and its static value
							// is read with a null target.
							Field[] fields = type.getFields();
							for(int i=0; i < fields.length && strategy == null;i++){
								Field field = fields[i];
								if(field.getName().equals("s_arrayStrategy")
									&& field.getDeclaringClass() == type)
									strategy = field.get(null);
							}
							if(strategy == null){
								Class parent, updateSubClass = null;
								Class[] interfaces = type.getInterfaces();
								// The first pass, with i == interfaces.length, takes the
								// superclass; the interfaces follow from last to first, each
								// resolved recursively and cached.
								for(int i = interfaces.length; i >= 0; i--){
									parent = i < interfaces.length
										? interfaces[i]
										: type.getSuperclass();
									if(parent != null){
										ArrayStrategy other = strategyFor(parent);
										if(other != defaultStrategy){
											// A strategy is ranked by the class its implementation
											// is nested in. One nested in a subclass of the
											// current pick replaces it, one nested in a superclass
											// is ignored, and an unrelated one makes the lookup
											// ambiguous. Strategies nested in P and in a subclass
											// Q of P give Q's, in either order.
											Class otherClass = other.getClass().getDeclaringClass();
											if(strategy == null || updateSubClass.isAssignableFrom(otherClass)){
												strategy = other;
												updateSubClass = otherClass;
											} else if (!otherClass.isAssignableFrom(updateSubClass))
												// throw a nice exception, we have two unrelated subclasses
												throw new InstantiationException("Ambiguous Strategy implementations for " + type.getName() + "  (Inherits from both " + otherClass.getName() + " and " + updateSubClass.getName() + ")");
										}
									}
								}
								if(strategy == null)
									strategy = defaultStrategy;
							}
							shared.cache.put(type, strategy);
						}
						cache.put(type, strategy);
					}
				}
				return (ArrayStrategy)strategy;
			}
			catch(InstantiationException e){
				throw new UndeclaredThrowableException(e);
			}
			catch(IllegalAccessException e){
				throw new UndeclaredThrowableException(e);
			}
		}
		StrategyRegistry(){
			super();
			defaultStrategy = new DefaultArrayStrategy();
		}
		// shallow copy of another registry's cache
		StrategyRegistry(StrategyRegistry copy){
			synchronized(shared){
				cache.putAll(copy.cache);
			}
			defaultStrategy = copy.defaultStrategy;
		}
	}

	private final ArrayStrategy strategy;

	public ObjectArray(Class type){
		this(type, findStrategy(type));
	}
	/**
	 * Takes the source's strategy and element type but starts with no elements and no slots; the
	 * source's elements are not transferred here.
	 */
	public ObjectArray(ObjectArray other, CopyInfo info){
		super(other, info);
		strategy = other.strategy.getStrategy();
		initialize(other.elements.getClass().getComponentType(), 0);
	}
	public ObjectArray(Class type, int capacity){
		this(type, capacity, findStrategy(type), false);
	}
	public ObjectArray(Class type, int capacity, boolean fillSize){
		this(type, capacity, findStrategy(type), fillSize);
	}
	public ObjectArray(Class type, ArrayStrategy strategy){
		this(type, 0, strategy);
	}
	public ObjectArray(Class type, int capacity, ArrayStrategy arrayStrategy) {
		this(type, capacity, arrayStrategy, false);
	}
	/**
	 * initialize sizes storage through computeCapacity, so on a new array a request of 2 becomes 4
	 * slots and a request of 10 stays 10. fillSize sets the count to the requested capacity, with
	 * null elements.
	 */
	public ObjectArray(Class type, int capacity, ArrayStrategy arrayStrategy, boolean fillSize) {
		strategy = arrayStrategy.getStrategy();
		initialize(type, capacity);
		setSize(fillSize ? capacity : 0);
	}

	private static ArrayStrategy findStrategy(Class type){
		return ((StrategyRegistry)StrategyRegistry.threadLocal.get()).strategyFor(type);
	}

	final protected ArrayStrategy getStrategy(){
		return strategy;
	}

	public Object[] getElements(){
		return elements;
	}

	public Object[] toObjectArray(){
		Object[] copy = (Object[])Array.newInstance(elements.getClass().getComponentType(), size);

		System.arraycopy(elements, 0, copy, 0, size);
		return copy;
	}
	/**
	 * setCapacity raises the count to index + 1, so the element lands in the new last slot: on
	 * size 3 it goes to index 3 and the size becomes 4.
	 */
	public int append(Object object){
		int index = size;
		setCapacity(index + 1, false);
		elements[index] = object;
		return index;
	}
	public boolean isFixedSize(){
		return false;
	}
	/**
	 * Inserts rather than overwrites, moving later elements up one. Past the end, the count grows
	 * to index + 1 with nulls between: on size 3, setAt(x, 5) gives size 6 with slots 3 and 4
	 * null.
	 */
	public void setAt(Object object, int index){
		insertGap(index, 1);
		elements[index] = object;
	}
	public void clearElement(int i){
		if(i < size)
			elements[i] = null;
	}
	public void nullRange(int first, int count){
		first = Math.min(first, elements.length);
		Arrays.fill(elements, first, Math.min(first + count, elements.length), null);
	}
	/**
	 * Unlike reset, which nulls every slot but keeps the storage, clear also swaps in an empty
	 * backing array.
	 */
	public void clear(){
		setSize(0);
		if(elements.length > 0)
			setElements(newElementArray(0));
	}
	public void reset(){
		if(elements != null)
			Arrays.fill(elements, null);
		setSize(0);
	}
	public CellArray newInstance(CopyInfo info){
		return newArray(info);
	}
	/**
	 * Makes the empty array that newInstance returns; subclasses return their own kind.
	 */
	protected CellArray newArray(CopyInfo info){
		// info is not used, and the new array's strategy is looked up again from the component
		// type.
		return new ObjectArray(getComponentType2());
	}
	public ArrayValue createView(CopyInfo info){
		throw new UnsupportedOperationException();
	}
	public void assignFrom(CopyableValue source, CopyInfo info){
		throw new UnsupportedOperationException();
	}
	public boolean containsElement(Object element){
		for(int i = 0; i < size; ++i)
			if(element == elements[i])
				return true;
		return false;
	}
	protected void copyInto(CopyableValue other, CopyInfo copyInfo, boolean copyResize){
		ObjectArray copy = (ObjectArray)other;
		
		// copyInfo is dereferenced only when the source is empty, and an empty source without
		// keepStorage drops this array's storage entirely.
		if(copy.size == 0 && !copyInfo.keepStorage())
			clear();
		else {
			// The default strategy's growSize makes the count equal to the source's. Against a
			// 3-element source, an array of 5 nulls slots 3 and 4, and 3 elements are transferred.
			setCapacity(strategy.growSize(copy.size, size, copyInfo), false);
			if(copyResize)
				strategy.spliceElements(copy.elements, elements, Math.min(size, copy.size), copy, size, copyInfo);
			else
				strategy.copyElements(copy.elements, elements, Math.min(size, copy.size), copy, size, copyInfo);
		}
	}
	public final void copy(CopyableValue other, CopyInfo copyInfo){
		copy(other, copyInfo, true);
	}
	public final void assignCopy(CopyableValue source, CopyInfo copyInfo){
		copy(source, copyInfo, false);
	}
	/**
	 * Both copy (copyResize true) and assignCopy (false) come here; subclasses that copy more
	 * than the elements override this and call it.
	 */
	protected void copy(CopyableValue other, CopyInfo copyInfo, boolean copyResize){
		copyInto(other, copyInfo, copyResize);
	}
	public final CopyableValue duplicate(CopyInfo copyInfo){
		ObjectArray copy = (ObjectArray)newInstance(copyInfo);
		copy.assignCopy(this, copyInfo);
		return copy;
	}
	public void copyFrom(CopyableValue other, CopyInfo info){
		ObjectArray copy = (ObjectArray)other;
		// Sets the count to the source's and transfers references only; info is not used.
		setCapacity(copy.size(), false);
		System.arraycopy(copy.elements, 0, elements, 0, size());
	}
	public final CopyableValue deepCopy(CopyInfo copyInfo){
		ObjectArray copy = (ObjectArray)newInstance(copyInfo);
		// copyFrom first fills the copy with the same references, so
		// DefaultArrayStrategy.spliceElements sees each slot holding its own element and clones
		// each CopyableValue; other elements stay shared.
		copy.copyFrom(this, copyInfo);
		copy.strategy.spliceElements(elements, copy.elements, size, this, copy.size(), copyInfo);
		return copy;
	}
	/**
	 * Moves the tail down by count and nulls the vacated slots: [A,B,C,D,E] with removeRange(1, 2)
	 * becomes [A,D,E], and slots 3 and 4 are cleared.
	 */
	public void removeRange(int first, int count){
		int src = first + count;
		int dst = size - count;
		for(; src < size; ++src)
			elements[src - count] = elements[src];
		while(dst < size)
			elements[dst++] = null;
		setSize(size - count);
	}
	/**
	 * Searches by identity over the first size slots, so a null argument gives -1 even when null
	 * slots exist.
	 */
	public int indexOf(Object element){
		if(element != null)
			for(int i = 0; i < size; i++)
				if(element == elements[i])
					return i;
		return -1;
	}
	public Class getComponentType2(){
		return elements.getClass().getComponentType();
	}
	/**
	 * Returns the index of the first non-null element, size - 1 when all are null, or -1 when the
	 * array is empty: [null, null, A] gives 2 and [null, null] gives 1.
	 */
	public int firstNullIndex(){
		// skips leading null entries
		int index = -1;
		while(index + 1 < size && elements[++index] == null)
			;
		return index;
	}
	public final Object getOrNull(int index){
		return index < size
			? elements[index]
			: null;
	}
	/**
	 * The element at index; a slot past the array is empty (null), as the first-commit callers
	 * that test the result for null read it (Workbook.getFormatAt, CellSheet.getRow, ...).
	 */
	public Object get(int index){
		return index < elements.length ? elements[index] : null;
	}
	public final int size(){
		return size;
	}

	/**
	 * Compares with the count, not the capacity, and raises the count to length through
	 * setCapacity.
	 */
	public void ensureCapacity(int length){
		if(length > size())
			setCapacity(length, false);
	}

	/**
	 * Inside the array, the tail moves up by pGap and the gap is nulled: [A,B,C] with insertGap(1,
	 * 1) becomes [A,null,B,C]. At or past the end, the count just grows to pDest + pGap.
	 */
	public void insertGap(int pDest, int pGap){
		if(pDest < size)
			shiftRange(pDest, pDest + pGap, size - pDest);
		else
			setCapacity(pDest + pGap, false);
	}

	public final boolean isEmpty(){
		return size == 0;
	}
	public void shiftRange(int srcIdx, int dstIdx, int length){
		int effectiveLength = Math.max(0, Math.min(length, size - srcIdx));
		if(srcIdx < dstIdx)
			ensureCapacity(dstIdx + effectiveLength);
		if(srcIdx < size)
			System.arraycopy(elements, srcIdx, elements, dstIdx, effectiveLength);
		// Only the source slots left un-overwritten are nulled: the start of the range when moving
		// right, or the tail past the moved block when moving left with overlap. shiftRange(2, 1,
		// 2) on [A,B,C,D] gives [A,C,D,null], with size still 4.
		if(srcIdx < dstIdx)
			nullRange(srcIdx, Math.min(effectiveLength, dstIdx - srcIdx)); 
		else if(srcIdx < dstIdx + effectiveLength)
			nullRange(dstIdx + effectiveLength, srcIdx - dstIdx);
		else
			nullRange(srcIdx, effectiveLength);
	}
	/**
	 * Needs a non-empty array; the vacated slot is nulled.
	 */
	public Object removeLast(){
		Object element = elements[size - 1];
		elements[size - 1] = null;
		setSize(size - 1);
		return element;
	}
	public void initialize(Class type, int capacity){
		setElements(newArray(type, computeCapacity(capacity, false)));
		setSize(0);
	}
	public void allocate(int capacity){
		setCapacity(capacity, false);
		setSize(0);
	}
	/**
	 * setCapacity also resets the count, so the count is saved and restored.
	 */
	public void reserve(int capacity){
		int count = size;
		setCapacity(capacity, false);
		setSize(count);
	}
	public int add(Object element){
		return append(element);		
	}
	/**
	 * Removes by identity. A missing element trips the assert when assertions are enabled and is
	 * otherwise ignored.
	 */
	public void remove2(Object element){
		assert indexOf(element) >= 0;
		int index = indexOf(element);
		if(index >= 0)
			removeRange(index, 1);
	}
	/**
	 * Overwrites the slot, raising the count to index + 1 only when index is at or past size.
	 */
	public final void insertWithGrow(int index, Object element){
		ensureCapacity(index + 1);
		elements[index] = element;
	}
	public final void set(int index, Object element){
		elements[index] = element;
	}
	/**
	 * Stores element at index, growing the array when index is past its end.
	 */
	public void put(int index, Object element){
		insertWithGrow(index, element);
	}
	/**
	 * The element equal to element that the array already holds, else element itself after it
	 * is appended. Copyable values are compared with equals(CopyableValue).
	 */
	public Object intern(Object element){
		// A null argument matches only a null slot, and an unmatched argument is appended, so
		// repeated calls with equal values keep one copy.
		for(int i = 0; i < size; i++){
			Object held = elements[i];
			if(held == element)
				return held;
			if(held != null && element != null){
				if(held instanceof CopyableValue && element instanceof CopyableValue
					? ((CopyableValue)held).equals((CopyableValue)element)
					: held.equals(element))
					return held;
			}
		}
		append(element);
		return element;
	}
	/**
	 * Cuts the array down to newSize elements; the capacity is kept.
	 */
	public void truncate(int newSize){
		if(newSize < size)
			setCapacity(newSize, false);
	}

	
	/**
	 * Uses about a sixth of the count, kept between 4 and 1024: size 60 gives 10, size 12 gives 4,
	 * and size 12000 gives 1024.
	 */
	public int getGrowthIncrement(){
		return Math.min(1024, Math.max(4, size / 6));
	}

	/**
	 * exact returns the request as it is. Otherwise storage never shrinks, and a larger request
	 * grows by one increment, or straight to the request if that is bigger. With capacity and size
	 * 10, a request of 11 gives 14 and a request of 30 gives 30.
	 */
	final protected int computeCapacity(int pl_needed, boolean exact){
		int cap_cur = elements != null ? elements.length : 0;
		int t_newCapacity = pl_needed;	//	Start with what's needed: minimal amount to use the least memory.

		if(!exact){
			if(pl_needed > cap_cur){
				t_newCapacity = cap_cur + getGrowthIncrement();
				if(t_newCapacity < pl_needed)
					t_newCapacity = pl_needed;
			}
			else
				t_newCapacity = cap_cur;
		}
		return t_newCapacity;
	}
	private void setSize(int size){
		this.size = size;
		onResize();
	} 
	protected void onResize(){
		// for subclasses with additional resize logic
	}
	/**
	 * Sets the element count to length as well as sizing storage, and nulls dropped slots first.
	 * Storage shrinks only when computeCapacity returns less, which happens only with exact. A
	 * failed shrink keeps the larger array, and a target of zero goes through clear.
	 */
	public void setCapacity(int length, boolean exact){
		int cap_cur = elements != null ? elements.length : 0;

		int t_newCapacity = computeCapacity(length, exact);
		if(length < this.size)
			nullRange(length, this.size - length);

		//	Perform reallocation only when different...
		if(t_newCapacity != cap_cur){
			if(t_newCapacity > cap_cur){
				Object[] temp = newElementArray(t_newCapacity);
				if(cap_cur > 0)
					System.arraycopy(elements, 0, temp, 0, cap_cur);
				setElements(temp);
			}
			else if(t_newCapacity > 0)
				try {
					Object[] temp = newElementArray(t_newCapacity);
					System.arraycopy(elements, 0, temp, 0, t_newCapacity);
					setElements(temp);
				}
				catch(OutOfMemoryError t){
					// keep the larger array if shrinking fails
				}
			else
				clear();
		}
		setSize(length);
	}
	/**
	 * Sets the number of elements; exact also fits the capacity to it.
	 */
	public void setSize(int length, boolean exact){
		setCapacity(length, exact);
	}
	/**
	 * Drops trailing nulls from the count and fits storage exactly: [A,null,null] becomes one
	 * element in a one-slot array. Any failure during reallocation is ignored.
	 */
	public void shrink(){
		int i = size;
		while(i > 0 && elements[i - 1] == null)
			--i;
		if(i < size)
			try {
				setCapacity(i, true);
			}
			catch(Throwable t){	//	Problem during memory reallocation
			}
	}
	
	private int size;
	protected Object[] elements;

	protected void setElements(Object[] elements){
		this.elements = elements;
		setArray(elements);
	}
	/**
	 * Called whenever the backing array is replaced, after it is stored; subclasses keep a typed
	 * view of it here and call this first.
	 */
	protected void setArray(Object[] elements){
	}
	protected Object[] newElementArray(int capacity){
		return newArray(elements.getClass().getComponentType(), capacity);
	}
	/**
	 * Created reflectively so that the runtime type matches, for example String[]; storing an
	 * element of another class then throws ArrayStoreException.
	 */
	protected Object[] newArray(Class type, int capacity){
		return (Object[])Array.newInstance(type, capacity);
	}
	public Iterator iterator(){
		return new ElementIterator();
	}
}
