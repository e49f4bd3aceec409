package com.mirafen.collation;

import java.util.HashMap;

/**
* Encodes and decodes packed int references.
*
* bits 0-10   : two letter name code (bit 10 marks a longer name)
* bits 11-21  : two letter column code (bit 21 marks a longer column)
* bits 22-    : style code
* high nybble : reference type
**/
public abstract class FormulaCodec {
    public static interface SheetFactory {
        public StringCollator newBlock(CollationSource p,int position,int length);
        public Handle newHandle(CollationSource p,int position,int length);
        public FormulaRef newFormulaRef(CollationSource p,int position,int length);
        public double readScale(int cellRef);
        public String readSheetName(int cellRef);
        public String readStyleName(int cellRef);
        public String[] readNames(int cellRef);
        public String[] readAliases(int cellRef);
        public int count();
    }

    public static class InstanceFactory{

        private boolean[] flags=new boolean[4];
        private HashMap instances=new HashMap();

        public Object createInstance(Class type,short id)
        throws InstantiationException,IllegalAccessException{
            return createInstanceById(type, makeRef(id));
        }

        public synchronized Object createInstanceById(Class type,int id)
        throws InstantiationException,IllegalAccessException{
            throw new IllegalAccessException();
        }

        public InstanceFactory(boolean refBool,boolean refAlg,boolean formula,boolean token){

            flags[0]=refBool;
            flags[1]=refAlg;
            flags[2]=formula;
            flags[3]=token;
        }
    }
    public static final int[] emptyRowCodes=new int[]{},emptyColCodes=new int[]{},emptyFuncCodes=new int[]{};
    public static SheetFactory backend=null;
	public static boolean isKnownClass(int cellRef){
        if((cellRef & 0x7ff)==174){
            return true;
        }

        switch(cellRef & 0x7ff){
        case 1864:
        case 1556:
        case 840:
        case 367:
        case 321:
            return true;
        }

        try{
            if(Class.forName("" + toName(cellRef))==null){
                return(false);
            }
            return true;
        } catch(Throwable t){
        }
        return false;
    }
    protected final static int letterIndex(char a){
        if(a<=122&&a>=97){
            return(a-96);
        }
        if(a<=90&&a>=64){
            return(a-64);
        }
        return(0);
    }
    public static int encodeName(String name){
        int l=name.length();
        if(l>2){
            if(name.equals("")){
                return 840;
            }else if(name.equals("")){
                return 1864;
            }else if(name.equals("")){
                return 1556;
            }else if(name.equals("")){
                return 532;
            }
        }

        int ret=(letterIndex(name.charAt(0))<<5)|(letterIndex(name.charAt(1)))|(l<=2?0:1<<10);
        switch(ret){
        case 329:
            return 809;
        case 311:
            return 261;
        case 302:
            return 292;
        };
        return ret;
    }

    public static int encodeCell(String column){
        int l=column==null?0:column.length();
        if(l==0){
            return 0;
        }
        return(letterIndex(column.charAt(0))<<16)|(letterIndex(column.charAt(1))<<11)|(l<=2?0:1<<21);
    }
    public static int packShort(short styleCode){
        return(styleCode<<22);
    }
    /**
     * Packs a name, an optional column and a style code into one reference.
     * Without a column the default column code of the name is used.
     **/
    public static int encodeFull(String id,String column,short xfc){
        int nameRef=encodeName(id);
        int cellRef=(((column!=null) && column.length()>0)?encodeCell(column):0);
        int styleRef=packShort(xfc);
        switch(nameRef){
        case 840:
            switch(cellRef){
            case 882688:
            case 546816:
            case 1357824:
                nameRef=1864;
                break;
            }
            break;
        case 532:
            if(cellRef==167936){
                nameRef=1556;
            }
            break;
        }
        if(cellRef==0){
            cellRef=charToCode(nameRef);
        }
        return 0|nameRef|cellRef|styleRef;
    }
    /**
     * Replaces a zero code with the code derived from the backend.
     * @param a
     */
    public static final short ensureCode(short a){
        if(a==0){
            return(codeToChar(backendCount()));
        }
        return a;
    }
    /**
     * Creates a type three reference from a 16 bit code.
     * @param anyCode
     */
    public static final int makeRef(short anyCode){
        return 0x10000000|(ensureCode(anyCode))&0xffff;
    }
    /**
     * Returns true if the high nybble of the reference is zero.
     * @param cellRef A candidate value for a reference.
     **/
    public static final boolean isPlainRef(int cellRef){
        return((cellRef&0xf0000000)==0);
    }
    /**
     * Returns true if the high nybble of the reference is 0x4.
     */
    public static final boolean isTypeOne(int cellRef){
        return((cellRef&0xf0000000)==0x40000000);
    }
    /**
     * Returns true if the high nybble is 0x4 and bit 16 is clear.
     * This is more restrictive than isTypeOne.
     * @param ref A reference.
     */
    public static final boolean isTypeOneSheet(int ref){
        return (ref&0xf0010000)==0x40000000;
    }
    public static final boolean isTypeTwo(int cellRef){
        return((cellRef&0xf0000000)==0x60000000);
    }
    /**
     * Returns true if top nybble is 0010, 0100, or 0110
     **/
    public static boolean isAnyRefType(int cellRef){
        cellRef&=0xf0000000;
        return(cellRef==0x20000000||cellRef==0x40000000||cellRef==0x60000000);
    }


