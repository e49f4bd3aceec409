package com.mirafen.collation;

/**
 * A number or a typed empty value passed between pivot formulas and groupings: type 1 a number,
 * 2 an integer, 4 empty, 5 blank.
 */
public class Variant {
	public short type = 4;
	public double number;

	public Variant() {
	}

	public boolean isNumber() {
		return type == 1 || type == 2;
	}

	public void setNumber(double value) {
		type = 1;
		number = value;
	}

	public void setInteger(int value) {
		type = 2;
		number = value;
	}

	public void setType(short type) {
		this.type = type;
		if (!isNumber()) {
			number = 0;
		}
	}

	public double getValue() {
		return number;
	}
}
