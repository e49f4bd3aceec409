package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.PrintSession;
import com.mirafen.drawing.DrawHandler;
import com.mirafen.drawing.PageLayout;
import com.mirafen.drawing.PageSource;
import com.mirafen.drawing.PictureObject;
import com.mirafen.drawing.RecordSlot;
import com.mirafen.grid.Drawable;
import com.mirafen.grid.GridCanvas;
import com.mirafen.grid.GridUtils;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.color.ColorOperation;
import com.mirafen.color.TransformModel;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.NumberFormat;
import com.mirafen.cursors.ImageLoader;
import com.mirafen.cursors.RenderContext;

import java.awt.Image;
import java.util.ArrayList;

/*
    Splits a sheet's print areas into pages and paints each page
    together with its header and footer.
 */


public class PagePrinter implements PageSource, LayoutContext {

    private PrintSession workbook;
    private SheetPainter pageState;

    private Sheet2 context;

    private Region printAreas = new Region();
    private Region breakRanges = new Region();

    private Rect contentRect = new Rect();
    private Rect paperRect = new Rect();

    private Rect clipRect = new Rect();

    private int pageHeight;

    private ColumnBlock[] pageInfos;

    private int unitScale;

    private StringSink[] sectionBuffers;
    private FormatRuns[] sectionStyles;
    private int pageCount = -1;

    private CellFormat currentFormat = null;
    private CellFormat lastFormat = null;

    private ArrayList drawables = new ArrayList();

    public PagePrinter(PrintSession session, Sheet2 sheet, Range range) throws CellException {
        this.workbook = session;
        this.context = sheet;
        this.pageState = new SheetPainter();

        SheetView view = this.workbook.getSheetView();
        Sheet2 previous = view.getCurrentCell();
        view.setCurrentCell(this.context);
        this.printAreas.clear();
        if (range != null) {
            this.printAreas.addRange(range);
        } else {
            this.context.fetchProperty(this.printAreas, session.getPrintScope());
        }

        this.context.fetchFontProperty(this.breakRanges);
        this.pageState.init(this.context, view.getModel(), view, view.getSettings(), true, true);
        this.pageState.printFlags = this.context.pageSetup.printFlags;
        this.pageState.zoomPercent = this.context.pageSetup.scale;

        if (this.context.pageSetup.fitToPage) {
            this.pageState.markDirty();
            if (this.pageState.zoomPercent == 0) {
                this.pageState.zoomPercent = 100;
            }
        }

        view.syncObjects();

        for(int index = view.firstObject(); index >= 0; index = view.nextObject(index)) {
            Drawable drawable = view.getObject(index).createPrintDrawable(this.context.pageSetup, workbook.getResolutionX(), workbook.getResolutionY(), this);
            if (drawable != null) {
                this.drawables.add(drawable);
            }
        }

        view.setCurrentCell(previous);
    }

    public int countPages(DrawHandler handler) {
        return this.getPageCount();
    }

    public PageLayout getLayout() {
        return this.pageState;
    }

    public Rect getPrintRect() {
        return this.pageState.printRect;
    }

    public Rect getClipRect() {
        return this.clipRect;
    }

    public GridCanvas getCanvas() {
        return this.context.getChartSet();
    }

    public int getPageCount() {
        if (this.pageCount < 0) {
            throw new AssertionError("assertion:page count not initialized");
        } else {
            return this.pageCount;
        }
    }

