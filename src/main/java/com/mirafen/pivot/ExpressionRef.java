package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyHelper;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableArray;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CopySource;
import com.mirafen.collation.StringSink;
import com.mirafen.model.RefListener;
import com.mirafen.biff.Workbook;

public class ExpressionRef extends CopyableArray implements RefListener {
   private final Workbook source;
   private RefTarget target;
   private transient String text1;
   private transient String text2;
   private final transient StringSink cache = new StringSink();

   protected static ExpressionRef create(Workbook source, RefTarget target, String text1, String text2) {
      return new ExpressionRef(source, target, text1, text2);
   }

   protected ExpressionRef(ExpressionRef that, CopyInfo info) {
      super(that, info);
      this.source = (Workbook)CopyHelper.copy((CopySource)that.source, info);
   }

   private ExpressionRef(Workbook source, RefTarget target, String text1, String text2) {
      this.source = source;
      this.target = target;
      this.text1 = text1;
      this.text2 = text2;
   }

   @Override
   public CellArray newInstance(CopyInfo info) {
      return new ExpressionRef(this, info);
   }

   /**
    * Texts are copied first, then the base data; the target is cloned for the copy context rather
    * than shared.
    */
   @Override
   public void copyFrom(CopyableValue other, CopyInfo info) {
      ExpressionRef param = (ExpressionRef)other;
      this.text1 = param.text1;
      this.text2 = param.text2;
      super.copyFrom(other, info);
      this.target = (RefTarget)param.target.cloneFor(info);
   }

   @Override
   public int compare(CopyableValue other, CopyInfo info) {
      ExpressionRef param = (ExpressionRef)other;
      // Every pair compares as equal.
      return this == param ? 0 : 0;
   }

   protected void setTarget(RefTarget target) {
      this.target = target;
   }

   public void noop() {
   }
}
