/*
 * Opcode 8 token that emitFunc emits for operator code 8; running it advances the evaluator to the
 * next token and calls concatText.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class ConcatToken extends Token {
  public ConcatToken(int argument) {
    super((short) 8, argument);
  }

  public Token withContext(CopyContext context) {
    return new ConcatToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.concatText();
  }
}