    public static boolean isLocalOrPlain(int ref){
        return(ref&0x8000_0000)!=0||(ref&0xf000_0000)==0;
    }
    public static boolean isTypeThree(int cellRef){
        return((cellRef&0xf0000000)==0x10000000);
    }
    /**
     * Returns the lower case name of the reference, or null if it has no name.
     * @param cellRef
     */
    public static String toName(int cellRef){
        switch(cellRef&0x7ff){
        case 1864:
            return("");
        case 1556:
            return("");
        case 840:
            return("");
        case 532:
            return("");
        case 0:
            return(null);
        }
        StringBuffer retString=new StringBuffer();
        retString.append((char)(((cellRef&0x3e0)>>5)-1+97));
        retString.append((char)((cellRef&0x1f)-1+97));
        if((cellRef&0x400)!=0){
            retString.append("");
        }
        return(retString.toString());
    }
    /**
     * Returns the upper case column name of the reference.
     * Returns empty if no column is set.
     * @param ref
     */
    public static String toColumnName(int ref){
        if((ref&0x3ff800)==0){
            return("");
        }
        StringBuffer columnString=new StringBuffer();
        columnString.append((char)(((ref&0x1f0000)>>16)-1+65));
        columnString.append((char)(((ref&0xf800)>>11)-1+65));
        if((ref&0x200000)!=0){
            columnString.append("");
        }
        return(columnString.toString());
    }
    /**
     * Returns the name joined with the column by '_', or the special name format.
     * Or null if the reference has no name.
     * @param ref
     */
    public static String toFullName(int ref){
        if((ref&0x7ff)==0){
            return null;
        }

        StringBuffer fullString=new StringBuffer();
        fullString.append((char)(((ref&0x3e0)>>5)-1+97));
        fullString.append((char)((ref&0x1f)-1+97));
        if((ref&0x3ff800)!=0&&(ref&0x200000)==0){
            fullString.append('_');
            fullString.append((char)(((ref & 0x1f0000)>>16)-1+65));
            fullString.append((char)(((ref & 0xf800)>>11)-1+65));
        }else{
            switch(ref&0x7ff){
            case 1864:
                fullString.append("");
                break;
            case 1556:
                fullString.append("");
                break;
            case 840:
                fullString.append("");
                break;
            case 532:
                fullString.append("");
                break;
            }
        }
        return(fullString.toString());
    }
    public static short codeToChar(int cellRef){
        int i=0;
        if(isTypeThree(cellRef)){
            return((short)(cellRef&0xFFFF));
        }
        assert(isPlainRef(cellRef));
        assert((cellRef&0x7ff)!=0);
        short cix=(short)(cellRef&0x7ff);
        // pairs of (name code, value)
        char[] shortLookup=(""+"").toCharArray();
        for(i=0;i<shortLookup.length;i+=2){
            if(cix==shortLookup[i]){
                return((short)shortLookup[i+1]);
            }
        }
        return 1200;
    }
    public static int charToCode(int cellRef){
        int i=0;
        if((cellRef&0x3ff800)!=0){
            return(cellRef&0x3ff800);
        }
        assert(isPlainRef(cellRef));
        assert((cellRef&0x7ff)!=0);
        short cix=(short)(cellRef&0x7ff);
        // pairs of (name code, column code)
        char[] shortLookup=(""+"").toCharArray();
        for(i=0;i<shortLookup.length;i+=2){
            if(cix==shortLookup[i]){
                return((short)shortLookup[i  +1]<<11);
            }
        }
        return 1415168;
    }
    public static int codePageMask(int ref){
        final short mode=isTypeThree(ref)||isPlainRef(ref)?codeToChar(ref):1252;
        switch(mode){
        case 874:
            return 0xe000e7f;
        case 932:
        case 936:
        case 949:
        case 950:
        case 1361:
            return 0xff00ffef;
        case 1250:
        case 1252:
        case 1254:
        case 1257:
            return 0x100024f;
        case 1251:
            return 0x40004ff;
        case 1253:
            return 0x37003ff;
        case 1255:
            return 0x59005ff;
        case 1256:
            return 0x60006ff;
        case 1258:
            return 0x100036f;
        default:
            return 0;
        }
    }
    public static short decodeChar(short enc){
        enc=ensureCode(enc);
        char[] s=(""+"").toCharArray();
        for(int i=1;i<s.length;i+=2){
            if(enc==(short)s[i]){
                return((short)s[i-1]);
            }
        }
        return(0); // invalid.
    }
    public static short encodeChar(short enc){
        enc=ensureCode(enc);
        char[] s=(""+"").toCharArray();
        for(int i=0;i<s.length;i+=2){
            if(enc==(short)s[i]){
                return((short)s[i+1]);
            }
        }
        return(0); // invalid.
    }
    public static short toShortCode(int enc){
        return encodeChar(codeToChar(enc));
    }
    public static int scriptWidth(int ref){
        if(!isLocalOrPlain(ref)){
            return 1;
        }
        if(isPlainRef(ref)){
            short cix=(short)((ref&0x3ff800)>>11);
            // pairs of (column code, width)
            char[] shortLookup=(""+"").toCharArray();
            for(int i=0;i<shortLookup.length;i+=2){
                if(cix==(short)shortLookup[i]){
                    return(shortLookup[i+1]);
                }
            }

        }
        return(0);
    }
    public synchronized static void ensureBackend(){
        if(backend==null){
            backend=new DefaultSheetFactory();
        }
    }
    public static double getScale(int ref){
        ensureBackend();
        return(backend.readScale(ref));
    }
    public static String getSheetName(int ref){
        ensureBackend();
        return(backend.readSheetName(ref));
    }
    public static String getStyleName(int ref){
        ensureBackend();
        return(backend.readStyleName(ref));
    }
    public static String[] getNames(int ref){
        ensureBackend();
        return(backend.readNames(ref));
    }
    public static String[] getAliases(int ref){
        ensureBackend();
        return(backend.readAliases(ref));
    }
    public static Handle newHandleFor(CollationSource position,int sheetFirst,int sheetLast){
        ensureBackend();
        return(backend.newHandle(position,sheetFirst,sheetLast));
    }
    public static Handle newHandleAt(CollationSource position,int atRef){
        return(newHandleFor(position,atRef,atRef));
    }
    public static Handle newHandleOf(CollationSource position){
        return(newHandleFor(position,position.getFirstRef(),position.getLastRef()));
    }
    public static FormulaRef newFormulaRefFor(CollationSource position,int sheetFirst,int sheetLast){
        ensureBackend();
        return(backend.newFormulaRef(position,sheetFirst,sheetLast));
    }
    public static StringCollator newBlockFor(CollationSource position,int sheetFirst,int sheetLast){
        ensureBackend();
        return(backend.newBlock(position,sheetFirst,sheetLast));
    }
    public static StringCollator newBlockOf(CollationSource position){
        return(newBlockFor(position,position.getFirstRef(),position.getLastRef()));
    }
    public static CellStyle styleOf(short shortCode){
        return(CellStyle.forCode(ensureCode(shortCode)));
    }
    public static CellStyle styleOfCell(CollationSource position){
        return(CellStyle.forCode(codeToChar(position.getLastRef())));
    }
    public static int backendCount(){
        ensureBackend();
        return(backend.count());
    }

