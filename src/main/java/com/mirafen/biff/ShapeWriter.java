/*
 * Writes a formatted cell's text box as a DrawingML two-cell anchor into a StringWriter. The
 * output is the anchor position, non-visual properties marking a text box, and shape properties
 * with a fixed transform, rectangle geometry, fill and outline, followed by the rich text and
 * client data. writeShape sets palette to the sheet's workbook, and toHex reads it to turn every
 * color index into six hex digits. The helpers therefore depend on writeShape having run for the
 * current sheet.
 */
package com.mirafen.biff;

import com.mirafen.chart.RowFormat;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.XmlWriter;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ShapePattern;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.Fill;
import com.mirafen.textlayout.LineBorder2;
import com.mirafen.textlayout.Pattern;
import com.mirafen.textlayout.RichText;

import java.io.StringWriter;

public class ShapeWriter extends DrawingWriter {

	/**
	 * Workbook of the shape being written; it is replaced on each writeShape call.
	 */
	Workbook palette;

	@Override
	public void writeShape(StringWriter sink, FormattedCell wrapper,
			DrawingPartWriter context) {

		// The sheet is looked up from the wrapper's handle so that the workbook, and with it the
		// palette, can be reached.
		final Sheet2 sheet = Sheet2.fromHandle(wrapper.sheet.getHandle());
		palette = sheet.getBook();
		sink.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
	
		writeAnchor(wrapper, sink, context);

		sink
				.write("<xdr:sp macro=\"\" textlink=\"\">");
		writeNonVisualProperties(sink, wrapper, context);
		writeShapeProperties(sink, wrapper, context);

		// write rich text.
		writeStyle(wrapper.textBox.getRichText(), sink);
		sink
				.write("</xdr:sp>");

		// clientData closes the anchor after the shape.
		sink.write("<xdr:clientData />");
		sink.write("</xdr:twoCellAnchor>");

	}

	

	private void writeShapeProperties(StringWriter sink,
			FormattedCell wrapper, DrawingPartWriter context) {

		sink.write("<xdr:spPr>");

		// ----------------------------------------------------- Transform
												
		sink.write("<a:xfrm>");

		// Offset and extent are constants, so every shape gets the same size whatever the wrapper
		// holds.
		sink
				.write("<a:off x=\"0\" y=\"1\" />");

		sink.write("<a:ext cx=\"2076450\" cy=\"1557338\" />");

		sink.write("</a:xfrm>");

		// ----------------------------------------------------- Geometry
												
		sink.write("<a:prstGeom prst=\"rect\">");
		sink.write("<a:avLst />");
		sink.write("</a:prstGeom>");

		// ---------------------------------------------------------------- fill
												
		RowFormat format = new RowFormat();
		format.setColor(wrapper.getFillColor(), 0);
		// writeFill picks the fill element from this format's fill kind.
		writeFill(format, sink);

		// --------------------------------------------------------- outline

		LineBorder2 line = new LineBorder2();
		line.setWidth(wrapper.getLineWidth());
		line.setColor(new ColorIndex(wrapper.getLineColor()));
		writeLine(line, sink);

		sink.write("</xdr:spPr>");

	}

	private void writeNonVisualProperties(StringWriter sink,
			FormattedCell wrapper, DrawingPartWriter context) {

		sink
				.write("<xdr:nvSpPr>");

		writeNameProperties(sink, wrapper, context);

		// txBox="1" marks the shape as a text box.
		sink.write("<xdr:cNvSpPr txBox=\"1\" />");
		sink
				.write("</xdr:nvSpPr>");
	}
	
	
	
	private void writeFill(final RowFormat format, final StringWriter sink) {
		// An empty format, or a fill that is neither solid, pattern nor none, writes no fill
		// element at all.
		if (!format.isEmpty()) {
			if (format.getFill().isSolid()) {
				writeSolidFill(format.getColor(), sink);
			} else if (format.getFill().isPattern()) {
				writePatternFill(format, sink);
			} else if (format.getFill().isNone()) {
				writeNoFill(sink);
			}
		}
	}

	private void writeLine(final LineBorder2 border,
			final StringWriter sink) {

		sink.write("<a:ln ");
		// The w attribute is written only when the width code is non-zero, and then carries
		// getWidth rather than the code.
		if (border.getWidthCode() != 0)
			sink.write("w=\"" + border.getWidth() + "\"");
		sink.write(">");
		// A line without fill gets neither a color nor a dash preset.
		if (border.isNoFill()) {
			writeNoFill(sink);
		} else {

			writeSolidFill(border.getColor(), sink);

			final short dash = (short) border.getDash();
			sink.write("<a:prstDash val=\"" + dashName(dash)
					+ "\"></a:prstDash>");

		}
		sink.write("</a:ln>");

	}

	private void writeNoFill(final StringWriter sink) {
		sink.write("<a:noFill>");
		sink.write("</a:noFill>");
	}

