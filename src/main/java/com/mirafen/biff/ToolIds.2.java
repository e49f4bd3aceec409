/*
 * Declares two tool command identifiers as shared constants built from fixed short codes.
 */
package com.mirafen.biff;

import com.mirafen.core.CommandSet;

public interface ToolIds 
extends CommandSet {
   public static final CommandId
      FIRST_TOOL = new CommandId((short)33),
      SECOND_TOOL = new CommandId((short)34);
}
