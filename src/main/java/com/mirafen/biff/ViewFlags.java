package com.mirafen.biff;

import com.mirafen.util.RecordException;

import java.io.IOException;

/**
 * View settings written as BIFF record 434.
 */
public class ViewFlags {

  private boolean flagBit4;
  private boolean flagBit2;
  private boolean flagBit1;
  private int topRow;
  private int bottomRow;
  private int leftCol;
  private int rightCol = -1;

  private short flags;

  public void write(RecordSink writer)
    throws Exception {

    writer.writeRecordHeader(434);

    // Bits are only ORed in here; setFlagBit1 clears bit 1 in flags when it is turned off.
    if(flagBit1) {
      flags |= 0x01;
    }
    if(flagBit2) {
      flags |= 0x02;
    }
    if(flagBit4) {
      flags |= 0x04;
    }
    writer.writeShort(flags);
    writer.writeInt(topRow);
    writer.writeInt(bottomRow);
    // The right column is written before the left one. read() uses the same order.
    writer.writeInt(rightCol);
    writer.writeInt(leftCol);

    writer.finishRecord();
  }

  public void read(RecordReader reader) throws IOException, RecordException {

    flags = reader.readShort();
    flagBit1 = (flags & 0x0001) != 0;
    flagBit2 = (flags & 0x0002) != 0;
    flagBit4 = (flags & 0x0004) != 0;
    topRow = reader.readInt();
    bottomRow = reader.readInt();
    rightCol = reader.readInt();
    leftCol = reader.readInt();
  }

  public void setFlagBit1(boolean flagBit1) {
    this.flagBit1 = flagBit1;
    if(!flagBit1) {
      flags &= ~0x01;
    }
  }

  public void setTopRow(int topRow) {
    this.topRow = topRow;
  }

  public void setBottomRow(int bottomRow) {
    this.bottomRow = bottomRow;
  }

  public void setLeftCol(int leftCol) {
    this.leftCol = leftCol;
  }

  public void setFlags(short flags) {
    this.flags = flags;
  }

}
