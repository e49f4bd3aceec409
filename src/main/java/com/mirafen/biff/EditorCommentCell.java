package com.mirafen.biff;

import com.mirafen.GRObject;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.DrawingView;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextMetrics;

/**
 * Drawing-layer editor for a cell comment; it starts in state mode 2.
 */
public class EditorCommentCell extends CellEditor{

	public static class CommentCellRenderer extends CellEditor.DropDownButton {
		private StringSink text = new StringSink();
		private TextMetrics style2 = new TextMetrics();

		public static int lineSpacing = 2;

		public CommentCellRenderer(ShapeView sc) {
			super(sc);
		}

		public int getLineCount() {
			return getState().getLength();
		}

		@Override
		public boolean isInside(int x, int y) {
			int w=getBounds().width();
			int h=getBounds().height();
			return x>=0&&y>=0&&x<w&&y<h;
		}

		@Override
		public void paint(SizeProvider sp,int ox,int oy, int width,int height) {
			// Paints a beveled frame from palette indexes 67 and 72, fills the inside with 2, and
			// outlines it with 71.
			sp.fillRect(ox+1,oy+1,width-1,1,67);
			sp.fillRect(ox+1,oy+1,1,height-1,67);
			sp.fillRect(ox+1,oy+height-2,width-2,1,72);
			sp.fillRect(ox+width-2,oy+1,1,height-2,72);
			sp.fillRect(ox+2,oy+2,width-4,height-4,2);
			sp.setColor(71);
			sp.drawRect(ox,oy,width,height);
			final EditorCommentContext browseContext = commentContext();
			// Text is drawn only when the factory is bound to a comment cell; otherwise only the
			// frame is painted.
			if ( !(browseContext.getShape() instanceof EditorCommentCell) )
				return;
			EditorCommentCell browseCell = browseContext.getCommentCell();
			String displayText = browseCell.getCommentText();
			if ( displayText!=null ) {
				CellFormat fmt = new CellFormat( getPrintSource() );
				fmt.setHeight( (short)200 );
				sp.setFont (fmt);
				sp.setLineCount(getLineCount());
				text.setText(displayText);
				sp.measureText(text, style2);
				// The clip is saved and restored around the text, so the outer painting is not
				// narrowed.
				sp.save();
				sp.intersectClip(ox,oy,width,height);
				Rect txRct = new Rect(0,0,width,height);
				sp.drawText(text, txRct, 128+32+2);
				sp.restore();
			}
		}

		@Override
		protected int getOffsetFor(int layer) {
			return -1;
		}

		@Override
		protected int getButtonSize() {
			// Size is the rounded hypotenuse of the bounds less lineSpacing on each side, scaled
			// to the pixel scale.
			return MathUtil.roundedHypot(getBounds().width()-2*lineSpacing,getBounds().height()-2*lineSpacing,getPixelScale());
		}

		private EditorCommentContext commentContext() {
			return (EditorCommentContext) factory;
		}
	}

	public static class CommentCellEditor extends CellEditor.DropDownAction {

		CommentCellEditor(CommentCellFactory factory) {
			super(factory);
		}

		@Override
		public boolean onPress( ) {
			// Views are invalidated before the type check, so they repaint even when no comment is
			// bound.
			CommentCellRenderer c= (CommentCellRenderer) getSource();
			c.factory.sheetView.repaintAll();
			final com.mirafen.grid.GridController h = c.factory.sheetView.getActiveHandler();
			if ( !(c.commentContext().getShape() instanceof EditorCommentCell) )
				return false;
			if ( h instanceof EditHost )
				((EditHost)h).showObject(new GRObject( c.commentContext().getCommentCell() ) );
			c.finishAction( getSource() );
			return true;
		}

		@Override
		public boolean canDrag() {
			return super.canDrag();
		}

		@Override
		public boolean canDrop() {
			return super.canDrop();
		}

		@Override
		public boolean onRelease() {
			return super.onRelease();
		}
	}

	public static class CommentCellFactory extends DropDownHandler {

		public CommentCellFactory(CommentCellRenderer handler) {
			super(handler);
		}

		@Override
		public DropDownAction createAction() {
			return new CommentCellEditor(this);
		}
	}

	public EditorCommentCell( Sheet2 sheet, com.mirafen.drawing.Sheet mNode, com.mirafen.drawing.ShapeRef oRef ) {
		this( sheet, mNode, oRef, false );
	}

	public EditorCommentCell( Sheet2 sheet, com.mirafen.drawing.Sheet aSheetRef, com.mirafen.drawing.ShapeRef oRef, boolean simple ) {
		// 32765 is the object type passed to CellEditor.
		super( sheet,aSheetRef, oRef, (short)32765, simple);
		SelectionState state = getCellState();
		state.setMode( (byte)2 );
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	private boolean visible = true;
	private String commentText;

}
