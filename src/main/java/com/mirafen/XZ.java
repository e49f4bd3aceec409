package com.mirafen;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The blip store of BSE records: the blips in the order their records come.
 */
public class XZ implements Serializable
{
    private final ArrayList<MsofbtBSE> blips = new ArrayList<MsofbtBSE>();

    public int add(MsofbtBSE blip)
    {
        blips.add(blip);
        return blips.size() - 1;
    }

    public MsofbtBSE get(int index)
    {
        return blips.get(index);
    }

    public int size()
    {
        return blips.size();
    }
}
