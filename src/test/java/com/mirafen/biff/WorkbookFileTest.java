/*
 * Round-trips one workbook through the native format along several paths: bytes, a temporary file,
 * an output stream, an HTTP upload to a local server, and saves with an open or a write password.
 * Each result goes through the same content checks. Extra cases save a named drawing object and
 * frozen panes. build sets up the content and assertSameContent checks every piece of it, so the
 * two must change together.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;

import com.mirafen.CellException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.CellFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * Saves a workbook the test builds (to bytes, a file, a stream or a URL), loads it back and
 * compares.
 */
class WorkbookFileTest
{
	/** a workbook with a number, a text, a formula, a formatted cell and a name */
	private static Workbook build() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 42.5);
		sheet.setCellText(0, 1, "hello");
		sheet.setFormula(1, 0, "=A1*2", book.getFormatOptions());

		Cell cell = sheet.getCell(0, 0);
		// The cell's style is cloned, copied and then interned through the workbook. The cell ends
		// up with a bold font and the number format at style index 10, which assertSameContent
		// expects to read back as 0.00%.
		CellStyle2 style = (CellStyle2) cell.style.newInstance(new CopyInfo());
		style.copy(cell.style, new CopyInfo());
		CellFormat bold = new CellFormat(book.getFormatAt(0));
		bold.bold = true;
		style.setFont(book.internFont(bold));
		style.setNumberFormat(book.getStyleAt(10));
		cell.style = book.internStyle(style);

		// After loading, the name is only checked for presence, not for what it refers to.
		book.setName("Total", "=Sheet1!$A$1", null, 0, 0);
		return book;
	}

	private static void assertSameContent(Workbook loaded)
	{
		Sheet2 sheet = loaded.getSheet(0);
		assertEquals(42.5, sheet.getNumber(0, 0), 0);
		assertEquals("hello", sheet.getText(0, 1));
		// 85.0 is the formula =A1*2 evaluated over 42.5.
		assertEquals(85.0, sheet.getNumber(1, 0), 0);
		assertNotNull(sheet.getCell(1, 0).getFormula());
		CellStyle2 style = sheet.getCell(0, 0).style;
		assertTrue(style.format.bold);
		assertEquals("0.00%", style.numberFormat.getCode());
		assertNotNull(loaded.findName("Total"));
	}

	@Test
	void savedWorkbookLoadsBack() throws Exception
	{
		Workbook book = build();
		byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE));

		Workbook loaded = new Workbook();
		loaded.load(bytes);
		assertSameContent(loaded);
	}

	@Test
	void namedObjectLoadsBack() throws Exception
	{
		// a rectangle with the name (property 896) that objects read from a file carry
		Workbook book = build();
		Sheet2 sheet = book.getSheet(0);
		sheet.addObject((short) 2, 10, 10, 30, 30).getShapeImpl().setString((short) 896, "Box");
		byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));

		Workbook loaded = new Workbook();
		loaded.load(bytes);
		// build adds no other objects, so the rectangle is read back as record 0 of the loaded
		// sheet's current state.
		assertEquals("Box", loaded.getSheet(0).getCurrentState().getRecord(0).getString((short) 896));
	}

	@Test
	void frozenPanesLoadBack() throws Exception
	{
		Workbook book = build();
		// A second sheet is added so that the frozen panes of the first sheet can be checked not
		// to carry over to the other.
		book.addSheets(1, 1);
		// rows 1-3 and columns A-B of the first sheet frozen, the second sheet not
		book.getSheet(0).getView().setSplitPosition(3, 2, true);
		byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE));

		Workbook loaded = new Workbook();
		loaded.load(bytes);
		SheetView frozen = loaded.getSheet(0).getView();
		assertTrue(frozen.hasFrozenPanes());
		assertEquals(3, frozen.frozenRow());
		assertEquals(2, frozen.frozenCol());
		assertFalse(loaded.getSheet(1).getView().hasFrozenPanes());
		assertFalse(loaded.getSheet(1).getView().isSplit());
	}

	@Test
	void workbookSavedToAFileAndAStreamLoadsBack() throws Exception
	{
		Workbook book = build();
		// createTempFile makes the file up front; the finally block deletes it even when loading
		// or a check fails.
		File file = File.createTempFile("book", ".xls");
		try
		{
			book.save(book.getSheet(0), file.getPath(), new SaveOptions(SaveFormat.NATIVE));
			Workbook fromFile = new Workbook();
			fromFile.load(file.getPath());
			assertSameContent(fromFile);
		}
		finally
		{
			file.delete();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.save(book.getSheet(0), out, new SaveOptions(SaveFormat.NATIVE));
		Workbook fromStream = new Workbook();
		fromStream.load(new ByteArrayInputStream(out.toByteArray()));
		assertSameContent(fromStream);
	}

	@Test
	void workbookSavedToAUrlReachesIt() throws Exception
	{
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, which getAddress reads back for the URL. The
		// handler copies the request body into received and answers 200 with no body (length -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/book.xls", exchange -> {
			exchange.getRequestBody().transferTo(received);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			Workbook book = build();
			book.save(book.getSheet(0), new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/book.xls"),
				new SaveOptions(SaveFormat.NATIVE));
		}
		finally
		{
			// The server stops before the uploaded bytes are loaded, whether or not save failed.
			server.stop(0);
		}
		Workbook loaded = new Workbook();
		loaded.load(received.toByteArray());
		assertSameContent(loaded);
	}

	@Test
	void encryptedWorkbookOpensWithItsPassword() throws Exception
	{
		Workbook book = build();
		WriteSettings settings = new WriteSettings();
		settings.getProtection().setOpenPassword("secret");
		byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE, settings));

		Workbook loaded = new Workbook();
		// The same password given at save time is handed to load through SettingsBuilder.
		loaded.load(bytes, new SettingsBuilder().setPassword("secret"));
		assertSameContent(loaded);
	}

	@Test
	void writeProtectedWorkbookOpensWithoutPassword() throws Exception
	{
		Workbook book = build();
		WriteSettings settings = new WriteSettings();
		settings.getProtection().setWritePassword("keep");
		byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE, settings));

		Workbook loaded = new Workbook();
		loaded.load(bytes);
		assertSameContent(loaded);
		// A write password does not block opening, but it leaves a nonzero password hash in the
		// security data of the loaded workbook.
		assertTrue(loaded.security.passwordHash != 0);
	}

	@Test
	void wrongPasswordIsRejected() throws Exception
	{
		Workbook book = build();
		WriteSettings settings = new WriteSettings();
		settings.getProtection().setOpenPassword("secret");
		byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE, settings));

		assertThrows(CellException.class, () -> new Workbook().load(bytes, new SettingsBuilder().setPassword("wrong")));
	}
}
