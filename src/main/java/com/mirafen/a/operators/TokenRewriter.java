/*
 * Turns compiler emit calls into the operator tokens of this package, and in non-strict mode also
 * into reference and constant tokens. Its main job is folding: when an operator or unary function
 * follows a wide reference or a numeric constant, emitFunc and emitUnary replace that tail token
 * with one combined token instead of appending a new one. Folding is tried only when the operand
 * coercion code is zero and a tail exists. The tail, top and strict state come from ExprCompiler,
 * and emitLit and emitUnary hand unlisted codes to the base compiler.
 */
package com.mirafen.a.operators;

import com.mirafen.collation.Cell;
import com.mirafen.formula.AnalysisFunction;
import com.mirafen.formula.BaseRef;
import com.mirafen.formula.ExprCompiler;
import com.mirafen.formula.NameRefRecord;
import com.mirafen.formula.Operator;
import com.mirafen.formula.Token;

public class TokenRewriter extends ExprCompiler {
  TokenFactory builder;

  TokenRewriter(TokenFactory factory) {
    super(factory);
    this.builder = factory;
  }

  protected void emitLit(short code, int argument, int stackDelta) {
    switch (code) {
      // Only code 22 is handled here; any other literal code goes to the base compiler.
      case 22:
        appendNode(new IncrementStackToken(argument), stackDelta);
        return;
      }
    super.emitLit(code, argument, stackDelta);
  }

  protected void emitBranch(int row, int column, boolean rowRelative,
      boolean colRelative, short code, int argument) {
    // In strict mode the base compiler builds the reference; otherwise a token from createToken is
    // appended with a stack change of one.
    if (strict)
      super.emitBranch(row, column, rowRelative, colRelative, code,
          argument);
    else
      appendNode(createToken(row, column, rowRelative, colRelative, code,
          argument), 1);
  }

  private static BaseRef createToken(int row, int column, boolean rowRelative,
      boolean colRelative, short code, int argument) {
    BaseRef ref;
    // Array-type codes get a range class chosen by relativity: RangeRef2 when both row and column
    // are relative, and RangeFunctionBase when either part is absolute. Other codes get a plain
    // BaseRef carrying the code.
    if (isArrayType(code))
      if ((rowRelative & colRelative))
        ref = new RangeRef2(argument);
      else
        ref = new RangeFunctionBase(argument);
    else
      ref = new BaseRef(code, argument);
    ref.set(row, column, rowRelative, colRelative);
    return ref;
  }

  public void emitCell(Cell cell, int argument) {
    if (strict) {
      super.emitCell(cell, argument);
      return;
    }
    Token token;
    // Each constant type maps to its own token: 1 number, 2 string, 3 boolean, 4 reference index.
    // Any other type becomes an IncrementStackToken, and each token adds one to the stack.
    switch (cell.getType()) {
      case 1:
        token = new NumberToken(cell.value, argument);
        break;
      case 2:
        token = new StringLiteral(cell.range.linkedCells, 0,
            cell.range.tableRef, argument);
        break;
      case 3:
        token = new BoolToken2(cell.getBoolean(), argument);
        break;
      case 4:
        token = new RefToken(cell.getRefIndex(), argument);
        break;
      default:
        token = new IncrementStackToken(argument);
    }
    appendNode(token, 1);
  }

