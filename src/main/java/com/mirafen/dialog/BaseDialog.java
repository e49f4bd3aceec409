package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The base of the sheet dialogs: a dialog on a View, laid out with a GridBagLayout, with an OK, a
 * Cancel and an Apply button. Subclasses place their controls and the buttons they use with
 * addComponent, which also makes the dialog the listener of each control, and override the
 * listener methods they need.
 *
 * OK calls onOk, which closes the dialog (subclasses apply their changes first and call
 * super.onOk() only when that worked); Apply calls apply without closing; Cancel, Escape and
 * closing the window close it without changes. isCancelled tells afterwards whether OK closed it.
 */
public class BaseDialog extends JDialog
    implements ActionListener, ItemListener, KeyListener, TextListener, DocumentListener,
        ListSelectionListener, WindowListener
{
    /**
     * The insets the dialogs place their controls with: 0 around a control, 1 below a group, 2
     * right of a control, 3 and 4 between the lines of a group, 5 the first button of a column or
     * row of buttons, 6 the buttons after it.
     */
    static final Insets[] PADDING =
    {
        new Insets(5, 5, 5, 5),
        new Insets(10, 5, 5, 5),
        new Insets(5, 10, 5, 5),
        new Insets(0, 5, 0, 5),
        new Insets(5, 5, 0, 5),
        new Insets(10, 10, 0, 5),
        new Insets(5, 10, 0, 5)
    };

    /**
     * True when lengths are shown in centimetres rather than inches; the dialogs keep the unit
     * last chosen here for the next one.
     */
    static boolean metric;

    /** the view the dialog works on */
    protected final View view;

    protected final JButton okButton;

    protected final JButton cancelButton;

    protected final JButton applyButton;

    /** set while the dialog changes its own controls, so that their events can be told apart */
    protected boolean updating;

    private boolean cancelled = true;

    private boolean packed;

    /** the value setDisplayValue keeps, in the unit unitIndex */
    private double displayValue;

    /** 0 characters, 1 centimetres, 2 inches */
    private int unitIndex;

    public BaseDialog(View view, boolean modal)
    {
        super(JOptionPane.getFrameForComponent(view), modal);
        this.view = view;
        getContentPane().setLayout(new GridBagLayout());
        okButton = new JButton(Messages.get((short) 0));
        cancelButton = new JButton(Messages.get((short) 1));
        applyButton = new JButton(Messages.get((short) 2));
        getRootPane().setDefaultButton(okButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(this);
    }

    /**
     * Places comp in container at grid cell gridx, gridy spanning gridwidth by gridheight, and makes
     * dialog the listener of it: actions and item changes of buttons and combo boxes, text changes
     * of text fields, selection changes of lists, and the keys of every control.
     */
    static void addComponent(BaseDialog dialog, Container container, Component comp,
        int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
        int ipadx, int ipady, Insets insets, int fill, int anchor)
    {
        GridBagConstraints c = new GridBagConstraints(gridx, gridy, gridwidth, gridheight,
            weightx, weighty, anchor, fill, insets, ipadx, ipady);
        container.add(comp, c);

        if (dialog == null)
        {
            return;
        }
        if (comp instanceof AbstractButton)
        {
            ((AbstractButton) comp).addActionListener(dialog);
            ((AbstractButton) comp).addItemListener(dialog);
        }
        else if (comp instanceof JComboBox)
        {
            ((JComboBox) comp).addItemListener(dialog);
        }
        else if (comp instanceof JTextComponent)
        {
            ((JTextComponent) comp).getDocument().addDocumentListener(dialog);
        }
        else if (comp instanceof TextComponent)
        {
            ((TextComponent) comp).addTextListener(dialog);
        }
        else if (comp instanceof JList)
        {
            ((JList) comp).addListSelectionListener(dialog);
        }
        comp.addKeyListener(dialog);
    }

    /**
     * OK: closes the dialog as accepted. Subclasses apply their changes and call this only when
     * they worked.
     */
    protected void onOk()
    {
        cancelled = false;
        dispose();
    }

    protected void onCancel()
    {
        cancelled = true;
        dispose();
    }

    /**
     * Applies the dialog's changes to the view without closing it; false when a value is not valid
     * (the dialog then stays as it is).
     */
    protected boolean apply()
    {
        return true;
    }

    /**
     * Whether the view can take the dialog's changes: not while a cell's text is being edited in it,
     * since the edit would be lost.
     */
    protected boolean canApply()
    {
        return !view.isEditing();
    }

    /**
     * True unless the dialog was closed with OK.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Shows the message of e in a message box over the dialog.
     */
    protected void showError(Exception e)
    {
        String text = e.getMessage();
        if (text == null && e instanceof CellException)
        {
            text = ((CellException) e).getDescription();
        }
        JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows text in a message box over the dialog; mode has the bits of View.showMessageBox (the
     * high byte picks the icon).
     */
    protected void showMessage(String text, int mode)
    {
        int type;
        switch (mode & 0xff00)
        {
            case 0x200:
                type = JOptionPane.ERROR_MESSAGE;
                break;
            case 0x300:
                type = JOptionPane.QUESTION_MESSAGE;
                break;
            case 0x400:
                type = JOptionPane.WARNING_MESSAGE;
                break;
            default:
                type = JOptionPane.INFORMATION_MESSAGE;
                break;
        }
        JOptionPane.showMessageDialog(this, text, getTitle(), type);
    }

    // ------------------------------------------------------------------ a length in several units

    /**
     * Keeps value, given in the unit unit (0 characters, 1 centimetres, 2 inches).
     */
    protected void setDisplayValue(double value, int unit)
    {
        displayValue = value;
        unitIndex = unit;
    }

    /**
     * The kept value in the unit unit: centimetres and inches convert by 2.54, characters through
     * the character width of the view's default font.
     */
    protected double getDisplayValue(int unit)
    {
        if (unit == unitIndex)
        {
            return displayValue;
        }
        return fromTwips(toTwips(displayValue, unitIndex), unit);
    }

    /** the unit of the kept value */
    protected int getUnitIndex()
    {
        return unitIndex;
    }

    private double toTwips(double value, int unit)
    {
        switch (unit)
        {
            case 0:
                return value * 256 / charWidthsPerTwip();
            case 1:
                return value / 2.54 * 1440;
            default:
                return value * 1440;
        }
    }

    private double fromTwips(double twips, int unit)
    {
        switch (unit)
        {
            case 0:
                return twips * charWidthsPerTwip() / 256;
            case 1:
                return twips / 1440 * 2.54;
            default:
                return twips / 1440;
        }
    }

    /** 1/256 character widths per twip, measured on an inch */
    private double charWidthsPerTwip()
    {
        return Math.max(1, view.twipsToCharWidth(1440)) / 1440.0;
    }

    // ------------------------------------------------------------------ showing

    /**
     * The dialog is laid out and centered over the view the first time it is shown.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        if (!packed)
        {
            packed = true;
            pack();
            setLocationRelativeTo(view != null && view.isShowing() ? view : getOwner());
        }
    }

    // ------------------------------------------------------------------ listeners

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        if (source == okButton)
        {
            onOk();
        }
        else if (source == cancelButton)
        {
            onCancel();
        }
        else if (source == applyButton)
        {
            apply();
        }
    }

    public void itemStateChanged(ItemEvent event)
    {
    }

    /**
     * Enter presses the focused dialog button (OK when the focus is elsewhere), Escape cancels.
     */
    public void keyPressed(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.VK_ENTER:
                event.consume();
                if (event.getSource() == cancelButton)
                {
                    onCancel();
                }
                else if (event.getSource() == applyButton)
                {
                    apply();
                }
                else
                {
                    onOk();
                }
                break;
            case KeyEvent.VK_ESCAPE:
                event.consume();
                onCancel();
                break;
            default:
                break;
        }
    }

    public void keyReleased(KeyEvent event)
    {
    }

    public void keyTyped(KeyEvent event)
    {
    }

    public void textValueChanged(TextEvent event)
    {
    }

    public void changedUpdate(DocumentEvent event)
    {
    }

    public void insertUpdate(DocumentEvent event)
    {
    }

    public void removeUpdate(DocumentEvent event)
    {
    }

    public void valueChanged(ListSelectionEvent event)
    {
    }

    public void windowOpened(WindowEvent event)
    {
    }

    public void windowClosing(WindowEvent event)
    {
        cancelled = true;
    }

    public void windowClosed(WindowEvent event)
    {
    }

    public void windowIconified(WindowEvent event)
    {
    }

    public void windowDeiconified(WindowEvent event)
    {
    }

    public void windowActivated(WindowEvent event)
    {
    }

    public void windowDeactivated(WindowEvent event)
    {
    }
}
