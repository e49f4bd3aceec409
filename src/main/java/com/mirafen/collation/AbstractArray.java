package com.mirafen.collation;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Base of the objects that are copied through a CopyInfo.
 *
 * A copy is made in two steps: newInstance gives an empty object of the right kind for the
 * target (usually through a copy constructor X(X source, CopyInfo info)), then copy fills it from
 * the source. Subclasses override the step under the name they use: newInstance or createCopy
 * for the first, copy, copyFrom or copyState for the second; each calls the base version
 * (super.copy, super.copyFrom, super.copyState) so that the state of its superclasses is copied
 * as well. The steps chain as newInstance -&gt; createCopy and copy -&gt; copyFrom -&gt;
 * copyState.
 *
 * clone(CopyInfo) and copyFor(CopyInfo) make the copy once per CopyInfo: the copy is recorded in
 * the CopyInfo before it is filled, so objects reached again while copying (parents, owners,
 * objects referring to each other) resolve to the same copy.
 */
public class AbstractArray extends BaseValue implements Copyable {

	public AbstractArray() {
	}

	/**
	 * Copy constructor for newInstance and createCopy: takes what must be known when the copy is
	 * made; copy fills in the rest.
	 */
	protected AbstractArray(AbstractArray source, CopyInfo info) {
		super(source, info);
	}

	/**
	 * An empty object of the same class as this one for the copy described by info.
	 */
	public CellArray newInstance(CopyInfo info) {
		return createCopy(info);
	}

	/**
	 * Makes the empty copy: the copy constructor X(X, CopyInfo) when the class has one, else its
	 * no-argument constructor.
	 */
	protected CellArray createCopy(CopyInfo info) {
		Class type = getClass();
		try {
			Constructor constructor = findConstructor(type, new Class[] { type, CopyInfo.class });
			if (constructor != null)
				return (CellArray) constructor.newInstance(new Object[] { this, info });
			constructor = findConstructor(type, new Class[0]);
			if (constructor != null)
				return (CellArray) constructor.newInstance(new Object[0]);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new UndeclaredThrowableException(cause);
		}
		catch (InstantiationException e) {
			throw new UndeclaredThrowableException(e);
		}
		catch (IllegalAccessException e) {
			throw new UndeclaredThrowableException(e);
		}
		throw new UnsupportedOperationException(type.getName() + " cannot be copied");
	}

	private static Constructor findConstructor(Class type, Class[] parameters) {
		try {
			Constructor constructor = type.getDeclaredConstructor(parameters);
			constructor.setAccessible(true);
			return constructor;
		}
		catch (NoSuchMethodException e) {
			return null;
		}
		catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Copies the state of source into this object. The base records this object as the copy of
	 * source.
	 */
	public void copy(CopyableValue source, CopyInfo info) {
		copyFrom(source, info);
	}

	protected void copyFrom(CopyableValue source, CopyInfo info) {
		copyState(source, info);
	}

	protected void copyState(CopyableValue source, CopyInfo info) {
		if (info != null && source != null && info.getCopy(source) == null)
			info.register(source, this);
	}

	/**
	 * The copy of this object under info: the one already made for info, else a new one. A null
	 * info always gives a new copy.
	 */
	public CopyableValue clone(CopyInfo info) {
		if (info != null) {
			Object made = info.getCopy(this);
			if (made != null)
				return (CopyableValue) made;
		}
		CellArray copy = newInstance(info);
		if (info != null)
			info.register(this, copy);
		copy.copy(this, info);
		return copy;
	}

	/**
	 * Same as clone(info), typed for callers that go on copying the result.
	 */
	public Copyable copyFor(CopyInfo info) {
		return (Copyable) clone(info);
	}

	/**
	 * Drops the contents. The base holds none; subclasses that hold contents clear them and call
	 * this.
	 */
	public void clear() {
	}
}
