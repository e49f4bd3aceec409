package com.mirafen.collation;

public class FallbackFont extends CharRangeTable {
    @Override
    protected void registerRanges() {
        addRange('\u0000', '\u036f', "");
        addRange('\u1e00', '\u1eff', "");
        addRange('\u2000', '\u267f', "");
        addRange('\u2700', '\u27bf', "");
        addRange('\u2800', '\u28ff', "");
        addRange('\ufb00', '\ufb4f', "");
        addRange('\ufe20', '\ufe2f', "");
        addRange('\ufe50', '\ufe6f', "");
        addRange('\uff00', '\uffef', "");
        addChars("");
        excludeChars("");
    }

 
    public static FallbackFont getInstance(CollationSource self) {
        return getInstance(self, self != null ? self.getBackend() : 0);
    }

    public static FallbackFont getInstance(CollationSource arg, int backend) {
        if (backend == 0) { backend = FormulaCodec.backendCount(); }
        if (!FormulaCodec.isLocalOrPlain(backend)) {
            // unsupported backend: use the built-in default
            backend = 1415342;
        }

        FallbackFont result = null;

        if (arg != null)
            result = ((FallbackFont )(arg.lookup(FallbackFont.tableKey(), backend, backend)));

        if (result == null) {
            try {

                result = (FallbackFont) InstanceFactory.create(FallbackFont.class, backend);
            } catch (Throwable e) { result = new FallbackFont(); }

            result.initialize(backend);

            if (arg != null)
                arg.register(result);
        }

        return result;
    }
}
