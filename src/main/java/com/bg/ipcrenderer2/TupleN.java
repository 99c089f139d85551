package com.bg.ipcrenderer2;

/**
 * Holds values of any type in argument order; getN returns one by index and throws for indexes
 * outside 0 to length minus 1.
 */
public class TupleN {
	private Object[] values;

	public TupleN(Object... values) {
		this.values = values;
	}

	public Object getN(int n) throws IndexOutOfBoundsException {
		if(n < 0 || n >= values.length) {
			throw new IndexOutOfBoundsException(n + " of out of " + values.length);
		}
		return values[n];
	}
}
