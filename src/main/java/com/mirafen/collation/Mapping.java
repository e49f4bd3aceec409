package com.mirafen.collation;

/**
 * Maps an owner to the object that stands for it elsewhere (a host, a view).
 */
public class Mapping {
	/**
	 * The base of a mapped object: resolve gives the mapped object of an owner.
	 */
	public abstract static class Base {
		protected Base() {
		}

		/** the object that stands for the owner */
		protected abstract Object resolve(Object owner);

		/** releases what the mapped object holds */
		public void dispose() {
		}
	}
}