	protected void writeSolidFill(final int color, final StringWriter sink) {
		sink.write("<a:solidFill>");
		sink.write("<a:srgbClr val=\"" + toHex(color) + "\"></a:srgbClr>");
		sink.write("</a:solidFill>");
	}

	protected void writeColorSpec(ColorIndex color, XmlWriter writer) {
		writer.startElement("a:solidFill");
		writer.startElement("a:srgbClr");
		// An explicit color uses its explicit index; either index is still resolved through the
		// palette.
		if (color.isExplicit()) {
			writer.attribute("val", toHex(color.getExplicitIndex()));
		} else {
			writer.attribute("val", toHex(color.getIndex()));
		}
		writer.endElement();
		writer.endElement();
	}

	private void writeColorElement(String tag, final int color,
			final StringWriter sink) {
		sink.write("<" + tag + ">");
		sink.write("<a:srgbClr val=\"" + toHex(color) + "\"></a:srgbClr>");
		sink.write("</" + tag + ">");
	}

	private String toHex(final int color) {
		// The palette gives ARGB; masking keeps the low 24 bits, so 0xFF123456 becomes 123456,
		// padded to six digits.
		final int argb = palette.getPalette().getRgb(color);
		final StringSink sb = new StringSink();
		sb.writeHex(argb & 0xFFFFFF, 6);
		return sb.toString();
	}

	private void writePatternFill(final RowFormat format, final StringWriter sink) {
		// The preset name comes from the fill's pattern code; the foreground is the format color
		// and the background is its background color.
		sink.write("<a:pattFill prst=\"");
		sink
				.write(patternName(getPatternCode(format.getFill())) + "\">");
		writeColorElement("a:fgClr", format.getColor(), sink);
		writeColorElement("a:bgClr", format.getBackgroundColor(), sink);
		sink.write("</a:pattFill>");
	}

	private int getPatternCode(Fill out) {
		if (out instanceof ShapePattern) {
			return ((ShapePattern) out).getPatternType();
		} else if (out instanceof Pattern) {
			return ((Pattern) out).getType();
		}
		// Fills of any other type give -1, which patternName maps to null.
		return -1;
	}

	private String patternName(final int patternType) {

		// Codes 0 to 47 have preset names; any other code gives null.
		switch (patternType) {
		case 0:
			return "pct5";
		case 1:
			return "pct50";
		case 2:
			return "ltDnDiag";
		case 3:
			return "vert";
		case 4:
			return "dashDnDiag";
		case 5:
			return "zigZag";
		case 6:
			return "divot";
		case 7:
			return "smGrid";
		case 8:
			return "pct10";
		case 9:
			return "pct60";
		case 10:
			return "ltUpDiag";
		case 11:
			return "horz";
		case 12:
			return "dashUpDiag";
		case 13:
			return "wave";
		case 14:
			return "dotGrid";
		case 15:
			return "lgGrid";
		case 16:
			return "pct20";
		case 17:
			return "pct70";
		case 18:
			return "dkDnDiag";
		case 19:
			return "narVert";
		case 20:
			return "dashHorz";
		case 21:
			return "diagBrick";
		case 22:
			return "dotDmnd";
		case 23:
			return "smCheck";
		case 24:
			return "pct25";
		case 25:
			return "pct75";
		case 26:
			return "dkUpDiag";
		case 27:
			return "narHorz";
		case 28:
			return "dashVert";
		case 29:
			return "horzBrick";
		case 30:
			return "shingle";
		case 31:
			return "lgCheck";
		case 32:
			return "pct30";
		case 33:
			return "pct80";
		case 34:
			return "wdDnDiag";
		case 35:
			return "dkVert";
		case 36:
			return "smConfetti";
		case 37:
			return "weave";
		case 38:
			return "trellis";
		case 39:
			return "openDmnd";
		case 40:
			return "pct40";
		case 41:
			return "pct90";
		case 42:
			return "wdUpDiag";
		case 43:
			return "dkHorz";
		case 44:
			return "lgConfetti";
		case 45:
			return "plaid";
		case 46:
			return "sphere";
		case 47:
			return "solidDmnd";

		default:
			return null;
		}

	}

	private String dashName(final int dash) {
		// Dash codes 1 to 9 have preset names; 0 and other codes give null.
		switch (dash) {
		case 1:
			return "solid";
		case 2:
			return "dot";
		case 3:
			return "sysDash";
		case 4:
			return "dash";
		case 5:
			return "dashDot";
		case 6:
			return "lgDash";
		case 7:
			return "lgDashDot";
		case 8:
			return "lgDashDotDot";
		case 9:
			return "sysDashDotDot";
		default:
			return null;
		}

	}

	private void writeStyle(final RichText style, final StringWriter sink) {
		// Rich text goes to RichTextWriter, which gets the same workbook and this writer.
		new RichTextWriter(palette, this).write(style, sink);
	}

}