    public void paginate(DrawHandler handler) {
        if (this.pageState == null) {
            throw new AssertionError();
        } else if (this.printAreas.size() == 0) {
            this.pageCount = 0;
        } else {
            this.prepareMetrics(handler);
            if (this.contentRect.left < this.contentRect.right && this.contentRect.top < this.contentRect.bottom) {
                this.pageState.printRect.right = this.pageState.rows.viewportSize = this.contentRect.right - this.contentRect.left;
                this.pageState.printRect.bottom = this.pageState.columns.viewportSize = this.contentRect.bottom - this.contentRect.top;


                // shrink the zoom step by step until the pages fit the requested page counts
                while(true) {
                    int total = 0;
                    int maxTargets = 0;
                    int maxAnchors = 0;
                    this.pageInfos = new ColumnBlock[this.printAreas.size()];

                    for(int index = 0; index < this.breakRanges.size(); ++index) {
                        Range range = this.breakRanges.rangeAt(index);
                        if (range.isAllColumns()) {
                            this.pageState.columns.setFrozen(range.getTop2(), range.getRowCount());
                        } else if (range.isAllRows()) {
                            this.pageState.rows.setFrozen(range.getLeft(), range.getColumnCount());
                        }
                    }

                    for(int index = 0; index < this.printAreas.size(); ++index) {
                        ColumnBlock block;
                        if ((block = this.pageInfos[index]) == null) {
                            block = this.pageInfos[index] = new ColumnBlock();
                        }

                        Range area = this.printAreas.rangeAt(index);

                        try {
                            this.measureSpan(this.pageState.rows, block.anchors, area.getLeft(), area.getRight());
                            this.measureSpan(this.pageState.columns, block.targets, area.getTop2(), area.getBottom());
                        } catch (CellException e) {
                            throw new AssertionError("error in calculating print page count");
                        }

                        if (block.targets.pointCount() > maxTargets) {
                            maxTargets = block.targets.pointCount();
                        }

                        if (block.anchors.pointCount() > maxAnchors) {
                            maxAnchors = block.anchors.pointCount();
                        }

                        block.mode = block.anchors.pointCount() * block.targets.pointCount();
                        total += block.mode;
                    }

                    if (this.pageState.zoomPercent <= 10 || !this.context.pageSetup.fitToPage || (this.context.pageSetup.fitHeight < 1 || maxTargets <= this.context.pageSetup.fitHeight) && (this.context.pageSetup.fitWidth < 1 || maxAnchors <= this.context.pageSetup.fitWidth)) {
                        this.pageCount = total;
                        return;
                    }

                    --this.pageState.zoomPercent;
                    this.pageState.updateMetrics();
                }
            } else {
                this.pageCount = 0;
            }
        }
    }

    private void measureSpan(AxisLayout axis, Axis points, int from, int to) throws CellException {
        if (from >= 0 && to <= axis.maxIndex && from <= to) {
            axis.setLimit(to);

            while(from <= to) {
                if (!axis.hasExtent(from)) {
                    ++from;
                } else {
                    axis.setTargetIndex(from);
                    axis.relayout();
                    points.addPoint(axis.anchor.getOffset(), axis.lastSpanIndex);
                    if (axis.lastSpanIndex < from) {
                        throw new AssertionError();
                    }

                    from = axis.lastSpanIndex + 1;
                }
            }
        } else {
            throw new AssertionError();
        }
    }

    public int measure(DrawHandler handler, int pageIndex, int jobPageIndex) {
        try {
            this.workbook.getSheetView().prepareForPrint();
            Sheet2 previous = this.workbook.getSheetView().getCurrentCell();
            this.workbook.getSheetView().setCurrentCell(this.context);
            int result = this.paintPage(handler, pageIndex, jobPageIndex);
            this.drawOverlays(handler, pageIndex);
            this.workbook.getSheetView().setCurrentCell(previous);
            return result;
        } catch (Throwable e) {
            throw e;
        }
    }

    private void drawOverlays(SizeProvider provider, int pageIndex) {
        for (Drawable drawable : (ArrayList<Drawable>) this.drawables) {
            drawable.draw(provider, pageIndex);
        }

    }

