package com.mirafen.collation;

/**
 * Inclusive row and column bounds of an area; copied through a CopyInfo like the objects that
 * hold it.
 */
public class Bounds extends AbstractArray {

	public int top;
	public int left;
	public int bottom;
	public int right;

	public Bounds() {
	}

	public Bounds(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/**
	 * The copy of these bounds under info (made once per CopyInfo).
	 */
	public Bounds copy(CopyInfo info) {
		return (Bounds) clone(info);
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		Bounds other = (Bounds) source;
		top = other.top;
		left = other.left;
		bottom = other.bottom;
		right = other.right;
		super.copy(source, info);
	}

	/**
	 * Orders bounds by top, left, bottom and right.
	 */
	@Override
	public int compare(CopyableValue value) {
		Bounds other = (Bounds) value;
		if (top != other.top)
			return top < other.top ? -1 : 1;
		if (left != other.left)
			return left < other.left ? -1 : 1;
		if (bottom != other.bottom)
			return bottom < other.bottom ? -1 : 1;
		if (right != other.right)
			return right < other.right ? -1 : 1;
		return 0;
	}
}
