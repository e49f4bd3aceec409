/*
 * Provides a root CopyableValue and static helpers used across the package: array fill, compare,
 * grow and copy routines, null-tolerant equality, wildcard matching, reflective construction by
 * argument types, and throwers that raise CellException with fixed status codes. For values,
 * equals is derived from compare, and the compare overloads that take extra info drop it and defer
 * to compare(CopyableValue). Copies go through clone(CopyInfo), which the base class refuses. The
 * nested ValueWrapper lets the enclosing value travel as a separate CopyableValue, and every call
 * on it lands on that enclosing instance.
 */
package com.mirafen.collation;

import com.mirafen.CellException;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Enumeration;
import java.util.Vector;

public class BaseValue implements CopyableValue {
	/**
	 * Each method forwards to the enclosing BaseValue, and a peer argument is swapped for its own
	 * enclosing BaseValue, so two wrappers compare and test equal as their outer values do. A
	 * non-null peer must be a ValueWrapper, or the cast throws ClassCastException.
	 */
	protected abstract class ValueWrapper implements CopyableValue {
		private BaseValue getTop() {
			return BaseValue.this;
		}
		
		private BaseValue unwrapPeer(CopyableValue peer) {
			return peer != null ? ((ValueWrapper)peer).getTop() : null;
		}
		protected abstract Object unwrap(Object value);
		
		
		public CopyableValue clone(CopyInfo copyInfo) {
			// Clones the enclosing value and lets the subclass's unwrap turn that clone into the
			// CopyableValue returned.
			return (CopyableValue)unwrap(BaseValue.this.clone(copyInfo));
		}
		public int compare(CopyableValue copyableValue) {
			return BaseValue.this.compare(unwrapPeer(copyableValue));
		}
		public int compare(CopyableValue copyableValue, CollateInfo collateInfo) {
			return BaseValue.this.compare(unwrapPeer(copyableValue), collateInfo);
		}
		public boolean equals(CopyableValue copyableValue) {
			return BaseValue.this.equals(unwrapPeer(copyableValue));
		}
		public boolean equals(CopyableValue copyableValue, CopyInfo copyInfo) {
			return BaseValue.this.equals(unwrapPeer(copyableValue), copyInfo);
		}

		public boolean isEmpty() {
			return BaseValue.this.isEmpty();
		}
		public void dispose() {
			BaseValue.this.dispose();
		}
		
	}
	
	public static final boolean s_bOlap = true;
	public static final boolean s_bTimer = false;
	public static final boolean s_bBidi = false;

	public static final int majorVersion = 12;
	public static final int minorVersion = 0;
	public static final int microVersion = 2;
	public static final int build = 1163;
	public static final boolean beta = false;

	public static final boolean useBackgroundThread = true;

	public final static String emptyString = "";

	public static final char SLASH = '/';
	public static final char BACKSLASH = '\\';

	public static boolean isPathSeparator(char c) {
		return c == SLASH || c == BACKSLASH || c == ':';
	}

	public BaseValue(){
	}
	protected BaseValue(BaseValue value, CopyInfo info){
		this();
	}

	protected void assertValidImpl(){
	}
	public static void assertValidImpl(CopyableValue copyable){
	}
	/**
	 * Only classes that also implement Cloneable get a copy, made by clone(CopyInfo) with no copy
	 * info. For the rest, the checked CloneNotSupportedException is wrapped in
	 * UndeclaredThrowableException, because this override declares no checked exceptions.
	 */
	public final Object clone() {
		if (this instanceof Cloneable)
			return clone((CopyInfo)null);
		throw new UndeclaredThrowableException(new CloneNotSupportedException());

	}
	/**
	 * The base class has no copy of its own, so clone() and ValueWrapper.clone reach a result only
	 * through an override of this method.
	 */
	public CopyableValue clone(CopyInfo copyInfo){
		throw new UnsupportedOperationException();
	}
	public void dispose(){
		// empty
	}
	/**
	 * Both info-taking overloads ignore their second argument, and compare(CopyableValue) in turn
	 * calls the CopyInfo overload with null info.
	 */
	public int compare (CopyableValue a, CollateInfo b){
		return compare(a);
	}
	public int compare (CopyableValue a, CopyInfo b){
		return compare(a);
	}
	public int compare(CopyableValue copyableValue){
		// is this really how we want to handle this???
		return compare(copyableValue, (CopyInfo)null);
	}
	public boolean equals(CopyableValue copyableValue){
		return compare(copyableValue) == 0;
	}
	public boolean equals(CopyableValue copyableValue, CopyInfo info){
		return compare(copyableValue, info) == 0;
	}
	public boolean isEmpty(){
		return false;
	}