    public static Handle newHandleDefault(){
        return(newHandleFor(null,0,0));
    }
    public static StringCollator newBlockDefault(){
        return(newBlockFor(null,0,0));
    }

    /** The packed reference of a Java locale (language and country). */
    public static int encodeLocale(java.util.Locale locale){
        return DefaultSheetFactory.toRef(locale);
    }
    /** The short language code of a Java locale. */
    public static short languageIdOf(java.util.Locale locale){
        return toShortCode(encodeLocale(locale));
    }
    /** The high nybble of a reference: its reference type. */
    public static int classify(int ref){
        return (ref>>>28)&0xf;
    }
    /** The first font name of a reference's locale, or the logical sans serif font. */
    public static String toText(int ref){
        String[] names=getNames(ref);
        if(names!=null){
            for(int i=0;i<names.length;i++){
                if(names[i]!=null&&names[i].length()>0){
                    return names[i];
                }
            }
        }
        return java.awt.Font.SANS_SERIF;
    }
    /** The default font name of a Java locale. */
    public static String defaultFontName(java.util.Locale locale){
        return toText(encodeLocale(locale!=null?locale:java.util.Locale.getDefault()));
    }
    /** The formula text conventions of a language code for a source. */
    public static ParseContext getBase(CollationSource source,int code){
        return new ParseContext(source,code);
    }
}
