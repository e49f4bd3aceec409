/*
 * A dialog lets the user list, add and delete the view's defined names, each pairing a name with a
 * reference text. The constructor creates the widgets, calls initValues to fill the reference from
 * the current selection and the list from the view's defined names, and then lays everything out.
 * Selecting a list entry loads that name and its reference into the fields and enables Delete.
 * Edits to either field enable Add once both hold text. Add or OK stores the pair through
 * saveDefinedName, and Delete removes the selected name from both the view and the list.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Insets;

public class DefinedNameDlg extends BaseDialog {

    private javax.swing.JTextField nameField;
    private javax.swing.JList definedNameList;
    private javax.swing.JTextArea refersToArea;
    private javax.swing.JButton addButton;
    private javax.swing.JButton deleteButton;

    /**
     * Mirrors the view's defined names for the list: it is filled once in initValues and then
     * updated by saveDefinedName and deleteName, so the names are not re-read from the view.
     */
    javax.swing.DefaultListModel nameListModel;

    public DefinedNameDlg( View view)
            throws com.mirafen.CellException {
        super(view,true);
        setTitle(Messages.get((short) 21));

        javax.swing.JLabel nameLabel = new javax.swing.JLabel(Messages.get((short) 22));
        javax.swing.JLabel refersToLabel = new javax.swing.JLabel(Messages.get((short) 23));
        nameField = new javax.swing.JTextField(10);

        nameListModel = new javax.swing.DefaultListModel();
        definedNameList = new javax.swing.JList(nameListModel);
        refersToArea = new javax.swing.JTextArea("", 2, 25);
        addButton = new javax.swing.JButton(Messages.get((short) 24));
        deleteButton = new javax.swing.JButton(Messages.get((short) 25));


        // This must come after the widgets above are created, because initValues writes into
        // refersToArea and nameListModel and disables both buttons.
        initValues();


        // Name at (0,0) cell size (1,1) grid bag constraints (uses weight to
        // spread cells over the whole section).
        addComponent(this,
                  getContentPane(), nameLabel, 0, 0, 1, 1, 1, 1,
                  0, 0, PADDING[0], 2, 17);
        // Name field at (0,1)
        addComponent(this,
                  getContentPane(), nameField, 0, 1, 1, 1, 1, 1,
                  0, 0, PADDING[0], 2, 17);

        //  Name list at (0,2)
        addComponent(this,
                  getContentPane(), definedNameList, 0, 2, 1, 4, 0, 0,
                  0, 0, PADDING[0], 1, 10);


        // Refers To Label
        addComponent(this,
                  getContentPane(), refersToLabel, 1, 4, 1, 1, 1, 1,
                  0, 0, PADDING[2], 2, 17);

        // Refers To field at (1,5) cell size (2,1)
        addComponent(this,
                  getContentPane(), refersToArea, 1, 5, 2, 1, 0, 0,
                  0, 0, PADDING[2], 1, 10);

        // Dialog button at (2,0) cell size (1,1)
        addComponent(this,
                  getContentPane(), okButton, 2, 0, 1, 1, 0, 0,
                  20, 0, new Insets(5, 10, 0, 0), 2, 11);

        // Dialog button at (2,1) cell size (1,1)
        addComponent(this,
                  getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0,
                  20, 0, new Insets(5, 10, 0, 0), 2, 11);

        // Add at (2,2) cell size (1,1)
        addComponent(this,
                  getContentPane(), addButton, 2, 2, 1, 1, 0, 0,
                  20, 0, new Insets(5, 10, 0, 0), 2, 11);

        // Delete at (2,3) cell size (1,1)
        addComponent(this,
                  getContentPane(), deleteButton, 2, 3, 1, 1, 0, 0,
                  20, 0, new Insets(5, 10, 0, 0), 2, 11);


    }




    /**
     * Prefills the reference only when exactly one selection range exists; with none or several,
     * refersToArea stays empty and the user must type it.
     */
    private void initValues()
            throws com.mirafen.CellException
            {

        // put the currently selected range into the refers to clause
        int count = view.getSelectionCount();
        if (count == 1) {

            int rowStart = view.getSelStartRow();
            int colStart = view.getSelStartCol();
            int rowEnd = view.getSelEndRow();
            int colEnd = view.getSelEndCol();

            // For example, a selection from row 2, column 3 to row 5, column 3 on a sheet named
            // Data gives "Data!", then the formatted start, then ":" and the formatted end.
            String sheetName = view.getSheetName(view.getSheet());
            StringBuffer sb = new StringBuffer(sheetName);
            sb.append("!");
            sb.append(view.formatRCNr(rowStart, colStart, true));

            // The colon and end part are added only when the range spans more than one row or
            // column, so a single selected cell yields just sheet!start.
            if (rowEnd > rowStart || colEnd > colStart) {

                sb.append(":");
                sb.append(view.formatRCNr(rowEnd, colEnd, true));
            }

            refersToArea.setText(sb.toString());
        }

        // put the definedNames in the list
        int count1 = view.getDefinedNameCount();

        // Names are fetched by 1-based index from 1 up to and including the count; a count of zero
        // leaves the list empty.
        for (int i = 1; i <= count1; i++) {
            // add the element into the list.
            nameListModel.addElement(
                    view.getDefinedName(i));
        }

        // Add and delete start disabled.
        addButton.setEnabled(false);
        // Add is switched on later by the document listeners once both fields hold text, and
        // Delete once a list entry is selected.
        deleteButton.setEnabled(false);
    }



    /**
     * This method is overridden so that the new name can be added.
     */
    protected final void onOk() {
        // The typed pair is saved before the base OK handling, so it is stored even if Add was
        // never pressed; saveDefinedName catches its own errors, so super.onOk runs either way.
        saveDefinedName();
        super.onOk();
    }


    /**
     * Stores the entered name and its reference, adding it to the list if it is new.
     */
    private void saveDefinedName() {
        try {
            String name = nameField.getText();
            String refersTo = refersToArea.getText();

            // An empty name or empty reference is ignored silently, with nothing stored and no
            // message.
            if (name.length() == 0 || refersTo.length() == 0) return;

            // The count taken before setDefinedName and compared after it decides whether the name
            // is appended to the list; if the count is unchanged, the list is left alone.
            int numNames = view.getDefinedNameCount();
            view.setDefinedName(name, refersTo);

            if (numNames != view.getDefinedNameCount())
                nameListModel.addElement(name);
        } catch (com.mirafen.CellException e) {
            showError(e);
        }
    }


    /**
     * Deletes the selected defined name.
     */
    private void deleteName() {
        try {
            // Deletion uses the name selected in the list, not the text in nameField.
            String name = (String) definedNameList.getSelectedValue();
            if (name != null) {
                view.deleteDefinedName(name);
                // After removal, both fields are cleared and Delete is disabled until another
                // entry is selected.
                nameField.setText(null);
                refersToArea.setText(null);
                nameListModel.removeElement(name);
                deleteButton.setEnabled(false);
            }
            else {
                // With nothing selected, a message is shown instead of deleting.
                showMessage(Messages.getMessage((short) 1),
                        1);
            }
        }
        catch (com.mirafen.CellException e) {
            showError(e);
        }
    }


    public final void actionPerformed(java.awt.event.ActionEvent evt) {
        Object source = evt.getSource();

        // Add and Delete clicks are handled here; any other source, such as OK or Cancel, goes to
        // the base handler.
        if (source == addButton)
            saveDefinedName();
        else if (source == deleteButton)
            deleteName();
        else
            super.actionPerformed(evt);
    }

    public final void keyPressed(java.awt.event.KeyEvent evt) {
        // Enter on Add or Delete acts like a click. Enter in refersToArea is not passed on, so it
        // does not trigger the base Enter handling. Enter elsewhere and every other key go to the
        // base handler.
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            Object source = evt.getSource();

            if (source == addButton) {
                saveDefinedName();
            }
            else if (source == deleteButton)
                deleteName();
            else if (source != refersToArea) {
                super.keyPressed(evt);
            }
        }
        else {
            super.keyPressed(evt);
        }
    }

    public final void itemStateChanged(java.awt.event.ItemEvent evt) {
        try {
            // Loads the selected name's reference from the view into the fields, focuses the name
            // field and enables Delete; a null selection leaves the fields unchanged.
            String name = (String) definedNameList.getSelectedValue();
            if (name != null) {
                String definedName = view.getDefinedName(name);
                refersToArea.setText(definedName);
                nameField.setText(name);
                nameField.requestFocus();
                deleteButton.setEnabled(true);
            }
        }
        catch (com.mirafen.CellException e) {
            showError(e);
        }
    }

    public final void textValueChanged(java.awt.event.TextEvent evt) {
        // Add is enabled only while both the name and the reference are non-empty.
        addButton.setEnabled(nameField.getText().length() > 0 &&
                refersToArea.getText().length() > 0);
    }

    public final void changedUpdate(javax.swing.event.DocumentEvent evt) {
        updating = false;
    }

    public final void insertUpdate(javax.swing.event.DocumentEvent evt) {
        // updating is true only while the Add state is recomputed. It is cleared again afterwards.
        updating = true;
        // Every insertion re-evaluates the Add state from the current text of both fields.
        addButton.setEnabled(nameField.getText().length() > 0 &&
                refersToArea.getText().length() > 0);
        updating = false;
    }

    public final void removeUpdate(javax.swing.event.DocumentEvent evt) {
        updating = true;
        // Removing text can empty a field, so the Add state is re-evaluated here as well.
        addButton.setEnabled(nameField.getText().length() > 0 &&
                refersToArea.getText().length() > 0);
        updating = false;
    }

    public final void valueChanged(javax.swing.event.ListSelectionEvent evt) {

        try {
            // Same loading as itemStateChanged: selecting an entry copies its name and reference
            // into the fields so they can be edited and saved again.
            String name = (String) definedNameList.getSelectedValue();
            if (name != null) {
                String definedName = view.getDefinedName(name);
                refersToArea.setText(definedName);
                nameField.setText(name);
                nameField.requestFocus();
                deleteButton.setEnabled(true);
            }
        }
        catch (com.mirafen.CellException e) {
            showError(e);
        }
    }


}
