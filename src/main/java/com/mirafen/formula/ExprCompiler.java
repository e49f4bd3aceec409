package com.mirafen.formula;

import java.util.Arrays;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Builds the token chain of a formula. Tokens are appended after {@link #tail};
 * {@link #slots} records the appended operands so that operators can reach
 * them, and {@link #finish()} interns the finished chain.
 */
public class ExprCompiler extends CellTypeFlags {
    /** Link of the engine's pool of idle instances. */
    ExprCompiler next;
        CalcEngine host;
        public ExprCompiler parent;

        /** Set by {@link #setup(boolean)}; selects the stricter operand coercion. */
        protected boolean strict;
        /** The first token in the expression being built. */
        protected Token head;
        /** The last token appended so far — new tokens attach after this one. */
        protected Token tail;
        /** Operand stack: the tokens appended for each pending operand. */
        protected Token[] slots;
        /** Index of the top entry of {@link #slots}, or -1 when it is empty. */
        protected int top;
        /** Stack of tokens awaiting their {@code jumpTarget} link once the
         *  subsequent token is appended. */
        protected RefNode[] frames;
        /** Index into {@link #frames}; -1 when there are no pending tokens. */
        protected int frameTop;
        /** Number of formulas finished by this compiler ({@code finish}
         *  increments it). */
        protected int depth;
        /** Recycled {@code FormulaCell} reused across {@code finish()} calls
         *  when interning returns another instance. */
        protected FormulaCell spare;

        /**
         * @param c  the calculation engine that interns the finished formulas.
         */
        public ExprCompiler(CalcEngine c) {
                this.host = c;
        }

        /**
         * Unsupported.
         */
	@Override
	public final CellArray newInstance(CopyInfo ci) {
		throw new UnsupportedOperationException();
	}

        /**
         * Unsupported.
         */
	@Override
	public final void copy(CopyableValue src, CopyInfo ci) {
		throw new UnsupportedOperationException();
	}

        /**
         * Interns the chain starting at {@link #head} as a {@code FormulaCell}
         * and resets the compiler.
         *
         * <p>If interning returns another instance, this compiler's cell is kept
         * as {@link #spare} for the next call.</p>
         *
         * @return the interned {@code FormulaCell}.
         */
	public FormulaCell finish() {
		// Reuse the cell left over from the previous call when interning matched an existing
		// formula, so a duplicate costs no new allocation.
		FormulaCell c = this.spare;
		if (c != null) {
			this.spare = null;
		} else {
			c = new FormulaCell();
		}
		c.head = this.head;
		// Flags must be recomputed after head is set, because the FormulaCache check below reads
		// them.
		c.recomputeFlags();

		this.depth++;

		// Flagged formulas are wrapped in a FormulaCache.
		if ((c.flags & 0x10000) != 0) {
			// The wrapper, not the bare cell, is what gets interned, so a cached formula is only
			// ever shared in its wrapped form.
			c = new FormulaCache(this.host, c);
		}

		FormulaCell interned = this.host.adjustFormula(c);

		// Only a cell that lost to an existing equal one is recycled; the winning cell is owned by
		// the table and must not be touched here.
		if (interned != c) {
			// The formula already exists. Recycle its internal object.
			this.spare = c;
			// Clearing hash and head keeps the spare from holding on to the discarded chain and
			// from matching anything before it is filled again.
			c.hash = 0;
			c.head = null;
		}

		// Reset state.
		this.head = null;
		this.tail = null;
		// Both stacks are cleared so that finished tokens are not kept reachable; the arrays
		// themselves are kept for the next formula.
		Arrays.fill(this.frames, null);
		Arrays.fill(this.slots, null);

		return interned;
	}

        /**
         * Prepares this compiler to receive tokens; the second argument is
         * ignored.
         *
         * @param strict  passed on to {@link #setup(boolean)}.
         * @param nature  not used.
         */
	public void begin(boolean strict, boolean nature) {
		// The second flag has no effect; both modes differ only by strict.
		this.setup(strict);
	}

        /**
         * Prepares this compiler to receive tokens. Resets both stacks and, in
         * strict mode, starts the chain with a {@link RelativeOffsetRecord}.
         *
         * @param strict  the coercion mode for the following tokens.
         */
	public void setup(boolean strict) {
		// Prepare storage, if necessary.
		if (this.slots == null) {
			// Both arrays start at 10 entries and grow on demand in pushFrame and appendNode.
			this.frames = new RefNode[10];
			this.slots = new Token[10];
		}

		// Initialise variables.
		this.frameTop = -1;
		this.top = -1;
		this.strict = strict;
		// In strict mode the chain always starts with a RelativeOffsetRecord, so head is never
		// null once tokens follow.
		this.tail = this.head = strict ? new RelativeOffsetRecord() : null;
	}

        /**
         * Pushes a {@link RefNode} onto the fix-up stack so that its {@code jumpTarget}
         * gets linked to the next token appended via {@link #appendNode}.
         *
         * @param nextFix  the token awaiting its forward link.
         */
	protected void pushFrame(RefNode nextFix) {
		try {
			// Pre-increment means frameTop points at the slot about to be written; growth happens
			// only when that slot is one past the end.
			if (++this.frameTop == this.frames.length) {
				// Grow the stack.
				this.frames = (RefNode[]) checkSize(RefNode.class, this.frames, this.frameTop + 1, this.frameTop / 2);
			}

			// Any failure, including growth, is swallowed, so a lost frame leaves its jumpTarget link
			// unset.
			this.frames[this.frameTop] = nextFix;
		} catch (final Throwable e) {
		}
	}

	/**
         * Links {@code tail} to {@code node}, moves the operand stack top by
         * {@code direction}, stores {@code node} there and resolves all pending
         * {@code jumpTarget} links to it.
         *
         * @param node  the token to append.
         * @param direction  change of the operand stack top.
         */
        protected void appendNode(Token node, int direction) {
		try {
			if (this.tail != null) {
				// The first appended token becomes head when the chain is still empty, as in
				// non-strict setup.
				this.tail.next = node;
			} else {
				this.head = node;
			}

			this.tail = node;

			// direction is 1 for an operand and 1 - n for a token consuming n operands; e.g. three
			// operands at top 5 with direction -2 leave top 3, where the result token replaces the
			// first operand.
			if ((this.top += direction) >= this.slots.length) {
				// Grow the stack.
				this.slots = (Token[]) checkSize(Token.class, this.slots, this.top + 1, this.top / 2);
			}

			// The slot holds the last token of the operand, so slots[i].next is the first token of
			// the operand above it.
			this.slots[this.top] = node;

			// Clear reference buffer.
			while (this.frameTop >= 0) {
				// Every pending branch end jumps to this token; draining here means a frame only
				// ever waits for the very next append.
				this.frames[this.frameTop--].jumpTarget = node;
			}
		} catch (final Throwable e) {
		}
	}

	/**
         * Emits an {@link ArrayConstantRecord} for the given array block.
         */
        protected void emitRef(ArrayBlock dims, boolean locked, short styleFlags, int flags) {
		this.appendNode(new ArrayConstantRecord(dims, locked, styleFlags, flags), 1);
	}

	/**
         * Emits a {@link Literal} token for the given cell value.
         */
	public void emitOp(Cell val, int kind) {
		this.appendNode(new Literal(val, kind), 1);
	}

	/**
         * Coerces the top {@code s0} operands for function 4 and emits a
         * {@link Sum} token consuming them.
         */
	protected void emitPair(int s0, int direction) {
		// Function 4 is coerced with the same rules as a call to it, before the Sum token takes
		// the top s0 operands.
		this.coerceOperands(AnalysisFunction.forCode(4), s0);
		this.appendNode(new Sum(s0, direction), 1 - s0);
	}

        /**
         * Emits a {@link RefNode}.
         */
	protected void emitFrame() {
		this.appendNode(new RefNode(), 1);
	}

        /**
         * Emits a {@link ChooseNode}.
         */
	protected void emitMark() {
		this.appendNode(new ChooseNode(), 1);
	}

        /**
         * Emits a {@link ChooseRecord}.
         */
	protected void emitWide() {
		this.appendNode(new ChooseRecord(), 1);
	}

        /**
         * Emits a {@link IntArgNode} token with the
         * supplied header and single integer argument.
         */
        protected void emitTriple(short flags, int code, int arg) {
		this.appendNode(new IntArgNode(flags, code, arg), 1);
	}

        /**
         * Emits a {@link IntArgNode} token with the header 2176 and the
         * supplied value.
         */
        protected void emitConst(int value, int arity) {
		this.appendNode(new IntArgNode(value, (short) 2176, arity), 1);
	}

	/**
         * Emits a {@link CellRef2} token.
         */
        protected void emitBranch(int value, int sheetIndex, boolean isVolatile, boolean isArrayResult,
			short offset, int flags) {
		this.appendNode(new CellRef2(value, sheetIndex, isVolatile, isArrayResult, offset, flags), 1);
	}

        /**
         * Emits a {@link CellRangeRecord} token.
         */
        protected void emitSwitch(int flags, int row, int arity, int argc, boolean isArray, boolean value, boolean rowAbsolute, boolean flag1, short colAbsolute, int refresh) {
		this.appendNode(new CellRangeRecord(flags, row, arity, argc, isArray, value, rowAbsolute, flag1, colAbsolute, refresh), 1);
	}

	/**
         * Emits a {@link SheetCellRef} token for the given reference.
         */
        protected void emitCall(RangeRef2 address, int callCount, int passCount, boolean isVolatile, boolean isArrayResult, short opcode, int flags) {
		this.appendNode(new SheetCellRef(address, callCount, passCount, isVolatile, isArrayResult, opcode, flags), 1);
	}

	/**
         * Emits a {@link CellFormulaRangeRecord} token for the given reference.
         */
        protected void emitCallEx(RangeRef2 dest, int flags, int flagsEx, int x, int y, boolean isSimple, boolean isError, boolean container, boolean nature, short code, int simulate) {
		this.appendNode(new CellFormulaRangeRecord(dest, flags, flagsEx, x, y, isSimple, isError, container, nature, code, simulate), 1);
	}

	/**
         * Emits a {@link StructuredRefNode} token for the given reference.
         */
        protected void emitCallFull(RangeRef2 dest, int flags, int flagsEx, int x, int y, int flags3, int flags4, int flags5, int shift, int length,
                        boolean isSimple, boolean isError, boolean container, boolean nature, short code, int simulate) {
		this.appendNode(new StructuredRefNode(dest, flags, flagsEx, x, y, flags3, flags4, flags5, shift, length, isSimple, isError, container, nature, code, simulate), 1);
	}

	/**
         * Emits a {@link DefinedNameRef} token for the given defined name.
         */
	protected void emitVar(DefinedName value, short prefix, int code) {
		this.appendNode(new DefinedNameRef(value, prefix, code), 1);
	}

        /**
         * Emits a function token taking the function's minimum number of
         * arguments; operators are passed on to {@link #emitBinary}.
         *
         * @param opcode   code identifying the function.
         * @param suffix   flag word of the token.
         * @param index    extra argument of the token.
         */
	protected void emitUnary(int opcode, short suffix, int index) {
		AnalysisFunction op = AnalysisFunction.forCode(opcode);

		if (op.isOperator) {
			// Operators go through the argument-count path with suffix + 1 as their flag word.
			this.emitBinary(opcode, op.minArgs, (short) (suffix + 1), index);
		} else {
			short usage = this.coerceOperands(op, op.minArgs);

                        // NORMSDIST (294) has a token of its own.
                        this.appendNode(opcode == 294 ? new com.mirafen.a.operators.ArrayFormulaToken(op, index)
                                : op.usesInstruction ? new OpcodeInstruction(op, suffix, index)
                                : new NameRefRecord(op, suffix, index), 1 - op.minArgs);
                        // Usage is set after append because appendNode makes the new token the
                        // tail.
                        this.tail.setOperandKind(usage);
		}
	}

	/**
         * Emits a function token with {@code suffix} arguments, coercing its
         * operands. Functions 1 and 100 get their branches linked up.
         * Nothing is emitted when the argument count is out of range.
         *
         * @param opcode  code identifying the function.
         * @param suffix  number of arguments.
         * @param flags   flag word of the token.
         * @param index   extra argument of the token.
         */
	protected void emitBinary(int opcode, int suffix, short flags, int index) {
		ChooseNode condNext = null;
		ChooseRecord option;
                AnalysisFunction ff = null;
                RefNode lhs = null, fmt = null;
                RefNode rhs;

		ff = AnalysisFunction.forCode(opcode);

		if (ff.functionKind == 255) {
			// For kind code 255 the 0x60 bits of the flag word are forced to 0x40.
			flags = (short) ((flags & ~0x60) | 0x40);
		}

                // An out-of-range count leaves the operand stack untouched, so the caller's
                // operands stay pending.
                if (suffix < ff.minArgs || suffix > ff.maxArgs) {
                        // Argument count out of range: nothing is emitted.
		} else {
			// Construct node
                        NameArgRecord result = ff.usesInstruction
                                ? (opcode == 4 ? new Sum(suffix, index)
                                        : new DayCount(ff, suffix, flags, index))
                                : new NameArgRecord(ff, suffix, flags, index);

			// Check for special forms
                        if (opcode == 1 && this.slots[this.top - 2] instanceof RefNode) {
                                if (suffix == 3) {
                                        // With three arguments the six entries are: condition at
                                        // top-5, ChooseNode at top-4, then each branch followed by
                                        // its RefNode.
                                        condNext = (ChooseNode) this.slots[this.top - 4];
                                        lhs = (RefNode) this.slots[this.top - 2];
                                        rhs = (RefNode) this.slots[this.top - 0];

					// Operand kind of the first argument
					switch (this.slots[this.top - 5].getOperandKind()) {
					// Kind 2 only triggers the rewrite in strict mode; the fall-through into cases
					// 1 and 3 is deliberate.
					case 2:
						if (!this.strict) {
							break;
						}
					case 1:
					case 3:
						this.coerceAll(ff, suffix);

						condNext.offset = RefNode.KIND_FIRST;
						lhs.offset = RefNode.KIND_SPECIAL;
						rhs.offset = RefNode.KIND_EXTRA;
                                                result.setOperandKind((short) 1);
					}

					// Emit result
                                        this.appendNode(result, -5);

					// Link up the branches
                                        condNext.jumpTarget = lhs.next;
					// Both branch-end RefNodes wait for the next token, so either branch rejoins
					// after the result.
					this.pushFrame(rhs);
					this.pushFrame(lhs);
				} else {
                                        // Two-argument form: condition at top-3, ChooseNode at
                                        // top-2, branch at top-1, RefNode at top.
                                        condNext = (ChooseNode) this.slots[this.top - 2];
                                        rhs = (RefNode) this.slots[this.top - 0];

                                        switch (this.slots[this.top - 3].getOperandKind()) {
					case 2:
						if (!this.strict) {
							break;
						}
					case 1:
					case 3:
						this.coerceAll(ff, suffix);

						condNext.offset = RefNode.KIND_FIRST;
						rhs.offset = RefNode.KIND_LAST;
                                                result.setOperandKind((short) 1);
					}

					// Emit result
                                        this.appendNode(result, -3);

					// Link up the branches
					this.pushFrame(condNext);
					this.pushFrame(rhs);

                                        condNext.skipReturn = true;
				}
                        } else if (opcode == 100 && (this.top - (suffix - 1)) * 2 > 0) {
                                int count = suffix - 1;

                                option = (ChooseRecord) this.slots[this.top - count * 2];

                                switch (this.slots[this.top - (count * 2) - 1].getOperandKind()) {
                                case 2:
                                        if (!this.strict) {
                                                break;
                                        }
                                case 1:
                                case 3:
					this.coerceAll(ff, suffix);
                                        option.flag = RefNode.KIND_TAIL;
                                        result.setOperandKind((short) 1);
				}

				// Emit result
                                this.appendNode(result, count * -2 - 1);

                                // After the append, top is the result slot, so top + i * 2 + 1
                                // addresses the RefNode following the i-th choice.
                                option.choices = new Token[count];

                                // Every branch end waits for the next token; all but the
                                // last one are recorded as choices.
                                for (int i = 0; ; i++) {
					// i runs from 0 to count inclusive; the RefNode after the last choice is
					// linked but adds no choice entry.
					fmt = (RefNode) this.slots[this.top + i * 2 + 1];
					this.pushFrame(fmt);

					if (i > 0 && option.flag != RefNode.KIND_NONE) {
						// Offsets are only numbered when the rewrite above set the ChooseRecord
						// flag; the first RefNode keeps its offset.
						fmt.offset = (short) i;
					}

					if (i == count) {
						break;
					}

                                        // The next token after a RefNode is the first token of the
                                        // following choice.
                                        option.choices[i] = fmt.next;
                                }
                        } else {
                                short usage = this.coerceOperands(ff, suffix);

				// The operator consumes operandCount inputs and
				// produces 1 output.
                                this.appendNode(result, 1 - suffix);
                                this.tail.setOperandKind(usage);
			}
		}
	}

	/**
         * Appends a plain {@code Token} built from the given words.
         *
         * @param lvp   first word of the token.
         * @param lvpTraceDepth second word of the token.
         * @param p     change of the operand stack top.
         */
        protected void emitLit(short lvp, int lvpTraceDepth, int p) {
		this.appendNode(new Token(lvp, lvpTraceDepth), p);
	}

	/**
         * Emits the token of an operator after coercing its operands.
         *
         * @param op the operator.
         * @param suffix second word of the emitted token.
         */
	protected void emitFunc(Operator op, int suffix) {
		short usage = this.coerceArgs(op);

		this.emitLit(op.code, suffix, 1 - op.arity());
		this.tail.setOperandKind(usage);
	}

	/**
         * Increments the operand-count bits of {@link #tail} by 1.
         */
	protected void bumpDepth() {
		this.tail.setOperandLow(this.tail.getOperandBits() + 1);
	}

	/**
         * Adjusts the opcode types of the top {@code op.arity()} operands for
         * {@code op} and returns the usage for the operator token.
         *
         * @param op the operator whose operands are coerced.
         */
	protected short coerceArgs(Operator op) {
		int count = op.arity();
		boolean mayReturnArray = false;

		for (int n = 0; n < count; n++) {
                        Token f = this.slots[this.top - n];
			short utype = f.getOpcodeType();
			short type = utype;

			// Spaced operators turn types 64, and 96 on a defined token, into 32; other operators
			// raise 32 to 64 and, in strict mode, 64 to 96.
			if (op.spaced) {
				if ((type == 64
						|| (type == 96 && f.isDefined()))) {
					type = 32;
				}
			} else {
				if ((type == 32)) {
					type = 64;
				}

				if ((type == 64)
						&& (this.strict)) {
					type = 96;
				}

				// Kind 2 only marks a possible array result in strict mode; kinds 1 and 3 always
				// do.
				switch (f.getOperandKind()) {
				case 2:
					if (this.strict) {
						mayReturnArray = true;
					}
					break;
				case 1:
					mayReturnArray = true;
					break;
				case 3:
					mayReturnArray = true;
					break;
				}
				// an array constant gives an array whatever its class (no cell intersects it)
				if (f instanceof ArrayConstantRecord) {
					mayReturnArray = true;
				}
			}

			// Update token
			if (type != utype) {
				this.setType(f, type);
			}
		}

		// Spaced operators always get usage 2, regardless of operand kinds.
		return op.spaced ? (short) 2 : (short) (mayReturnArray ? 3 : 0);
	}

	/**
         * Prepares the top {@code operandCount} operands of a function call.
         * For functions without result slots that are not variable-argument,
         * only the usage is computed from the operand kinds; otherwise every
         * kind-3 token inside the operands is wrapped in a
         * {@link ParallelRecalcRecord} where the function takes a reference,
         * and marked with usage 0 elsewhere.
         *
         * @param op the function.
         * @param operandCount the number of operands the function consumes.
         */
	protected short coerceOperands(AnalysisFunction op, int operandCount) {
		// Fixed-arity functions without result slots only need a usage value; the chain is left
		// unchanged.
		if (!op.isVarArgs() && op.resultSlots == 0) {
			boolean mayReturnArray = false;

                        for (int i = 0; i < operandCount; i++) {
                                Token param = this.slots[this.top - i];

				switch (param.getOperandKind()) {
				case 2:
					if (this.strict) {
						mayReturnArray = true;
					}
					break;
				case 1:
					mayReturnArray = true;
					break;
				case 3:
					mayReturnArray = true;
					break;
				}
			}

			return mayReturnArray ? (short) 3 : (short) 0;
		}

		for (int i = 0, span; i < operandCount; i++) {
			// span is the entry below operand i; its next token is the operand's first token, and
			// below the stack bottom the walk starts at head.
			for (Token ap = (span = this.top - operandCount + i) < 0 ? this.head : this.slots[span].next,
					end = this.slots[span + 1], next; ap != null; ap = next) {
				next = ap.next;

				// Kind-3 tokens inside a reference argument get a ParallelRecalcRecord in front;
				// elsewhere they are marked as unused.
				if (ap.getOperandKind() == 3) {
					ParallelRecalcRecord dist;

					if (op.takesRef(i + 1)) {
						dist = new ParallelRecalcRecord(ap.stackSize());
						// The wrapper takes ap's place in every link pointing to ap, then precedes
						// ap: its next is ap, and ap keeps its original successor.
						this.head = replaceIn(this.head, ap, dist);
						ap.next = dist.next;
						dist.next = ap;

						ap.setOperandKind((short) 1);
					} else {
						ap.setOperandKind((short) 0);
					}
				}

				// The walk stops at the operand's last token, so later operands are handled in
				// their own pass.
				if (ap == end)
					break;
			}
		}

		return op.resultSlots;
	}

	/**
         * Like the wrapping part of {@link #coerceOperands}, for operands laid
         * out in pairs of stack entries.
         */
	protected short coerceAll(AnalysisFunction op, int operandCount) {
		for (int i = 0, span; i < operandCount; i++) {
			// Operands here take two stack entries each, e.g. a branch and its RefNode, so span
			// steps by 2.
			for (Token ap = (span = this.top - operandCount * 2 + i * 2) < 0 ? this.head : this.slots[span].next,
					end = this.slots[span + 1], next; ap != null; ap = next) {
				next = ap.next;

				if (ap.getOperandKind() == 3) {
					ParallelRecalcRecord dist;

					if (op.takesRef(i + 1)) {
						dist = new ParallelRecalcRecord(ap.stackSize());
						this.head = replaceIn(this.head, ap, dist);
						ap.next = dist.next;
						dist.next = ap;

						ap.setOperandKind((short) 1);
					} else {
						ap.setOperandKind((short) 0);
					}
				}

				if (ap == end)
					break;
			}
		}

		return (short) 0;
	}

	/**
         * Wraps every kind-3 token of the chain in a
         * {@link ParallelRecalcRecord}.
         */
	protected void flushPending() {
		for (Token m = this.head; m != null; m = m.next) {
			if (m.getOperandKind() == 3) {
				// After wrapping, the loop continues from m, whose next is its old successor, so
				// the new wrapper is not visited again.
				ParallelRecalcRecord dist = new ParallelRecalcRecord(m.stackSize());
				this.head = replaceIn(this.head, m, dist);
				m.next = dist.next;
				dist.next = m;

				m.setOperandKind((short) 1);
			}
		}

		return;
	}

	/**
         * For each kind-3 token in the chain of {@code c}, derives a new cell,
         * wraps its kind-3 tokens via {@link #flushPending()} and interns it.
         * @param c  the {@code FormulaCell} to process.
         */
	protected FormulaCell resolveRefs(FormulaCell c) {
		for (Token m = c.head; m != null; m = m.next) {
			if (m.getOperandKind() == 3) {
				// Create node
                                FormulaCell d = new FormulaCell();
                                d.head = c.head;
                                d.setFlags(c.flags);
				this.head = d.head;

				this.flushPending();
				d.head = this.head;

                                // head is cleared so the borrowed chain does not linger in this
                                // compiler.
                                this.head = null;
				c = this.host.adjustFormula(d);
			}
		}

		return c;
	}

	/**
         * Assigns the supplied opcode {@code type} to the token {@code p}.
         */
        protected void setType(Token p, short type) {
		p.setOpcodeType(type);
	}

	/**
         * Replaces {@code n0} by {@code next} in the chain, at head and tail
         * and on the operand stack.
         *
         * @param n0 the token to replace.
         * @param next the replacement.
         */
	protected void replaceNode(Token n0, Token next) {
		// Link up old node.
		next.next = n0.next;

		Token m;

                for (m = this.head; m != null; m = m.next) {
                        m.replaceNext(n0, next);
		}

		if (this.head == n0) {
			this.head = next;
		}

		if (this.tail == n0) {
			this.tail = next;
		}

		// Repair reference stack.
                for (int i = this.top + 1; i-- > 0; ) {
                        if (this.slots[i] == n0) {
                                this.slots[i] = next;
			}
		}

		return;
	}

	/**
         * Replaces {@code m2} by {@code m3} in the chain starting at {@code m1}.
         *
         * @param m1 the first node of the chain.
         * @param m2 the node to remove.
         * @param m3 the node to replace {@code m2} with.
         * @return  {@code m3} if {@code m1} equals {@code m2}, otherwise {@code m1}.
         */
	protected static Token replaceIn(Token m1, Token m2, Token m3) {
		// Link up old node.
		m3.next = m2.next;

		for (Token m = m1; m != null; m = m.next) {
			m.replaceNext(m2, m3);
		}

		// Callers pass head as m1 and must store the result themselves when the head was the
		// replaced node.
		if (m1 != m2)
			return m1;
		else
			return m3;
	}
}
