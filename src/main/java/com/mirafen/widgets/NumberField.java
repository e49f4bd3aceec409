/*
 * Restricts a text field to numbers by vetting each insertion in its document model. An insertion
 * is refused with a beep when it holds a letter, holds a '.' in integer mode, or makes text that
 * does not parse. It is refused silently when the parsed value is above the maximum or is a
 * disallowed negative. Accepted text reports its value through onValueChanged, and the column
 * count follows the range and integer mode.
 */
package com.mirafen.widgets;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NumberField extends JTextField{
    
	class NumberDocument extends PlainDocument{
    	
        private NumberField owner;
        
        NumberDocument(NumberField owner){
            this.owner = owner;
        }
        
        public void insertString(int offset, String str, AttributeSet arg2) throws BadLocationException {
            
            // The first letter found rejects the whole inserted string, so pasting "12a" adds
            // nothing.
            for(int i=0; i<str.length(); i++){
                char c = str.charAt(i);
                if( (c>='a' && c<='z') || (c>='A' && c<='Z') ){
                    Toolkit.getDefaultToolkit().beep() ;
                    return;
                }
                if( owner.isIntegerOnly() && c=='.'){
                	Toolkit.getDefaultToolkit().beep();
                	return;
                }
            }            

            String oldString = getText(0, getLength());
            // Candidate text with the insertion spliced in: "12" with "5" at offset 1 gives "152",
            // and this whole string is parsed and range checked.
            String newString = oldString.substring(0, offset) + str + oldString.substring(offset);
            
            
            try{
                
            	double value = 0;
            	
                // Empty text is accepted and reported as 0.
                if(newString.length()>0){

                	if(owner.isIntegerOnly()){
                		value = (Integer.valueOf(newString)).doubleValue();
                	}
                	else{
                		value = (Double.valueOf(newString)).doubleValue();
                	}
                	
                	if(value>owner.getMaxValue()){
                        return;
                    }
                    
                    // Negative values are refused when the minimum is zero or more, and otherwise
                    // only when they fall below the minimum.
                    if(value<0){
                        if(owner.getMinValue()>=0){
                            return;
                        }
                        if(value<owner.getMinValue()){
                            return;
                        }
                    }
                }

                
                super.insertString(offset, str, arg2);
                owner.onValueChanged(value);
                
            }
            catch(Exception t){
                
                // Unparseable candidates such as "1.2.3" beep and are dropped; in integer mode
                // there is no exception.
                if(owner.isIntegerOnly()){
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                
                // a lone decimal point is accepted as the start of a number
                if(newString.trim().equalsIgnoreCase(".")){
                    
                    super.insertString(offset, str, arg2);
                    double value = 0;                    
                    owner.onValueChanged(value);
                    return;
                }
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
    
    double minValue = Double.NEGATIVE_INFINITY;
    double maxValue = Double.POSITIVE_INFINITY;
    boolean integerOnly = false;
    
    public NumberField() {
      // Double.MIN_VALUE is the smallest positive double, so this field refuses negatives; the
      // maximum equals Integer.MAX_VALUE.
      this(false, Double.MIN_VALUE, 2.147483647E9);
    }
    
    public NumberField(double min, double max) {
      this(false, min, max);
    }
    
    public NumberField(boolean integerOnly, double minValue, double maxValue) {
        super();
        
        setHorizontalAlignment(JTextField.RIGHT);
        setIntegerOnly(integerOnly);
        setRange(minValue, maxValue);
        setHorizontalAlignment(JTextField.RIGHT);
    }
    
    /**
     * Called after every accepted insertion with the new value; it does nothing here, so
     * subclasses override it to react.
     */
    public void onValueChanged(double value){
    	
    }
    
    protected Document createDefaultModel() {
        return new NumberDocument(this);
      }  
    
    public double getMaxValue() {
        return maxValue;
    }
    public double getMinValue() {
        return minValue;
    }
    int computeColumns() {
        String maxString = "";
        String minString = "";
        
        if(integerOnly){
            
            int iMin = (int) minValue;
            int iMax = (int) maxValue;
            
            minString = String.valueOf(iMin);
            maxString = String.valueOf(iMax);
        }
        else{
            minString = String.valueOf(minValue);
            maxString = String.valueOf(maxValue);
        }
        // Length of the longer bound's text, capped at 9: an integer range of 0 to 100 gives "0"
        // and "100", so 3 columns, while the default range's "2.147483647E9" is capped.
        int min = Math.max(minString.length(), maxString.length()); 
        
        if(min>9){
            return 9;
        }
        
        return min;      
    }
    
    public boolean isIntegerOnly() {
        return integerOnly;
    }
    /**
     * Both setters recompute the columns, so the constructor sets them twice, the second time with
     * the final range.
     */
    public void setIntegerOnly(boolean integerOnly) {
        this.integerOnly = integerOnly;
        setColumns(computeColumns());
    }
    public void setRange(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        setColumns(computeColumns());
    }
}
