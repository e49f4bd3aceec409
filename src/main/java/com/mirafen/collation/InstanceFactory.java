package com.mirafen.collation;

/**
 * Loads the localized variant of a resource class for a backend (a packed locale code, see
 * FormulaCodec). The loading goes through FormulaCodec.InstanceFactory; callers fall back to the
 * plain class when it fails.
 */
public final class InstanceFactory {

	private static final FormulaCodec.InstanceFactory loader =
		new FormulaCodec.InstanceFactory(true, true, true, true);

	private InstanceFactory() {
	}

	/**
	 * The variant of type for backend.
	 */
	public static Object create(Class type, int backend)
		throws InstantiationException, IllegalAccessException {
		return loader.createInstanceById(type, backend);
	}
}
