package com.mirafen.dialog;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A group of controls in a dialog: a panel with a titled etched border whose children are laid out
 * with BaseDialog.addComponent.
 */
class TitledPanel extends JPanel
{
    TitledPanel(String title)
    {
        super(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
    }
}