	/**
	 * Fills from the last slot down to offset. For example, offset 2 and length 3 write indices 4,
	 * 3 and 2, and a length of zero or less writes nothing.
	 */
	public static void memset(byte[] buffer, int offset, int length, byte value){
		while(length-- > 0)
			buffer[offset+length] = value;
	}
	public static void memzero(byte[] buffer, int offset, int length){
		while(length-- > 0)
			buffer[offset+length] = 0;
	}
	/**
	 * A null array equals only another null; otherwise the lengths must match, and the elements
	 * are compared from the last index down.
	 */
	public static boolean equals(boolean[] a, boolean[] b){
		if(a == null)
			return b == null;
		else if(b == null || a.length != b.length)
			return false;
		for(int i = a.length; i-->0;)
			if(a[i] != b[i])
				return false;
		return true;
	}
	public static boolean equals(byte[] a, byte[] b){
		if(a == null)
			return b == null;
		else if(b == null || a.length != b.length)
			return false;
		for(int i = a.length; i-->0;)
			if(a[i] != b[i])
				return false;
		return true;
	}
	public static boolean equals(CopyableValue a, CopyableValue b){
		return a != null
			? a.equals(b)
			: b == null;
	}
	public static boolean equals(Object a, Object b){
		return (a == b) || (a != null && b != null && a.equals(b));
	}
	public static boolean equals(Object[] a, Object[] b){
		if(a == b)
			return true;
		else if(a == null || b == null || a.length != b.length)
			return false;
		for(int i = a.length; i-->0;)
			if(!equals(a[i], b[i]))
				return false;
		return true;
	}
	/**
	 * Returns a new array of exactly length, keeping the leading values that fit: [1,2,3] resized
	 * to 5 gives [1,2,3,0,0], and resized to 2 gives [1,2].
	 */
	public static int[] realloc(int[] array, int length){
		int[] temp = new int[length];
		System.arraycopy(array, 0, temp, 0, length >= array.length ? array.length : length);
		return temp;
	}
	/**
	 * Grows only when needed exceeds the current length, with null counting as 0. It then grows to
	 * the old length plus growBy rather than to needed: length 4, needed 6 and growBy 8 give 12
	 * slots. The new array's runtime type is elementClass.
	 */
	public static Object[] checkSize(Class elementClass, Object[] array, int needed, int growBy){
		int length = (array != null ? array.length : 0);
		if(needed > length){
			Object[] temp = (Object[])Array.newInstance(elementClass, length + growBy);
			if(length > 0)
				System.arraycopy(array, 0, temp, 0, length);
			array = temp;
		}
		return array;
	}

	/**
	 * Writes the low 16 bits with the least significant byte first: 0x1234 stores 0x34 at offset
	 * and 0x12 at offset + 1.
	 */
	public static void putWord(byte[] buffer, int offset, int value){
		buffer[offset] = (byte)value;
		buffer[offset + 1] = (byte)(value >> 8);
	}

	public static int getHScrollWidth(){
		return 16;
	}
	public static int getHScrollHeight(){
		return 16;
	}
	public static int getVScrollWidth(){
		return 16;
	}

