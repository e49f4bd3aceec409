package com.mirafen.biff;

import com.mirafen.ui.EditorOwner;

/**
  Edits the text of a text object in place.
 */
public class InlineTextEditor
implements com.mirafen.grid.CellSizeListener, EditorDrawable {
	
	public com.mirafen.ui.TextEditor getStyle() {
		return textEditor;
	}

	public boolean isVisible() {
		return false;
	}

	public void setSize(final int width, final int height) {
		// The editor grows with its text: it keeps its origin and takes the size the text needs,
		// still clipped to the cells of the pane.
		if (isEditing()) {
			final com.mirafen.textlayout.ClipRect temp = new com.mirafen.textlayout.ClipRect();
			textEditor.getBounds(temp);
			getEditorPanel().getPane(getEditorPanel().activePane(), 127).getVisibleBounds(bounds);
			textEditor.setBoundsWithClip(
				temp.left, temp.top, width, height,
				bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}
	}

    {
        // Allocated once and reused by setBounds to receive the layer bounds.
        bounds = new com.mirafen.textlayout.Rect();
    }

	private com.mirafen.ui.TextEditor textEditor;

	private TextObject target;
	private com.mirafen.textlayout.Rect bounds;
	
	private EditHost host;

	InlineTextEditor(final EditHost host) {
		this.host = host;
	}

	/**
	  Ends editing. When accepted, the edited text is stored in the target first.
	 */
	public void finish(final boolean accept) {
		// Returns at once when not editing, which lets start call this unconditionally.
		if (isEditing() == false) return;

		if (accept) {
			// The text is stored into the target before commit, and the sheet is refreshed only
			// after commit.
			textEditor.storeText(target.getTextFormat());

			// the drawing of the sheet takes the changed text
			final Sheet2 sheet = getSheet();
			sheet.getDrawings().notifyChanged();
			sheet.refresh();
		}

		final Grid s = getEditorPanel();
		// The listener is removed before the component is taken off the view.
		textEditor.removeListener(host);

		s.removeComponent(textEditor.getComponent(), true);
		s.requestFocus();
		s.setDrawable((EditorDrawable)null);

		// Clearing textEditor is what makes isEditing return false.
		textEditor = null;
		target = null;
	}

	/**
  Is the editor busy editing a text object?
  	 */
	public boolean isEditing() {
		return textEditor != null;
	}

	/**
  Is the editor busy editing the given text object?
	 */
	public boolean isTargeting(final TextObject object) {
		return isEditing() && target == object;
	}

	/**
	  Is the owner of the given text component the editor?
	 */
	public boolean isOwnedBy(final EditorOwner e) {
		return isEditing() && e == textEditor.getOwner();
	}

	public void setBounds(final com.mirafen.textlayout.Rect r) {
		if (isEditing()) {
			// The editor is clipped to the bounds of layer 127.
			getEditorPanel().getPane(getEditorPanel().activePane(), 127).getVisibleBounds(bounds);
			textEditor.setBoundsWithClip(
				r.left, r.top, r.getWidth(), r.getHeight(),
				bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}
	}

    /**
      Begins editing of a text object within the given bounds.
     */
    public void start(
			TextObject target,
			com.mirafen.textlayout.Rect bounds) {
		
		// Any edit already in progress is accepted and committed before the new target is taken.
		finish(true);

		this.target = target;

        final int editorType = 1;

        final Grid panel = getEditorPanel();

		textEditor = new com.mirafen.ui.TextEditor(host.getComponent(), this, editorType);

        textEditor.reset();

		textEditor.setFont(host.getComponent().getSettings().getEditorFont());

        textEditor.setActive(false);

        textEditor.loadText(this.target.getTextFormat());
        // The caret is placed at the end of the selection after the text loads.
        textEditor.setCaretPosition(textEditor.getSelectionEnd());

        panel.setDrawable(this);

        textEditor.addListener(host);

        panel.addComponent(textEditor.getComponent(), true, 3);

        // This works only because textEditor was assigned above. setBounds does nothing while
        // isEditing is false.
        setBounds(bounds);

        textEditor.requestFocus();
    }

	private final Sheet2 getSheet() {
        return host.getActiveSheet();
	}

	private final Grid getEditorPanel() {
		return host.sheetView();
	}

}
