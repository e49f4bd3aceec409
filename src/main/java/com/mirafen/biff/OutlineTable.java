package com.mirafen.biff;

/**
 * The outline groups of one axis as the painter of the outline band reads them: the runs of the
 * axis' run list, numbered from 0, each with its outline level.
 */
class OutlineTable {
    private final RunList runs;
    /** the number of the last run; a run number above it means "none" */
    final int count;
    /**
     * The detail lines of a group follow their summary line (the summary lies above or left of
     * its group); otherwise the summary line comes after the details.
     */
    final boolean summaryAfter;

    OutlineTable(RunList runs) {
        this.runs = runs;
        int n = -1;
        for (CellRun run = runs.getHead(); run != null; run = run.next) {
            n++;
        }
        this.count = n;
        this.summaryAfter = runs.reverse;
    }

    private int numberOf(CellRun target) {
        int n = 0;
        for (CellRun run = this.runs.getHead(); run != null; run = run.next, n++) {
            if (run == target) {
                return n;
            }
        }
        return -1;
    }

    /** The number of the run before the run that holds index, or -1 at the start of the axis. */
    int findGroup(int index) {
        if (index < 0 || index > this.runs.last) {
            return -1;
        }
        CellRun prev = this.runs.nodeAt(index).prev;
        return prev == null ? -1 : this.numberOf(prev);
    }

    /** The number of the run after the run that holds index, or count + 1 at the end of the axis. */
    int findParent(int index) {
        if (index < 0 || index > this.runs.last) {
            return this.count + 1;
        }
        CellRun next = this.runs.nodeAt(index).next;
        return next == null ? this.count + 1 : this.numberOf(next);
    }

    /** The run with the given number. */
    CellRun getGroup(int group) {
        CellRun run = this.runs.getHead();
        while (group-- > 0 && run != null) {
            run = run.next;
        }
        return run;
    }

    /** The outline level of the run with the given number. */
    int getLevel(int group) {
        CellRun run = this.getGroup(group);
        return run == null ? 0 : run.level;
    }
}
