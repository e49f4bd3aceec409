/*
 * Ordered list of color operations with amounts, applied in sequence to a ColorState. The list is
 * built up with addOperation and append and can then be frozen, after which further additions
 * throw AssertionError. Each entry is an immutable TransformCommand whose amount is rounded to
 * hundredths, and equality and hashing work on those rounded amounts.
 */
package com.mirafen.color;

import java.util.ArrayList;
import java.util.List;

public class TransformModel
{
    private static TransformCommand[] NO_COMMANDS;
    private boolean readOnly;
    private final List commands;
    
    public TransformModel() {
        this.readOnly = false;
        this.commands = new ArrayList();
    }
    
    @Override
	public boolean equals(final Object obj) {
        // Two models are equal when their lists hold equal commands in the same order.
        return obj != null && this.getClass() == obj.getClass() && this.commands.equals(((TransformModel)obj).commands);
    }
    
    @Override
	public int hashCode() {
        // XOR of the command hashes ignores order, which stays consistent with equals because
        // equal lists give equal hashes.
        int i = 0;
        for (final TransformCommand command : (List<TransformCommand>) this.commands) {
            i ^= command.hashCode();
        }
        return i;
    }
    
    /**
     * Returns the backing list itself, not a copy.
     */
    public final List getCommands() {
        return this.commands;
    }
    
    /**
     * Does not check needsAmount; an amount given to an operation that needs none is stored but
     * ignored in equality.
     */
    public final TransformModel addOperation(final ColorOperation op, final double amount) {
        if (this.isReadOnly()) {
            throw new AssertionError();
        }
        this.commands.add(new TransformCommand(op, amount));
        return this;
    }
    
    public final TransformModel addOperation(final ColorOperation op) {
        if (this.isReadOnly()) {
            throw new AssertionError();
        }
        // Operations that need an amount must use the other overload.
        if (op.needsAmount()) {
            throw new AssertionError();
        }
        this.commands.add(new TransformCommand(op));
        return this;
    }
    
    public final TransformModel append(final TransformModel m) {
        if (this.isReadOnly()) {
            throw new AssertionError();
        }
        // Adds m's command objects in order and shares them; whether m is read-only does not
        // matter.
        for (final TransformCommand command : (List<TransformCommand>) m.commands) {
            this.commands.add(command);
        }
        return this;
    }
    
    public final TransformModel freeze() {
        // Freezing is one-way: nothing clears readOnly again.
        this.readOnly = true;
        return this;
    }
    
    public void apply(final ColorState state) {
        // Order matters: LUMINANCE_MODULATION 0.75 then LUMINANCE_OFFSET 0.25 takes luminance 0.4
        // to 0.55, while the reverse order gives 0.4875.
        for (final TransformCommand command : (List<TransformCommand>) this.getCommands()) {
            command.apply(state);
        }
    }
    
    public final boolean isReadOnly() {
        return this.readOnly;
    }
    
    public final boolean hasCommands() {
        return !this.commands.isEmpty();
    }
    
    @Override
	public String toString() {
        return "TransformModel(m_isReadOnly=" + this.readOnly + ", m_commands=" + this.commands.toString() + ")";
    }
    
    static {
        TransformModel.NO_COMMANDS = new TransformCommand[0];
    }
    
    /**
     * Immutable pair of an operation and its amount.
     */
    public static final class TransformCommand
    {
        private final ColorOperation operation;
        private final double amount;
        
        @Override
		public boolean equals(final Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            final TransformCommand cmd = (TransformCommand)obj;
            // Compares operations by identity, and compares amounts only when the operation needs
            // one, as rounded hundredths.
            return this.operation == cmd.operation && (!this.operation.needsAmount() || Math.round(this.amount * 100.0) == Math.round(cmd.amount * 100.0));
        }
        
        @Override
		public int hashCode() {
            return this.operation.hashCode() + (this.operation.needsAmount() ? ((int)Math.round(this.amount * 100.0)) : 0);
        }
        
        public void apply(final ColorState state) {
            this.operation.apply(state, this.amount);
        }
        
        TransformCommand(final ColorOperation op, final double amount) {
            this.operation = op;
            // Rounds to hundredths, so 0.256 becomes 0.26 and 0.254 becomes 0.25.
            this.amount = Math.round(amount * 100.0) / 100.0;
        }
        
        TransformCommand(final ColorOperation op) {
            this.operation = op;
            this.amount = 0.0;
        }
    }
}
