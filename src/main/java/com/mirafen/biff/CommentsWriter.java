package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichText;
import com.mirafen.s.PackageOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Writes Comments.xml
 */
public class CommentsWriter {	

	Hashtable authors;

	public CommentsWriter(){
		authors = new Hashtable();
	}
	
	public void write(PackageOutput out,Sheet2 region,String commentsPartName,ShapeTextWriter textWriter) throws IOException, CellException{
		// The author map is rebuilt for every part, so ids restart at 0. writeAuthors fills it and
		// writeCommentList reads it, which means authors must be written first.
		authors.clear();
		OutputStream os = out.openPart(commentsPartName,"application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");		
		// The whole part is built in memory and then encoded once as UTF-8, matching the encoding
		// in the XML declaration.
		StringWriter writer = new StringWriter();		
		
		writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
		
		writer.write("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		
		//authors
		writeAuthors(writer,region);
				
		//comments
		writeCommentList(writer,region,textWriter);
		
		writer.write("</comments>");				
		os.write(writer.toString().getBytes("UTF-8"));
	}
	
	/**
	 * This uses the same record filter as writeAuthors (a TextShape whose state is 4), so each
	 * listed comment's author already has an id.
	 */
	private void writeCommentList(StringWriter writer,Sheet2 region,ShapeTextWriter textWriter){
		int n = region.getCurrentState().getRecordCount();
		
		writer.write("<commentList>");
		for (int i = 0; i < n; i++) {
			FormattedCell m = region.getCurrentState().getRecord(i);
			if (m instanceof TextShape && m.state == 4) {
				TextShape shape = (TextShape)m;
				String author = shape.getHint();
				if(author == null) author = "";
				// The row comes from the start arrow and the column from the end arrow, the same
				// fields VmlCommentReader fills from x:Row and x:Column.
				short row = shape.getStartArrow();
				short col = shape.getEndArrow();
				boolean visible = shape.isSelected();
				String ref = region.getBook().formatCell(row,col,false,false);
				String idref = (String)authors.get(author);
				writer.write("<comment ref=\""+ref+"\" authorId=\""+idref+"\">");
				writer.write("<text>");
				writeRuns(shape,writer,textWriter);
				writer.write("</text>");
				writer.write("</comment>");
			}			
		}
		writer.write("</commentList>");
	}
	
	/**
	 * When the shape has no format runs, its plain text is written as a single t element.
	 * Each run spans from its start to the next run's start, and the last run takes the rest. For
	 * example, "Hello world" with runs at 0 and 6 gives "Hello " and "world".
	 */
	private void writeRuns(TextShape ts,StringWriter writer,ShapeTextWriter textWriter){
		if(ts.hasFormatRuns()){
			RichText txt = ts.content.getRichText();
			String text = txt.getText();
			FormatRuns runs = txt.getFormatRuns();
			
			int nRuns = runs.size();
			for (int i = 0; i < nRuns; i++) {
				int offset = runs.getRunStart(i);
				String tmp;
				if(i == nRuns - 1){
					tmp = text.substring(offset);
				}else{
					tmp = text.substring(offset, runs.getRunStart(i+1));
				}
				
				CellFormat format = runs.getRunFormat(i);
				
				writer.write("<r>");				
				textWriter.writeRunProperties(writer,format,"rPr");
				// Line breaks are written as CRLF, so "a\nb" becomes "a\r\nb".
				tmp = tmp.replaceAll("\n", "\r\n");
				// A run that starts or ends with a space or a line break is
				// marked to preserve whitespace so readers keep it.
				if(tmp.startsWith(" ") || tmp.endsWith(" ") || tmp.startsWith("\r\n") || tmp.endsWith("\r\n")){
					writer.write("<t xml:space=\"preserve\">");
					writer.write(ShapeTextWriter.escape(tmp));
					writer.write("</t>");
				}else{
					writer.write("<t>");
					writer.write(ShapeTextWriter.escape(tmp));
					writer.write("</t>");
				}						
				writer.write("</r>");
			}
		}else{
			String tmp = ts.content.getRichText().getText().replaceAll("\n", "\r\n");
			writer.write("<t xml:space=\"preserve\">");
			writer.write(ShapeTextWriter.escape(tmp));
			writer.write("</t>");
		}
	}
	
	/**
	 * Ids are given in order of first appearance, a null author counts as an empty name, and
	 * repeated authors are skipped. For
	 * example, authors A, B, A give A=0 and B=1.
	 */
	private void writeAuthors(StringWriter writer,Sheet2 region){
		int n = region.getCurrentState().getRecordCount();
		writer.write("<authors>");
		int id = 0;
		for (int i = 0; i < n; i++) {
			FormattedCell m = region.getCurrentState().getRecord(i);
			if (m instanceof TextShape && m.state == 4) {
				TextShape shape = (TextShape)m;
				String author = shape.getHint();
				if(author == null) author = "";
				if(author != null && !authors.containsKey(author)){					
					writer.write("<author");
					// Leading or trailing whitespace or control characters (any char <= ' ') need
					// xml:space. An empty name takes the plain branch.
					if(author.length() > 0 && (author.charAt(0) <= ' ' || (author.charAt(author.length()-1) <= ' '))){
						writer.write(" xml:space=\"preserve\">" + ShapeTextWriter.escape(author));
					}else writer.write(">"+ShapeTextWriter.escape(author));
					writer.write("</author>");
					authors.put(author,String.valueOf(id++));
				}
			}
		}
		writer.write("</authors>");
	}
	
}
