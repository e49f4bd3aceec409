package com.mirafen;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A BSE record. Allows a Blip to be stored for later use.
 */
public class MsofbtBSE extends CopySupport.Copyable implements Serializable {
  /**
   * Storage type on Win32 platforms
   */
  short m_nBlipTypeWin32;

  /**
   * UID of the Primary blip
   */
  BlipId m_uidPrimary;
  /**
   * UID of the Secondary blip
   */
  BlipId m_uidSecondary;

  transient int m_nSize;

  /**
   * Name of the blip
   */
  String m_text;

  /**
   * The data
   */
  byte[] m_data;

  BlipStore bseBlips;

  public MsofbtBSE() {
    m_nBlipTypeWin32 = 0;
    m_uidPrimary = null;
    m_uidSecondary = null;

    // m_nSize is transient, so it is not serialized, and copy does not carry it over.
    m_nSize = 1;

  }

  public CopySupport.Copyable duplicate(CopySupport.CopyContext ddc) {

    MsofbtBSE clone = new MsofbtBSE();
    clone.copy(this, ddc);
    return clone;
  }

  /**
   * Returns 0 when blip type, name and data match, and 1 otherwise. The UIDs and m_nSize are not
   * compared, and the result is no ordering.
   */
  public int compare(CopySupport.Copyable object, CopySupport.CopyContext ddc) {
    MsofbtBSE support = (MsofbtBSE) object;
    if (m_nBlipTypeWin32 == support.m_nBlipTypeWin32
        && (m_text == null ? support.m_text == null : m_text.equals(support.m_text))
        && Arrays.equals(m_data, support.m_data)) {
      return 0;
    }
    else {
      return 1;
    }
  }

  /**
   * The data array is assigned, not duplicated, so the source and the target share it.
   */
  public void copy(CopySupport.Copyable object, CopySupport.CopyContext ddc) {
    MsofbtBSE support = (MsofbtBSE) object;
    m_nBlipTypeWin32 = support.m_nBlipTypeWin32;
    m_text = support.m_text;
    m_data = support.m_data;
  }

}
