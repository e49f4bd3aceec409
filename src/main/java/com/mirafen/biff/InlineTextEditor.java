package com.mirafen.biff;

import com.mirafen.drawing.ShapeBinding;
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
		// Resizes are posted only while the event queue is enabled, and otherwise dropped. The
		// target corner is the editor origin plus the size, so an origin of (10,20) with 100x50
		// posts (110,70).
		if (host.getEventQueue().isEnabled()) {
			final com.mirafen.textlayout.Area temp = new com.mirafen.textlayout.Area();
			textEditor.getBounds(temp);
			host.getEventQueue().post(
				new ShapeBinding(
					null,
					com.mirafen.ui.Handle.DEFAULT_EXTREMA,
					ShapeBinding.typeA,
					temp.x + width,
					temp.y + height,
					new com.mirafen.textlayout.Rect(temp)));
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
			textEditor.storeText(target.text);

			final Sheet2 sheet = getSheet();
			target.commit(sheet.state);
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
			host.getLayer(127).getBounds(bounds);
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

		textEditor = panel.getEditorFactory().createEditor(this, editorType, true);

        textEditor.reset();

		textEditor.setFont(host.getSettings().getEditorFont());

        textEditor.setActive(false);

        textEditor.loadText(this.target.text);
        // The caret is placed at the end of the selection after the text loads.
        textEditor.setCaretPosition(textEditor.getSelectionEnd());

        panel.setDrawable(this);

        textEditor.addListener((com.mirafen.ui.EditListener) host);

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
		return host.view;
	}

}
