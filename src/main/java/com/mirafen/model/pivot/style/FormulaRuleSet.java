/*
 * Builds one formula condition per enabled item of the owning sheet: the constructor walks indexes
 * 0 to getCount() - 1, skips items where isEnabledAt is false, and passes each item's FormulaChain
 * and the same isFlagged() value to addRule. Each rule gets a LIGHT, SOFT, SHADED spec, and a
 * sheet with no enabled items registers no conditions.
 */
package com.mirafen.model.pivot.style;

import com.mirafen.model.pivot.BaseRuleSet;
import com.mirafen.pivot.CellCondition;
import com.mirafen.pivot.FormulaChain;
import com.mirafen.model.pivot.PivotSheet;
import com.mirafen.model.pivot.RuleSpec;

public class FormulaRuleSet extends BaseRuleSet {

    public FormulaRuleSet(PivotSheet owner) {
        super(owner, false, false, Kind.PER_ITEM);
        for (int i = 0; i < owner.getCount(); i++) {
            if (owner.isEnabledAt(i)) {
                addRule(owner.getFormulaAt(i), owner.isFlagged());
            }
        }
    }

    private void addRule(FormulaChain formula, boolean flagged) {
        RuleSpec spec = newFullRule(Tone.LIGHT, Tint.SOFT, Blend.NONE, FillMode.SHADED);
        spec.setFlag(flagged);
        CellCondition condition = CellCondition.createFormula(ownerCell(), formula);
        condition.setEnabled(true);
        condition.setSpec(spec);
        addCondition(condition);
    }

}
