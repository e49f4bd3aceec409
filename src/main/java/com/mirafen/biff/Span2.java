/*
 * Value holder for one laid-out line: inclusive pixel start and end, model index, and extra pixel
 * fields. copyFrom copies all six fields.
 */
package com.mirafen.biff;

class Span2 {
    int start;
    int end;
    int index;
    int pixelOffset;
    short pixelSize;
    boolean lastInGroup;


    int getLength() {
        return this.end - this.start + 1;
    }

    void copyFrom(Span2 other) {
        this.start = other.start;
        this.end = other.end;
        this.index = other.index;
        this.pixelOffset = other.pixelOffset;
        this.pixelSize = other.pixelSize;
        this.lastInGroup = other.lastInGroup;
    }
}
