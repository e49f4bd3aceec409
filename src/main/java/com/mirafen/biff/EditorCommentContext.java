package com.mirafen.biff;

import com.mirafen.grid.GridHandler;
import com.mirafen.grid.PrintSource;
import com.mirafen.grid.SelectionModel;

/**
 * Factory that binds the comment editor, its renderer and its handler.
 */
public class EditorCommentContext extends CellEditorFactory {

    public EditorCommentContext(SheetView r, PrintSource h) {
        super(r,h);
    }

    public EditorCommentCell getCommentCell() {
        return (EditorCommentCell)getBoundObject();
    }

    @Override
    GridHandler createHandler(EditorPane sp) {
        // Casts editor to CommentCellRenderer, so createEditor must already have produced it.
        return new EditorCommentCell.CommentCellFactory((EditorCommentCell.CommentCellRenderer)editor);
    }

    @Override
    SelectionModel createEditor(EditorPane sp) {
        return new EditorCommentCell.CommentCellRenderer(this);
    }

}
