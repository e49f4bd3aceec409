package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Workbook;

import org.junit.jupiter.api.Test;

/**
 * A row typed into a View, saved as CSV, tab text and Unicode text: each writes what the cells show,
 * a field holding the separator or a quote quoted, and loads back the same.
 */
class TextExportTest
{
	private static String save(View view, SaveFormat format, java.nio.charset.Charset charset) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Workbook book = view.getWorkbook();
		book.save(book.getSheet(0), out, new SaveOptions(format));
		// the file loads back with the text and the shown value of the formula
		Workbook loaded = new Workbook();
		loaded.load(out.toByteArray());
		assertEquals("a,b \"q\"", loaded.getSheet(0).getText(1, 1));
		assertEquals(5.4, loaded.getSheet(0).getNumber(1, 5), 1e-9);
		String text = new String(out.toByteArray(), charset);
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		return text.split("\r\n")[1];
	}

	@Test
	void textFilesWriteTheShownValues() throws Exception
	{
		try (ViewFrame frame = new ViewFrame())
		{
			View view = frame.view;
			String[] row = { "Pencils", "a,b \"q\"", "12", "2024-03-15", "0.45", "=C2*E2" };
			ViewFrame.onEdt(() -> {
				for (int c = 0; c < row.length; c++)
				{
					view.setEntry(0, c, "h" + c);
					view.setEntry(1, c, row[c]);
				}
				return null;
			});
			String shown = ViewFrame.onEdt(() -> view.getText(1, 3) + "|0.45|" + view.getText(1, 5));
			assertEquals("Pencils,\"a,b \"\"q\"\"\",12," + shown.replace('|', ','),
					save(view, SaveFormat.CSV, StandardCharsets.ISO_8859_1));
			String tabs = "Pencils\t\"a,b \"\"q\"\"\"\t12\t" + shown.replace('|', '\t');
			assertEquals(tabs, save(view, SaveFormat.TEXT, StandardCharsets.ISO_8859_1));
			assertEquals(tabs, save(view, SaveFormat.UNICODE_TEXT, StandardCharsets.UTF_16LE));
		}
	}
}
