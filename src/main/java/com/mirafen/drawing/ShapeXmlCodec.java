/*
 * Converts a FormattedCell's shape properties to and from XML elements. Reading walks the element
 * children of the properties element and dispatches on local name to the transform, preset
 * geometry, fill and line readers, which write through a fresh accessor from the shape;
 * colorReader decodes the colors. Writing emits in a fixed order: bwMode, a:xfrm, a:prstGeom for
 * style indexes 1 and 3, the fill, then a:ln. Paired tables map bwMode and preset names to small
 * integers in both directions.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;
import com.mirafen.collation.StringSink;
import com.mirafen.util.XmlWriter;
import com.mirafen.xml.XmlUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads drawing shape xml and writes drawing shape xml
 *
 */
public class ShapeXmlCodec {

  /**
   * Decodes the color elements in both fill and line solidFill children.
   */
  ActiveCell colorReader;

  public ShapeXmlCodec(ActiveCell colorReader) {
    this.colorReader = colorReader;
  }

  protected void readShapeProperties(FormattedCell shape, Element bounds) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    String bwMode = XmlUtil.getAttribute(bounds, "bwMode");
    if (bwMode != null) {
      // The attribute is optional; when it is absent, the shape's mode is left unchanged.
      accessor.setBwMode(parseBwMode(bwMode));
    }