    private int paintPage(DrawHandler handler, int pageIndex, int jobPageIndex) {
        this.prepareMetrics(handler);
        this.locatePage(pageIndex);

        int edge;
        if ((edge = GridUtils.marginToDevice(handler, this.context.pageSetup.getHeaderMargin())) < 0) {
            edge = 0;
        }

        int totalPages = this.workbook.getLastPageIndex() + 1;
        this.renderHeaderText(this.paperRect, true, edge, this.context.pageSetup.header, jobPageIndex, totalPages);

        edge = this.pageHeight - GridUtils.marginToDevice(handler, this.context.pageSetup.getFooterMargin());
        if (edge > this.pageHeight) {
            edge = this.pageHeight;
        }

        this.renderHeaderText(this.paperRect, false, edge, this.context.pageSetup.footer, jobPageIndex, totalPages);
        this.pageState.paintLayers(71);
        Rect used = new Rect(0, 0, this.pageState.rows.lastPixel + 1, this.pageState.columns.lastPixel + 1);
        int originX = this.contentRect.left;
        int originY = this.contentRect.top;

        if (this.context.pageSetup.centerHorizontally) {
            originX += (this.pageState.printRect.right - used.right) / 2;
        }

        if (this.context.pageSetup.centerVertically) {
            originY += (this.pageState.printRect.bottom - used.bottom) / 2;
        }

        handler.translate(originX, originY);
        this.clipRect.setBounds(used);
        if (this.context.pageSetup.isPrintRowHeaders()) {
            this.clipRect.left = this.pageState.rows.scrollEdge;
        }

        if (this.context.pageSetup.isPrintColumnHeaders()) {
            this.clipRect.top = this.pageState.columns.scrollEdge;
        }

        this.pageState.paintRange(this.pageState.printRect.left, this.pageState.printRect.top, this.pageState.printRect.getWidth(), this.pageState.printRect.getHeight());
        if (this.context.pageSetup.isPrintGridlines() || this.context.pageSetup.isPrintRowHeaders() || this.context.pageSetup.isPrintColumnHeaders()) {
            // frame around the printed area
            int lineWidth = this.pageState.lineWidth;
            int lineHeight = this.pageState.lineHeight;
            int rightInset = this.pageState.rightInset;
            int bottomInset = this.pageState.bottomInset;
            handler.fillRect(used.left - lineWidth / 2, used.top - lineHeight / 2, used.right - used.left + (lineWidth - rightInset), lineHeight);
            handler.fillRect(used.left - lineWidth / 2, used.bottom - bottomInset, used.right - used.left + (lineWidth - rightInset), lineHeight);
            handler.fillRect(used.left - lineWidth / 2, used.top - lineHeight / 2, lineWidth, used.bottom - used.top + (lineHeight - bottomInset));
            handler.fillRect(used.right - rightInset, used.top - lineHeight / 2, lineWidth, used.bottom - used.top + (lineHeight - bottomInset));
        }

        return 0;
    }

    private void locatePage(int pageIndex) {
        if (this.pageState == null) {
            throw new AssertionError();
        } else {
            int blockIndex = 0;

            while(pageIndex >= this.pageInfos[blockIndex].mode) {
                pageIndex -= this.pageInfos[blockIndex].mode;
                ++blockIndex;
            }

            ColumnBlock block = this.pageInfos[blockIndex];
            int across;
            int down;
            if (this.context.pageSetup.overThenDown) {
                across = pageIndex % block.anchors.pointCount();
                down = pageIndex / block.anchors.pointCount();
            } else {
                across = pageIndex / block.targets.pointCount();
                down = pageIndex % block.targets.pointCount();
            }

            Span span = block.anchors.getPoint(across);
            this.pageState.rows.setTargetIndex(span.row);
            this.pageState.rows.setLimit(span.col);
            span = block.targets.getPoint(down);
            this.pageState.columns.setTargetIndex(span.row);
            this.pageState.columns.setLimit(span.col);
        }
    }

    private void drawBandImage(Rect bounds, PictureObject[] pictures, int slot, boolean centered) {
        PictureObject picture;
        if ((picture = pictures[slot]) != null && picture.hasPage()) {
            SizeProvider graphics = this.pageState.getGraphics();
            RecordSlot record;
            if ((record = picture.getPage()) == null) {
                return;
            }

            ImageLoader loader = new ImageLoader(record.getData(), record.getFormat());
            Image image = loader.getImage();
            int width = GridUtils.toDeviceX(graphics, (double)image.getWidth(null));
            int height = GridUtils.toDeviceY(graphics, (double)image.getHeight(null));
            if (slot == 1 && centered) {
                int middle = (bounds.right + bounds.left) / 2;
                int left = middle - width / 2;
                int right = middle + width / 2;
                if (left > bounds.left) {
                    bounds.left = left;
                }

                if (right < bounds.right) {
                    bounds.right = right;
                }
            } else if (slot == 0) {
                int bottom = height;
                int right = width;
                if (width < bounds.right) {
                    bounds.right = right;
                }

                if (height < bounds.bottom) {
                    bounds.bottom = bottom;
                }
            } else if (slot == 2) {
                int left = bounds.right - width;
                int top = bounds.bottom - height;
                if (top > bounds.top) {
                    bounds.top = top;
                }

                if (left > bounds.left) {
                    bounds.left = left;
                }
            }

            ((RenderContext)graphics).drawImage(loader, bounds);
        }
    }

