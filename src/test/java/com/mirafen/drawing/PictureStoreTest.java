package com.mirafen.drawing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import com.mirafen.GRObject;
import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;

import org.junit.jupiter.api.Test;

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
        Sheet loadedLayer = loaded.getSheet(0).getCurrentState();
        assertEquals(1, loadedLayer.getRecordCount());
        PictureData picture = ((PictureObject) loadedLayer.getRecord(0)).getPage();
        assertNotNull(picture, "the loaded object keeps its picture");
        ByteBuffer kept = picture.getData();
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
        picture.loadStream(new SequenceInputStream(new ByteArrayInputStream(data, 0, 20),
            new ByteArrayInputStream(data, 20, data.length - 20)));
        ByteBuffer kept = picture.getPage().getData();
        byte[] read = new byte[kept.remaining()];
        kept.get(read);
        assertArrayEquals(data, read);
    }
}
