/*
 * Checks that picture bytes come back unchanged in three cases: a PNG given to a picture object
 * and carried through a native save and load; a PNG read from a stream that delivers it in two
 * pieces; and a file linked by name from hand-built records inside a saved workbook. Each test
 * copies the bytes out of the ByteBuffer of the object's PictureData and compares them with the
 * source array.
 */
package com.mirafen.drawing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.mirafen.GRObject;
import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.io.ole.OleFile;
import com.mirafen.storage.StorageNode;
import com.mirafen.storage.StorageStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A picture put on a sheet is kept in the workbook's picture store and comes back from a
 * saved workbook.
 */
class PictureStoreTest
{
    @Test
    void pictureIsKeptInASavedWorkbook() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        Sheet2 sheet = book.getSheet(0);
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] data = out.toByteArray();

        // a picture put on the sheet and given its bytes (the store keeps the empty picture it
        // was made with before them)
        GRObject added = sheet.addObject((short) 8, 10, 10, 30, 30);
        ((PictureObject) added.getShapeImpl()).loadBytes(data);

        byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));
        Workbook loaded = new Workbook();
        loaded.load(bytes);
        // The loaded layer must hold exactly one record, the picture, so record 0 can be cast to
        // PictureObject.
        Sheet loadedLayer = loaded.getSheet(0).getCurrentState();
        assertEquals(1, loadedLayer.getRecordCount());
        PictureData picture = ((PictureObject) loadedLayer.getRecord(0)).getPage();
        assertNotNull(picture, "the loaded object keeps its picture");
        ByteBuffer kept = picture.getData();
        // The array is sized by remaining(), so it takes exactly the bytes between the buffer's
        // position and its limit.
        byte[] read = new byte[kept.remaining()];
        kept.get(read);
        assertArrayEquals(data, read);
    }

    @Test
    void pictureReadFromAStreamInPiecesIsKeptWhole() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] data = out.toByteArray();

        // a stream that hands its bytes over in two pieces
        PictureObject picture = (PictureObject) book.getSheet(0).addObject((short) 8, 10, 10, 30, 30).getShapeImpl();
        // The split after 20 bytes falls inside the PNG, whose eight-byte signature and header
        // chunk already run past it, so loadStream must keep reading after the first stream ends.
        picture.loadStream(new SequenceInputStream(new ByteArrayInputStream(data, 0, 20),
            new ByteArrayInputStream(data, 20, data.length - 20)));
        ByteBuffer kept = picture.getPage().getData();
        byte[] read = new byte[kept.remaining()];
        kept.get(read);
        assertArrayEquals(data, read);
    }

    @Test
    void linkedPictureBesideTheWorkbookIsRead(@TempDir Path dir) throws Exception
    {
        // These four bytes are not an image; the test compares them raw, so the linked file's
        // contents must be kept exactly as read.
        byte[] data = { 1, 2, 3, 4 };
        Files.write(dir.resolve("pic.png"), data);
        Workbook book = new Workbook();
        book.initialize();
        StorageNode root = OleFile.read(book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE)));
        byte[] stream = ((StorageStream) root.getChildren().get("Workbook")).toByteArray();

        // a picture object (record 93) and its data record (127) linking the file "pic.png",
        // put before the sheet's end record (the last record 10)
        int end = 0;
        // Each record starts with a two-byte type and a two-byte length, low byte first, so the
        // scan steps 4 plus the length; end keeps the offset of the last record of type 10.
        for (int at = 0; at + 4 <= stream.length; at += 4 + (stream[at + 2] & 0xff | (stream[at + 3] & 0xff) << 8))
            if ((stream[at] & 0xff | (stream[at + 1] & 0xff) << 8) == 10)
                end = at;
        // Room for the old stream plus the two new records: 4 header bytes and a 64-byte body for
        // record 93, then 4 header bytes and a 15-byte body for record 127.
        ByteBuffer records = ByteBuffer.allocate(stream.length + 68 + 19).order(ByteOrder.LITTLE_ENDIAN);
        records.put(stream, 0, end);
        records.putShort((short) 93).putShort((short) 64).putInt(0).putShort((short) 8).putShort((short) 1);
        records.putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) 1).putShort((short) 0);
        records.putShort((short) 3).putShort((short) 0).putShort((short) 4).putShort((short) 0);
        // The fields above fill 26 of the 64 body bytes; skipping the other 38 leaves the zeros
        // that allocate put there.
        records.position(records.position() + 38);
        // The 15-byte body is two shorts and an int (8 bytes) followed by the 7-byte name; the int
        // 7 matches the name's length.
        records.putShort((short) 127).putShort((short) 15).putShort((short) 129).putShort((short) 0).putInt(7);
        records.put("pic.png".getBytes());
        records.put(stream, end, stream.length - end);
        root.putStream("Workbook", records.array());
        Path file = dir.resolve("book.xls");
        Files.write(file, OleFile.toBytes(root));

        Workbook loaded = new Workbook();
        // The workbook is loaded by its path in the same folder as pic.png, where the test expects
        // the relative name in record 127 to be found.
        loaded.load(file.toString());
        ByteBuffer kept = ((PictureObject) loaded.getSheet(0).getCurrentState().getRecord(0)).getPage().getData();
        assertNotNull(kept, "the linked file is read");
        byte[] read = new byte[kept.remaining()];
        kept.get(read);
        assertArrayEquals(data, read);
    }
}
