/*
 * Holds the fields of record 434: a short flag word, two window coordinates, a column and a
 * validation count. It reads and writes them in one fixed order.
 */
package com.mirafen.biff;

import com.mirafen.util.RecordException;

import java.io.IOException;

public class ViewFlags {

  private boolean flagBit4;
  private boolean flagBit2;
  private boolean promptsDisabled;
  private int windowX;
  private int windowY;
  private int validationCount;
  /**
   * Starts at -1 until read() replaces it.
   */
  private int rightCol = -1;

  /**
   * Raw flag word. It keeps any bits set by read() or setFlags, and write() ORs the three booleans
   * into it.
   */
  private short flags;

  public void write(RecordSink writer)
    throws Exception {

    writer.writeRecordHeader(434);

    // Bits are only ORed in here; setPromptsDisabled clears bit 1 in flags when it is turned off.
    if(promptsDisabled) {
      flags |= 0x01;
    }
    if(flagBit2) {
      flags |= 0x02;
    }
    if(flagBit4) {
      flags |= 0x04;
    }
    writer.writeShort(flags);
    writer.writeInt(windowX);
    writer.writeInt(windowY);
    // rightCol is written before the validation count. read() uses the same order.
    writer.writeInt(rightCol);
    writer.writeInt(validationCount);

    writer.finishRecord();
  }

  public void read(RecordReader reader) throws IOException, RecordException {

    flags = reader.readShort();
    promptsDisabled = (flags & 0x0001) != 0;
    flagBit2 = (flags & 0x0002) != 0;
    flagBit4 = (flags & 0x0004) != 0;
    windowX = reader.readInt();
    windowY = reader.readInt();
    rightCol = reader.readInt();
    validationCount = reader.readInt();
  }

  /**
   * Turning prompts on only sets the boolean, and bit 1 is added at write time. Turning them off
   * clears the bit at once.
   */
  public void setPromptsDisabled(boolean promptsDisabled) {
    this.promptsDisabled = promptsDisabled;
    if(!promptsDisabled) {
      flags &= ~0x01;
    }
  }

  public void setWindowX(int windowX) {
    this.windowX = windowX;
  }

  public void setWindowY(int windowY) {
    this.windowY = windowY;
  }

  public void setValidationCount(int validationCount) {
    this.validationCount = validationCount;
  }

  /**
   * Replaces the whole word but leaves the booleans as they are. Example: setFlags(0) with
   * flagBit2 set still writes 0x02.
   */
  public void setFlags(short flags) {
    this.flags = flags;
  }

}
