package com.mirafen.biff;

import com.mirafen.grid.PrintSource;
import com.mirafen.grid.ShapeUI;
import com.mirafen.grid.UIHelper;

/**
 * Factory that binds the comment editor, its renderer and its handler.
 */
public class EditorCommentContext extends ShapeView {

    public EditorCommentContext(Grid r, PrintSource h) {
        super(r,h);
    }

    public EditorCommentCell getCommentCell() {
        return (EditorCommentCell)getShape();
    }

    @Override
    ShapeUI createUI(BaseShape sp) {
        // Casts helper to CommentCellRenderer, so createHelper must already have produced it.
        return new EditorCommentCell.CommentCellFactory((EditorCommentCell.CommentCellRenderer)helper);
    }

    @Override
    UIHelper createHelper(BaseShape sp) {
        return new EditorCommentCell.CommentCellRenderer(this);
    }

}
