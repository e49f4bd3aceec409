/*
 * Describes one run of consecutive indexes start..end that share a size, style, visibility,
 * outline level and two flags, linked to its neighbours in the doubly linked list that RunList
 * keeps. RunList splits runs with clone and merges neighbours when diff returns 0. It treats end
 * as authoritative and recomputes start in rebuild. A flagged run reads as size 0 through getSize
 * and counts as hidden, while its stored size is kept.
 */
package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.LinkedNodes;

public class CellRun extends AbstractArray implements LinkedNodes.Node, Cloneable {
    /**
     * Neighbour links, set by RunList and by linkNext and linkPrev; they are transient, so default
     * serialization leaves them out.
     */
    transient CellRun next;
    transient CellRun prev;
    int start;
    int end;
    int size;
    boolean explicit;
    boolean visible;
    boolean hiddenFlag;
    boolean flagged;
    byte level;
    CellStyle2 style;

    CellRun(CellRun cellRun, CopyInfo copyInfo) {
        super(cellRun, copyInfo);
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo) {
        return new CellRun(this, copyInfo);
    }

    @Override
    public void copy(CopyableValue copyableValue, CopyInfo copyInfo) {
        CellRun cellRun = (CellRun) copyableValue;
        this.start = cellRun.start;
        this.end = cellRun.end;
        this.size = cellRun.size;
        this.explicit = cellRun.explicit;
        this.visible = cellRun.visible;
        this.hiddenFlag = cellRun.hiddenFlag;
        this.flagged = cellRun.flagged;
        this.level = cellRun.level;
        super.copy(copyableValue, copyInfo);
        // The style goes through CellReferenceUtil.copyValue only when copyInfo is given; a null
        // copyInfo leaves both runs sharing one style object.
        this.style = copyInfo != null ? CellReferenceUtil.copyValue(cellRun.style, copyInfo) : cellRun.style;
    }

    public String toString() {
        return super.toString();
    }

    CellRun(int i, int i2, boolean z, CellStyle2 cellStyle2) {
        this.end = i;
        reset(i2, z, cellStyle2);
    }

    void reset(int i, boolean z, CellStyle2 cellStyle2) {
        this.size = i;
        this.visible = z;
        this.explicit = true;
        this.style = cellStyle2;
        this.flagged = false;
        this.hiddenFlag = false;
        this.level = (byte) 0;
    }

    /**
     * A size of 0 marks the run flagged and keeps its stored size; a negative size also keeps it
     * but clears flagged. Example: configure(0, true, true) on a run of size 300 leaves size 300
     * with flagged set.
     */
    void configure(int i, boolean z, boolean z2) {
        this.flagged = i == 0;
        if (i > 0) {
            this.size = i;
        }
        this.explicit = z;
        this.visible = z2;
    }

    /**
     * Compares everything except start and end. It returns 1 on any difference and 0 when RunList
     * may merge the two runs.
     */
    int diff(CellRun cellRun) {
        return (this.size != cellRun.size || this.style != cellRun.style || this.explicit != cellRun.explicit || this.visible != cellRun.visible || this.level != cellRun.level || this.hiddenFlag != cellRun.hiddenFlag || this.flagged != cellRun.flagged) ? 1 : 0;
    }

    public final CellStyle2 getStyle() {
        return this.style;
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

    public final CellRun getNext() {
        return this.next;
    }

    public final CellRun getPrev() {
        return this.prev;
    }

    public final int getSize() {
        return this.flagged ? 0 : this.size;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final boolean isHidden() {
        return this.flagged || this.size == 0;
    }

    /**
     * Reports hiddenFlag, not the flagged field.
     */
    public final boolean getFlagged() {
        return this.hiddenFlag;
    }

    public final int getLevel() {
        return this.level;
    }

    @Override
    public LinkedNodes.Node getNextLink() {
        return this.next;
    }

    @Override
    public LinkedNodes.Node linkNext(Object obj) {
        this.next = (CellRun) obj;
        return this.next;
    }

    @Override
    public void linkPrev(LinkedNodes.Node node) {
        this.prev = (CellRun) node;
    }
}