    NodeList childNodes = bounds.getChildNodes();
    for (int i = 0, length = childNodes.getLength(); i < length; i++) {
      if (childNodes.item(i) instanceof Element) {
        Element child = (Element) childNodes.item(i);
        // The DOM must be namespace-aware: getLocalName returns null on nodes built without
        // namespaces, and name.equals would then throw. Children with unrecognized names are
        // skipped.
        String name = child.getLocalName();
        if (name.equals("xfrm")) {
          readXfrm(shape, child);
        } else if (name.equals("prstGeom")) {
          readPrstGeom(shape, child);
        } else if (name.equals("solidFill")) {
          accessor.setFillColor(colorReader.readColor(shape, child));
        } else if (name.equals("noFill")) {
          accessor.setFilled(false);
        } else if (name.equals("ln")) {
          readLine(shape, child);
        }
      }
    }
  }

  private int parseBwMode(String bwMode) {
    if (bwMode.equalsIgnoreCase("clr"))
      return 0;
    if (bwMode.equalsIgnoreCase("auto"))
      return 1;
    if (bwMode.equalsIgnoreCase("gray"))
      return 2;
    if (bwMode.equalsIgnoreCase("ltGray"))
      return 3;
    if (bwMode.equalsIgnoreCase("invGray"))
      return 4;
    if (bwMode.equalsIgnoreCase("blackGray"))
      return 5;
    if (bwMode.equalsIgnoreCase("blackWhite"))
      return 6;
    if (bwMode.equalsIgnoreCase("grayWhite"))
      return 7;
    if (bwMode.equalsIgnoreCase("black"))
      return 8;
    if (bwMode.equalsIgnoreCase("white"))
      return 9;
    if (bwMode.equalsIgnoreCase("hidden"))
      return 10;
    // Matching ignores case, and any unknown name reads as 0, the same as "clr"; writing 0 back
    // gives "clr".
    return 0;
  }

  public void readXfrm(FormattedCell shape, Element e) {
    boolean group = shape instanceof ShapeContainer;

    DrawingOptions options = shape.newAccessor().getOptions();

    // A missing off or ext element leaves its values at 0, and ch values are read only for
    // ShapeContainer shapes.
    int offX = 0, offY = 0, extX = 0, extY = 0;
    int chOffX = 0, chOffY = 0, chExtX = 0, chExtY = 0;

    NodeList childNodes = e.getChildNodes();
    for (int i = 0, length = childNodes.getLength(); i < length; i++) {
      if (childNodes.item(i) instanceof Element) {
        Element child = (Element) childNodes.item(i);
        String name = child.getLocalName();

        if (name.equals("off")) {
          offX = (int) XmlUtil.getNumericAttribute(child, "x");
          offY = (int) XmlUtil.getNumericAttribute(child, "y");
        } else if (name.equals("ext")) {
          extX = (int) XmlUtil.getNumericAttribute(child, "cx");
          extY = (int) XmlUtil.getNumericAttribute(child, "cy");
        } else if (group) {
          if (name.equals("chOff")) {
            chOffX = (int) XmlUtil.getNumericAttribute(child, "x");
            chOffY = (int) XmlUtil.getNumericAttribute(child, "y");
          } else if (name.equals("chExt")) {
            chExtX = (int) XmlUtil.getNumericAttribute(child, "cx");
            chExtY = (int) XmlUtil.getNumericAttribute(child, "cy");
          }
        }
      }
    }

    // Bounds are stored as corners: off (100, 200) with ext (50, 30) gives (100, 200, 150, 230).
    options.setBounds(offX, offY, offX + extX, offY + extY);

    // Child bounds take the same corner form, built from chOff and chExt.
    if (group) {
      ((ShapeContainer) shape).setChildBounds(new Rect(chOffX, chOffY, chOffX + chExtX, chOffY + chExtY));
    }

  }

  public void readPrstGeom(FormattedCell shape, Element e) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    String prst = XmlUtil.getAttribute(e, "prst");
    // Without a prst attribute, the shape type is left as it is. An unrecognized name parses as 0
    // and sets type 0, as "rect" does.
    if (prst != null) {
      switch (parsePrst(prst)) {
        case 0:
          accessor.setShapeType((short) 0);
          break;
        case 1:
          accessor.setShapeType((short) 1);
          break;
        case 2:
          accessor.setShapeType((short) 2);
          break;
        default:
          break;
      }
    }

  }

  private int parsePrst(String prst) {
    if (prst.equalsIgnoreCase("rect")) {
      return 0;
    }

    if (prst.equalsIgnoreCase("ellipse")) {
      return 1;
    }

    if (prst.equalsIgnoreCase("line")) {
      return 2;
    }
    return 0;
  }

  private void readLine(FormattedCell shape, Element e) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    // The width is set only when w is present; line children are dispatched by local name.
    if (XmlUtil.hasAttribute(e, "w")) {
      accessor.setLineWidth(XmlUtil.getIntAttribute(e, "w"));
    }

    NodeList childNodes = e.getChildNodes();
    for (int i = 0, length = childNodes.getLength(); i < length; i++) {
      if (childNodes.item(i) instanceof Element) {
        Element child = (Element) childNodes.item(i);
        String name = child.getLocalName();
        if (name.equals("miter")) {
          readMiter(shape, child);
        } else if (name.equals("headEnd")) {
          readHeadEnd(shape, child);
        } else if (name.equals("round")) {
          readRound(shape, child);
        } else if (name.equals("solidFill")) {
          accessor.setLineColor(colorReader.readColor(shape, child));
        } else if (name.equals("tailEnd")) {
          readTailEnd(shape, child);
        }
      }
    }
  }

  private void readMiter(FormattedCell shape, Element e) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    if (XmlUtil.hasAttribute(e, "lim")) {
      accessor.setMiterLimit(XmlUtil.getIntAttribute(e, "lim"));
    }
  }

  private void readRound(FormattedCell shape, Element e) {
  }

  private void readHeadEnd(FormattedCell shape, Element e) {
  }

  private void readTailEnd(FormattedCell shape, Element e) {
  }

  public void writeShapeProperties(FormattedCell shape, XmlWriter writer) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    int bwMode = accessor.getBwMode();
    String bwModeName = formatBwMode(bwMode);
    // Mode 1, written as "auto", is left out. The attribute is emitted first, before any child
    // element.
    if (bwModeName != null && bwMode != 1) {
      writer.writeAttribute("bwMode", bwModeName);
    }

    writeXfrm(shape, writer);

    // Only style indexes 1 and 3 get a preset geometry element.
    if (shape.getStyleIndex() == 1 || shape.getStyleIndex() == 3) {
      writePrstGeom(shape, writer);
    }
    writeFill(shape, accessor.getFillColor(), writer, false);
    writeLine(shape, writer);
  }

  private String formatBwMode(int bwMode) {
    switch (bwMode) {
      case 0 :
        return "clr";
      case 1 :
        return "auto";
      case 2 :
        return "gray";
      case 3 :
        return "ltGray";
      case 4 :
        return "invGray";
      case 5 :
        return "blackGray";
      case 6 :
        return "blackWhite";
      case 7 :
        return "grayWhite";
      case 8 :
        return "black";
      case 9 :
        return "white";
      case 10 :
        return "hidden";
    }
    // A mode outside 0 to 10 is written as "clr", which reads back as 0.
    return "clr";
  }

  public void writeXfrm(FormattedCell shape, XmlWriter writer) {
    boolean group = shape instanceof ShapeContainer;
    DrawingOptions options = shape.newAccessor().getOptions();

    writer.startElement("a:xfrm");
    writer.writeBooleanIfNotDefault("flipH", options.isFlipH(), false);
    writer.writeBooleanIfNotDefault("flipV", options.isFlipV(), false);
    // Flips are written only when true, and rot only when nonzero. The rotation is multiplied by
    // 60000 and truncated, so 1.5 becomes 90000.
    writer.writeIntIfNotDefault("rot", (int) (options.getRotation() * 60000), 0);
    writeOff(options, writer);
    writeExt(options, writer);
    if (group) {
      // The child offset and extent come from the container's child bounds; the extent is their
      // width and height.
      Rect bounds = ((ShapeContainer) shape).getChildBounds();
      writeChOff(bounds, writer);
      writeChExt(bounds, writer);
    }
    writer.endElement();

  }

  private void writeOff(DrawingOptions options, XmlWriter writer) {
    writer.startElement("a:off");
    writer.writeInt("x", options.getFrame().offsetX);
    writer.writeInt("y", options.getFrame().offsetY);
    writer.endElement();
  }

  private void writeExt(DrawingOptions options, XmlWriter writer) {
    writer.startElement("a:ext");
    writer.writeInt("cx", options.getFrame().extentX);
    writer.writeInt("cy", options.getFrame().extentY);
    writer.endElement();
  }

  private void writeChOff(Rect bounds, XmlWriter writer) {
    writer.startElement("a:chOff");
    writer.writeInt("x", bounds.left);
    writer.writeInt("y", bounds.top);
    writer.endElement();
  }

  private void writeChExt(Rect bounds, XmlWriter writer) {
    writer.startElement("a:chExt");
    writer.writeInt("cx", bounds.getWidth());
    writer.writeInt("cy", bounds.getHeight());
    writer.endElement();
  }

  protected void writePrstGeom(FormattedCell shape, XmlWriter writer) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    writer.startElement("a:prstGeom");
    // Style index 3 always writes "rect". Otherwise shape type 2 maps to line, 1 to ellipse, and 0
    // or 3 to rect; any other type leaves the element without a prst attribute.
    if (shape.getStyleIndex() == 3) {
      writer.writeAttribute("prst", "rect");
    } else {
      switch (accessor.getShapeType()) {
        case 2 :
          writer.writeAttribute("prst", "line");
          break;
        case 1 :
          writer.writeAttribute("prst", "ellipse");
          break;
        case 0 :
        case 3 :
          writer.writeAttribute("prst", "rect");
          break;
      }
    }
    writeAvLst(shape, writer);
    writer.endElement();
  }

  protected void writeAvLst(FormattedCell shape, XmlWriter writer) {
    // Always written as an empty element.
    writer.startElement("a:avLst");
    writer.endElement();
  }

  protected void writeFill(FormattedCell shape, int color, XmlWriter writer, boolean forLine) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    // Line fills are always solid. Shape fills are solid only when the accessor reports the shape
    // filled; otherwise an empty a:noFill is written.
    if (forLine) {
      writer.startElement("a:solidFill");
      writeSolidFill(shape, color, writer, forLine);
      writer.endElement();
    } else {
      if (accessor.isFilled()) {
        writer.startElement("a:solidFill");
        writeSolidFill(shape, color, writer, forLine);
        writer.endElement();
      } else {
        writer.startElement("a:noFill");
        writer.endElement();
      }
    }
  }

  protected void writeSolidFill(FormattedCell shape, int color, XmlWriter writer, boolean forLine) {
    writer.startElement("a:srgbClr");
    writer.writeAttribute("val", formatColor(color));
    // Alpha is written only for shape fills, never inside a line.
    if (!forLine) {
      writeAlpha(shape, writer);
    }
    writer.endElement();
  }

  private String formatColor(int color) {
    StringSink s = new StringSink();
    // The color is written as hex text of width 6 through StringSink.
    s.appendHex(color, 6);
    return s.toString();
  }

  protected void writeAlpha(FormattedCell shape, XmlWriter writer) {
    double alpha = shape.newAccessor().getAlpha();
    // An alpha of exactly 1 is omitted. Otherwise it is scaled and truncated, so 0.5 becomes
    // 50000.
    if (alpha == 1) {
      return;
    }

    writer.startElement("a:alpha");
    writer.writeInt("val", (int) (alpha * 100000));
    writer.endElement();
  }

  protected void writeLine(FormattedCell shape, XmlWriter writer) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    // With line style 3, a full a:ln is written only when the line is visible; otherwise the a:ln
    // holds just a:noFill. Every other style writes the full element whatever the visibility. Its
    // children always come in the order fill, miter, round, headEnd, tailEnd.
    if (accessor.getLineStyle() == 3) {
      if (accessor.isLineVisible()) {
        writer.startElement("a:ln");
        writer.writeInt("w", accessor.getLineWidth());
        writeFill(shape, shape.getLineColor(), writer, true);
        writeMiter(shape, writer);
        writeRound(shape, writer);
        writeHeadEnd(shape, writer);
        writeTailEnd(shape, writer);
        writer.endElement();
      } else {
        writer.startElement("a:ln");
        writer.startElement("a:noFill");
        writer.endElement();
        writer.endElement();
      }
    } else {
      writer.startElement("a:ln");
      writer.writeInt("w", accessor.getLineWidth());

      writeFill(shape, shape.getLineColor(), writer, true);
      writeMiter(shape, writer);
      writeRound(shape, writer);
      writeHeadEnd(shape, writer);
      writeTailEnd(shape, writer);
      writer.endElement();
    }

  }

  protected void writeMiter(FormattedCell shape, XmlWriter writer) {
    FormattedCell.CellAccessor accessor = shape.newAccessor();

    int lim = accessor.getMiterLimit();
    // A limit of 524288 is not written; any other value becomes an a:miter element.
    if (lim == 524288) {
      return;
    }

    writer.startElement("a:miter");
    writer.writeInt("lim", lim);
    writer.endElement();
  }

  protected void writeRound(FormattedCell shape, XmlWriter writer) {
    // The a:round marker is written unless the shape's state is 0 or 3.
    if (shape.state != 0 && shape.state != 3) {
      writer.startElement("a:round");
      writer.endElement();
    }
  }

  protected void writeHeadEnd(FormattedCell shape, XmlWriter writer) {
    // The head end, like the tail end, is always written as an empty element.
    writer.startElement("a:headEnd");
    writer.endElement();
  }

  protected void writeTailEnd(FormattedCell shape, XmlWriter writer) {
    writer.startElement("a:tailEnd");
    writer.endElement();
  }
}