	public static boolean strEqual(String a, String b){
		boolean fRet = (a == null && b == null);
		if (!fRet)
			fRet = a != null && a.equals(b);
		return fRet;
	}
	// new one that takes the parsers
	public static boolean strMatch(StringParser a, StringParser b) {
		// Matches pattern a against subject b case-insensitively, one character from each per
		// step, with a zero character marking the end. '?' consumes any one subject character. '*'
		// is tried against each remaining suffix of b by recursing with a positioned just after
		// the '*'. On failure both positions are restored, so an enclosing '*' loop can retry from
		// the next subject position; on success the parsers stay where matching stopped.
		char ca, cb;
		int nSaveA = a.pos;
		int nSaveB = b.pos;
		for (;;) {

			ca = Character.toUpperCase( a.nextChar() );
			// Remembers b's position before its character is read, so that a '*' can rewind and
			// let that character take part in the suffix search.
			int nPosB = b.pos;
			cb = Character.toUpperCase( b.nextChar() );

			if (ca == '?') {			// matches any character except end of string

				if (cb != 0)
					continue;
			}
			else if (ca == '*') {		// matches zero or more of anything

				if (a.peekChar() == 0)			// Any string matches pattern ending in '*'
					return true;
				b.pos = nPosB;
				while (!b.atEnd()) {
					if (strMatch(a, b))
						return true;
					b.advance();
				}
			}
			else if (ca == cb) {
				if (ca == 0)
					return true;
				continue;
			}
			break;
		}
		a.pos = nSaveA;
		b.pos = nSaveB;
		return false;
	}
	// old one that takes the raw strings
	public static boolean strMatch(String a, String b) {
		return new WildcardMatcher().matches(b, a);
	}
	public static void deleteFile(String filename) {
		File file = new File(filename);
		file.delete();
	}
	public static long getTickCount(){
		return System.currentTimeMillis();
	}

	public static String[] m_timerStrings;
	public static long[] m_timerTickStarts;
	public static long[] m_timerTickEnds;
	public static int m_nTimerTicks;

	public static void startTimer(String str){
	}
	public static void addTimerTick(String str){
	}
	public static void dumpTimerTicks(){
	}

	/**
	 * Compares the first a_length and b_length characters. The result is the difference of the
	 * first unequal pair, else -1 or 1 when one is a prefix of the other: "ab" against "abc"
	 * reaches i == 2 on a first and returns -1.
	 */
	public static int directCompare(char[] a, int a_length, char[] b, int b_length){
		for(int i=0; ; ++i){
			if(i == a_length) return (i == b_length) ? 0 : -1;
			if(i == b_length) return 1;
			if(a[i] != b[i]) return a[i] - b[i];
		}
	}

	/**
	 * True when both lists have the same length and each c1 type is the same as, or a supertype
	 * of, the matching c2 type.
	 */
	public static boolean isAssignableFrom(Class[] c1, Class[] c2) {
		if (c1.length != c2.length)
			return false;
		for (int i = 0; i < c1.length; i++)
			if (!c1[i].isAssignableFrom(c2[i]))
				return false;
		return true;
	}
	public static boolean isAssignableFrom(Constructor c1, Constructor c2) {
		return isAssignableFrom(c1.getParameterTypes(), c2.getParameterTypes());
	}
	/**
	 * Chooses the single most specific public constructor whose parameters accept pclses.
	 * Non-matching entries are set to null in the array from getConstructors. Among the rest, any
	 * constructor whose parameters accept another's is the more general one and is dropped. With
	 * (Object) and (String) constructors and a String argument, (Object) is dropped and (String)
	 * returned. No match, or a tie that can't be broken, gives null.
	 */
	private static Constructor findMatchingConstructor(Class cls, Class[] pclses) {
		Constructor[] cs = cls.getConstructors();
		int nFound = 0;
		for (int i = 0; i < cs.length; i++) {
			if (isAssignableFrom(cs[i].getParameterTypes(), pclses))
				nFound++;
			else
				cs[i] = null;
		}
		if (nFound == 0)
			return null;
		if (nFound > 1) {
			for (int i = 0; i < cs.length; i++) {
				Constructor c1 = cs[i];
				if (c1 == null)
					continue;
				for (int j = 0; j < cs.length; j++) {
					if (j == i)
						continue;
					Constructor c2 = cs[j];
					if (c2 == null)
						continue;
					//
					// if c1 is assignable from c2, then c2 is most specific
					// and c1 can be ruled out
					//
					if (isAssignableFrom(c1, c2)) {
						cs[i] = null;
						nFound--;
						break;
					}
					else if (isAssignableFrom(c2, c1)) {
						cs[j] = null;
						nFound--;
					}
				}
			}
		}
		if (nFound != 1)
			return null;
		for (int i = 0; i < cs.length; i++) {
			Constructor c = cs[i];
			if (c != null)
				return c;
		}
		return null;
	}
	public static Object getInstance(Class cls, Object[] parms)
		throws ClassNotFoundException {
		// Parameter types are the runtime classes of the arguments, so a null argument throws
		// NullPointerException here.
		Class[] pclses = new Class[parms.length];
		for (int i = 0; i < parms.length; i++)
			pclses[i] = parms[i].getClass();
		try {
			// The exact signature is tried first. Any failure falls through to the looser search,
			// including an exception thrown by the constructor and wrapped as
			// InvocationTargetException.
			return cls.getConstructor(pclses).newInstance(parms);
		}
		catch (Throwable t) {
			try {
				Constructor c = findMatchingConstructor(cls, pclses);
				if (c != null)
					return c.newInstance(parms);
				// With no usable constructor, the original failure is rethrown: unchecked
				// exceptions and errors as they are, checked ones wrapped in
				// UndeclaredThrowableException.
				throw t;
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable tt) {
				throw new UndeclaredThrowableException(tt);
			}
		}
	}