    private void layoutBands(Rect bounds, boolean header, boolean pictureSeen, boolean centered) {
        Rect inner = new Rect(bounds.left + this.unitScale, bounds.top + this.unitScale, bounds.right - this.unitScale, bounds.bottom - this.unitScale);
        ImageRegistry registry = this.context.getImageRegistry();
        PictureObject[] pictures = new PictureObject[3];
        if (header) {
            inner.bottom = this.contentRect.top;
            pictures[0] = registry.findImage("LH");
            pictures[1] = registry.findImage("CH");
            pictures[2] = registry.findImage("RH");
            this.drawBandImage(inner, pictures, 0, centered);
            this.drawBandImage(inner, pictures, 1, centered);
            this.drawBandImage(inner, pictures, 2, centered);
        } else {
            pictures[0] = registry.findImage("LF");
            pictures[1] = registry.findImage("CF");
            pictures[2] = registry.findImage("RF");
            inner.top = this.contentRect.bottom;
            this.drawBandImage(inner, pictures, 0, centered);
            this.drawBandImage(inner, pictures, 1, centered);
            this.drawBandImage(inner, pictures, 2, centered);
        }

    }

    private void renderHeaderText(Rect bounds, boolean header, int edge, String text, int jobPageIndex, int totalPages) {
        int pageNumber = jobPageIndex - this.workbook.getFirstPageIndex() + (this.context.pageSetup.isAutoPageNumber() ? 1 : this.context.pageSetup.getFirstPageNumber());
        StringParser parser = this.context.getBook().getCollationSource().parserFor(text);
        // non-zero while font codes may still change the current section's format
        int formatAllowed = 1;
        boolean centerSeen = false;
        boolean pictureSeen = false;
        // 0 = left, 1 = center, 2 = right
        int section = 1;
        this.currentFormat = null;
        this.lastFormat = null;
        if (this.sectionStyles == null) {
            this.sectionBuffers = new StringSink[3];
            this.sectionStyles = new FormatRuns[3];
        }

        char ch;
        for(int index = 0; index < 3; ++index) {
            this.sectionBuffers[index] = new StringSink();
            this.sectionStyles[index] = new FormatRuns();
            this.sectionStyles[index].setBaseFormat((CellFormat)this.context.getBook().getFirstMod().clone(this.context.getBook().getCalcSettings()));
        }

        while((ch = parser.nextChar()) != 0) {
            switch(ch) {
                case '&':
                    switch(ch = Character.toUpperCase(parser.nextChar())) {
                        case '\u0000':
                            parser.unread();
                            break;
                        case '+':
                        case '-':
                        case 'E':
                        case 'H':
                        case 'O':
                        case 'X':
                        case 'Y':
                        case 'Z':
                            break;
                        case '"':
                            int nameStart = parser.pos;

                            while((ch = parser.nextChar()) != 0) {
                                if (ch == ',') {
                                    if (formatAllowed != 0) {
                                        this.setFontName(parser.slice(nameStart, parser.pos - nameStart - 1));
                                    }

                                    nameStart = parser.pos;
                                } else if (ch == '"') {
                                    if (formatAllowed != 0) {
                                        String style = parser.slice(nameStart, parser.pos - nameStart - 1);
                                        if (style.equalsIgnoreCase("Regular")) {
                                            this.setBold(false);
                                            this.setItalic(false);
                                        } else if (style.equalsIgnoreCase("Bold")) {
                                            this.setBold(true);
                                            this.setItalic(false);
                                        } else if (style.equalsIgnoreCase("Italic")) {
                                            this.setBold(false);
                                            this.setItalic(true);
                                        } else if (style.equalsIgnoreCase("Bold Italic")) {
                                            this.setBold(true);
                                            this.setItalic(true);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        case '&':
                            formatAllowed = 0;
                            this.appendText(section, "&");
                            break;
                        case 'A':
                            this.appendText(section, this.context.getTitle());
                            formatAllowed = 0;
                            break;
                        case 'B':
                            if (formatAllowed != 0) {
                                this.setBold(this.lastFormat != null ? !this.lastFormat.bold : true);
                            }
                            break;
                        case 'C':
                            formatAllowed = 1;
                            centerSeen = true;
                            section = 1;
                            this.lastFormat = null;
                            break;
                        case 'D':
                        case 'T':
                            CalendarDate date = new CalendarDate();
                            NumberFormat formatter;
                            if (ch == 'D') {
                                date.loadDate(this.context.getBook().getCollationSource());
                                date.clearTime();
                                formatter = this.context.getBook().getStyleAt(14);
                            } else {
                                date.loadTime(this.context.getBook().getCollationSource());
                                date.clearDate(true);
                                formatter = this.context.getBook().getStyleAt(this.context.getBook().getTimeFormatIndex());
                            }

                            Cell cell = new Cell();
                            cell.setNumber(date.serial);
                            StringSink formatted = new StringSink();
                            formatter.format(this.context.getBook().getCollationSource(), cell, formatted);
                            this.appendText(section, formatted.toString());
                            formatAllowed = 0;
                            break;
                        case 'F':
                            this.appendText(section, this.context.getBook().getName());
                            formatAllowed = 0;
                            break;
                        case 'G':
                            pictureSeen = true;
                            break;
                        case 'I':
                            if (formatAllowed != 0) {
                                this.setItalic(this.lastFormat != null ? !this.lastFormat.italic : true);
                            }
                            break;
                        case 'K':
                            // colour code of six characters; a signed value after the first two is a tint
                            int colorStart = parser.pos;
                            int tint = -1;
                            int colorIndex = 0;
                            if (parser.remaining() > 6) {
                                parser.pos += 2;
                                ch = (char) parser.peek();
                                if (ch == '-' || ch == '+') {
                                    if (parser.parseNumber()) {
                                        tint = parser.value;
                                    }
                                }

                                parser.pos = colorStart;
                                if (parser.parseHex()) {
                                    colorIndex = parser.value;
                                } else if (parser.parseNumber()) {
                                    colorIndex = parser.value;
                                }

                                parser.pos = colorStart + 6;
                            }

                            if (tint != -1) {
                                int themeIndex = colorIndex;
                                TransformModel transform = new TransformModel();
                                if (tint > 0) {
                                    transform.addOperation(ColorOperation.TINT, (double)tint / 255.0);
                                } else if (tint < 0) {
                                    tint = Math.abs(tint);
                                    transform.addOperation(ColorOperation.SHADE, (double)tint / 255.0);
                                }
                            }

                            ColorPalette fonts = this.context.getBook().getPalette();
                            ColorIndex color = new ColorIndex(colorIndex, fonts.getColor(colorIndex, 0));
                            this.getCurrentFormat().setColor(color);
                            break;
                        case 'L':
                            formatAllowed = 1;
                            section = 0;
                            this.lastFormat = null;
                            break;
                        case 'N':
                            this.appendText(section, Integer.toString(totalPages));
                            break;
                        case 'P':
                            ch = (char) parser.peek();
                            int number = pageNumber;
                            if ((ch == '-' || ch == '+') && parser.parseNumber()) {
                                number += parser.value;
                            }

                            this.appendText(section, Integer.toString(number));
                            formatAllowed = 0;
                            break;
                        case 'R':
                            formatAllowed = 1;
                            section = 2;
                            this.lastFormat = null;
                            break;
                        case 'S':
                            if (formatAllowed != 0) {
                                this.setStrikeout(this.lastFormat != null ? !this.lastFormat.strikeout : true);
                            }
                            break;
                        case 'U':
                            if (formatAllowed != 0) {
                                this.setUnderline(this.lastFormat != null ? !this.lastFormat.underline : true);
                            }
                            break;
                        default:
                            // a number after '&' sets the font size in points
                            parser.unread();
                            if (parser.parseNumber() && formatAllowed != 0) {
                                this.getCurrentFormat().fontSize = parser.value * 20;
                            }
                    }
                    break;
                default:
                    this.appendText(section, Character.toString(ch));
            }
        }

        for(ch = 0; ch < 3; ++ch) {
            if (this.sectionBuffers[ch].size() != 0) {
                Rect area = new Rect(bounds.left + this.unitScale, bounds.top + this.unitScale, bounds.right - this.unitScale, bounds.bottom - this.unitScale);
                long alignFlag = ch == 0 ? 1L : (ch == 1 ? 2L : 4L);
                long flags;
                if (header) {
                    area.top = edge;
                    flags = alignFlag | 16L;
                } else {
                    area.bottom = edge;
                    flags = alignFlag | 64L;
                }

                this.pageState.graphics.drawText(this.sectionBuffers[ch], area, flags | 256L, this.sectionStyles[ch]);
            }
        }

        this.layoutBands(bounds, header, pictureSeen, centerSeen);
        this.context.getBook().getCollationSource().releaseParser(parser);
    }

    private CellFormat getCurrentFormat() {
        if (this.currentFormat == null) {
            if (this.lastFormat == null) {
                this.currentFormat = (CellFormat)this.context.getBook().getFirstMod().clone(null);
            } else {
                this.currentFormat = (CellFormat)this.lastFormat.clone(null);
            }
        }

        return this.currentFormat;
    }

    private void setBold(boolean bold) {
        this.getCurrentFormat().setBold(bold);
    }

    private void setItalic(boolean italic) {
        this.getCurrentFormat().setItalic(italic);
    }

    private void setUnderline(boolean underline) {
        this.getCurrentFormat().underline = underline;
    }

    private void setStrikeout(boolean strikeout) {
        this.getCurrentFormat().setStrikeout(strikeout);
    }

    private void setFontName(String name) {
        if (name != null && !name.equals("-")) {
            this.getCurrentFormat().setFontName(name);
        }

    }

    private void appendText(int section, String text) {
        if (text != null) {
            this.sectionBuffers[section].append(text);
            if (this.currentFormat != null) {
                int end = this.sectionBuffers[section].length();
                int count = text.length();
                this.sectionStyles[section].addRun(this.currentFormat, end - count, count, end);
                this.lastFormat = this.currentFormat;
                this.currentFormat = null;
            }
        }

    }

    private void prepareMetrics(DrawHandler handler) {
        this.unitScale = GridUtils.pointsToDevice(handler, 0.75D);
        int pageWidth = GridUtils.toDeviceX(handler, workbook.getPaperWidth());
        this.pageHeight = GridUtils.toDeviceY(handler, workbook.getPaperHeight());
        this.paperRect.set(0, 0, pageWidth, this.pageHeight);
        this.contentRect.left = GridUtils.toDeviceX(handler, workbook.getLeftMargin());
        this.contentRect.top = GridUtils.toDeviceY(handler, workbook.getTopMargin());
        this.contentRect.right = pageWidth - GridUtils.toDeviceX(handler, workbook.getRightMargin());
        this.contentRect.bottom = this.pageHeight - GridUtils.toDeviceY(handler, workbook.getBottomMargin());
        if (this.contentRect.left < 0) {
            this.contentRect.left = 0;
        }

        if (this.contentRect.top < 0) {
            this.contentRect.top = 0;
        }

        if (this.contentRect.right > pageWidth) {
            this.contentRect.right = pageWidth;
        }

        if (this.contentRect.bottom > this.pageHeight) {
            this.contentRect.bottom = this.pageHeight;
        }

        this.pageState.setDevice(handler);
        this.pageState.printRect.right = this.pageState.rows.viewportSize = this.contentRect.right - this.contentRect.left;
        this.pageState.printRect.bottom = this.pageState.columns.viewportSize = this.contentRect.bottom - this.contentRect.top;
    }

    public int renderPage(SizeProvider provider) {
        return this.countPages((DrawHandler)provider);
    }
}