  protected void emitFunc(Operator operator, int argument) {
    short coerced = coerceArgs(operator);
    BaseRef ref = null;
    NumberToken numberToken = null;
    Token folded = null;
    Token token = null;
    boolean wide = false;
    boolean bothRelative = false;
    boolean numberTail = false;
    int arity = operator.arity();
    // A tail of base, function or range class is a reference whose width and relativity pick the
    // folded class; a tail of operator class is read as a numeric constant.
    if ((coerced == 0) && (this.tail != null)) {
      Class tailClass = this.tail.getClass();
      if ((tailClass == TokenFactory.baseClass) || (tailClass == TokenFactory.functionClass)
          || (tailClass == TokenFactory.rangeClass)) {
        ref = (BaseRef) this.tail;
        wide = ref.wide;
        bothRelative = (ref.rowRelative) && (ref.colRelative);
      } else if (tailClass == TokenFactory.operatorClass) {
        numberToken = (NumberToken) this.tail;
        numberTail = true;
      }
    }

    // Operators applied to a preceding reference or constant are folded into a single token
    switch (operator.code) {
      case 3:
        // For code 3, a wide tail with both parts relative gives AddRangeOp and a wide tail with
        // any absolute part gives AddOp. A constant tail gives AddToNumberToken, and anything else
        // a plain AddToken.
        if (wide)
          folded = bothRelative ? new AddRangeOp(argument) : new AddOp(argument);
        else if (numberTail)
          folded = new AddToNumberToken(argument);
        else
          token = new AddToken(argument);
        break;
      case 4:
        if (wide)
          folded = bothRelative ? new SubtractRangeOp(argument) : new SubtractOp(argument);
        else if (numberTail)
          folded = new ScaleDown(argument);
        else
          token = new UnionToken(argument);
        break;
      case 5:
        if (wide)
          folded = bothRelative ? new MultiplyRangeOp(argument) : new MultiplyOp(argument);
        else if (numberTail)
          folded = new ScaleUp(argument);
        else
          token = new MultiplyToken(argument);
        break;
      case 6:
        if (wide)
          folded = bothRelative ? new DivideRangeOp(argument) : new DivideOp(argument);
        else if ((numberTail) && (numberToken.number != 0.0D))
          folded = new DivideNumberToken(argument);
        else
          token = new DivideToken(argument);
        break;
      case 7:
        token = new SpaceToken(argument);
        break;
      case 8:
        token = new ConcatToken(argument);
        break;
      case 9:
        token = new LessThanToken(argument);
        break;
      case 10:
        token = new LessEqualToken(argument);
        break;
      case 11:
        token = new EqualToken(argument);
        break;
      case 12:
        token = new GreaterEqualToken(argument);
        break;
      case 13:
        token = new GreaterThanToken(argument);
        break;
      case 14:
        token = new NotEqualToken(argument);
        break;
      case 15:
        token = new IntersectToken2(argument);
        break;
      case 16:
        token = new ErrorToken(argument);
        break;
      case 17:
        token = new BoolToken(argument);
        break;
      case 18:
        token = new MissingArgToken(argument);
        break;
      case 19:
        // Code 19 folds only onto wide references; a constant tail still yields a separate
        // IntersectToken.
        if (wide)
          folded = bothRelative ? new NegateRangeOp(argument) : new NegateOp(argument);
        else
          token = new IntersectToken(argument);
        break;
      case 20:
        token = new ParenToken(argument);
    }

    if (folded != null) {
      // A folded reference takes the tail's position and relativity; a folded constant operator
      // takes the tail's number.
      if ((folded instanceof BaseRef))
        ((BaseRef) folded).set(ref.row, ref.column,
            ref.rowRelative, ref.colRelative);
      else
        ((NumberToken) folded).number = numberToken.number;
      // The folded token replaces the tail, so top is moved here by the same 1 - arity that the
      // append path passes; for a binary operator of arity 2, top drops by one.
      this.top += (1 - arity);
      replaceNode(this.tail, folded);
    } else {
      // Unfolded tokens record the coercion code and change the stack by 1 - arity.
      token.setOperandKind(coerced);
      appendNode(token, 1 - operator.arity());
    }
  }

  protected void emitUnary(int code, short kind, int argument) {
    BaseRef ref = null;
    RangeFunctionBase rangeFunction = null;
    NameRefRecord functionToken = null;
    boolean wide = false;
    boolean bothRelative = false;
    AnalysisFunction function = AnalysisFunction.forCode(code);
    short coerced = coerceOperands(function, function.stackDepth);
    // Same tail test as emitFunc, but only reference tails count; constant tails are never folded
    // into unary functions.
    if ((coerced == 0) && (this.tail != null)) {
      Class tailClass = this.tail.getClass();
      if ((tailClass == TokenFactory.baseClass) || (tailClass == TokenFactory.functionClass)
          || (tailClass == TokenFactory.rangeClass)) {
        ref = (BaseRef) this.tail;
        wide = ref.wide;
        bothRelative = (ref.rowRelative) && (ref.colRelative);
      }
    }
    // Codes 20, 24 and 294 fold onto wide references and otherwise become function tokens, as
    // codes 21, 22, 26 and 63 always do; any other code goes to the base compiler.
    switch (code) {
      case 20:
        if (wide) {
          rangeFunction = bothRelative ? new SqrtRangeFunc(argument)
              : new SqrtFunc(argument);
        } else
          functionToken = new CellRefToken(function, argument);
        break;
      case 21:
        functionToken = new AreaToken(function, argument);
        break;
      case 22:
        functionToken = new RefRangeToken(function, argument);
        break;
      case 24:
        if (wide)
          rangeFunction = new AbsFunction(argument);
        else
          functionToken = new NameToken(function, argument);
        break;
      case 26:
        functionToken = new ExternalRefToken(function, argument);
        break;
      case 63:
        functionToken = new FunctionToken(function, argument);
        break;
      case 294:
        if (wide) {
          rangeFunction = bothRelative ? new IntegerRangeFunc(argument)
              : new IntegerFunc(argument);
        } else
          functionToken = new ArrayFormulaToken(function, argument);
        break;
    }

    if (rangeFunction != null) {
      // The range function takes the tail's position and relativity and replaces it; top is not
      // changed on this path.
      rangeFunction.set(ref.row, ref.column, ref.rowRelative,
          ref.colRelative);
      replaceNode(this.tail, rangeFunction);
    } else if (functionToken != null) {
      appendNode(functionToken, 1 - function.stackDepth);
      // The coercion code is applied through the tail after the append.
      this.tail.setOperandKind(coerced);
    } else {
      super.emitUnary(code, kind, argument);
    }
  }

  protected void setType(Token token, short type) {
    token.setOpcodeType(type);
    // Opcode class 36 tokens are references. After the type changes, they are rebuilt through
    // createToken from their position, opcode value and argument and swapped in place, so the node
    // class can follow the new type.
    if (token.getOpcodeClass() == 36) {
      BaseRef ref = (BaseRef) token;
      replaceNode(token,
          createToken(ref.row, ref.column, ref.rowRelative,
              ref.colRelative, ref.getOpcodeValue(),
              ref.getArgument()));
    }
  }
}