	public static void throwSXException(short status) throws CellException {
		throw new CellException(status);
	}
	public static void throwBadArgument() throws BadArgumentException {
		throw new BadArgumentException();
	}
	public static void throwGeneral() throws CellException {
		throwSXException( (short) 1);
	}
	public static void throwInvalidSelection() throws CellException {
		throwSXException( (short) 35);
	}
	public static void throwInvalidObjectType() throws CellException {
		throwSXException((short) 37);
	}
	/**
	 * The return is never reached; it only lets the call stand where a boolean, or below a short,
	 * is expected.
	 */
	public static boolean throwInvalidObjectTypeBool() throws CellException {
		throwInvalidObjectType();
		return false;
	}
	public static short throwInvalidObjectTypeInt() throws CellException {
		throwInvalidObjectType();
		return 0;
	}
	public static void throwBadFormula() throws CellException {
		throwSXException( (short) 4);
	}

	public static void arraycopy(byte[] src, int srcPos,
			byte[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static void arraycopy(char[] src, int srcPos,
			char[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Resizes the array to the given count, filling each newly added slot
	 * with an empty array of the given element type.
	 * @param array
	 * @param type
	 * @param elements
	 */
	public static void setArrayOfArrays(NestedArray array, Class type, int elements){
		// An unchanged count leaves the array alone, and a smaller count creates no new arrays,
		// because the loop covers only the slots from the old size up.
		int oldElements = array.size();
		if(oldElements != elements){
			array.setCapacity(elements, true);
			for(int i = oldElements; i < elements; ++i)
				array.set(i, new NestedArray(type));
		}
	}

	public static Object[] toArray(Vector vector){
		return toArray(vector, new Object[0]);
	}
	public static Object[] toArray(Vector vector, Object[] array){
		if(array.length < vector.size())
			array = (Object[])Array.newInstance(array.getClass().getComponentType(), vector.size());
		int i = 0;
		for(Enumeration e = vector.elements(); e.hasMoreElements();){
			Object o = e.nextElement();
			if(o != null && !array.getClass().getComponentType().isInstance(o))
				throw new ArrayStoreException();
			array[i++] = o;
		}
		// As with Collection.toArray(Object[]), the slot after the last element is nulled when the
		// array is larger. A 2-element vector in a 5-slot array fills slots 0 and 1, nulls slot 2,
		// and leaves slots 3 and 4 untouched.
		if(array.length > vector.size()) // odd, Java API :?:
			array[i] = null;
		return array;		
	}
	private static Class[] copyInfoClasses = new Class[] { CopyInfo.class };
}
