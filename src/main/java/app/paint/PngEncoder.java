/*
 * Encodes a width×height array of packed RGB ints as a PNG stream: the signature, an IHDR chunk,
 * one IDAT chunk holding every row, and an IEND chunk. Each chunk is built in a buffer first, so
 * its length and CRC can be written around it. The top byte of every pixel is ignored, so alpha is
 * dropped.
 */
package app.paint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PngEncoder {
    int width;
    int height;

    public PngEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * colors must hold at least width*height values in row-major order; a shorter array throws
     * ArrayIndexOutOfBoundsException during the row loop.
     */
    public void write(int[] colors, DataOutputStream dos) throws IOException {
        // PNG signature
        dos.writeByte(137);
        dos.writeByte(80);
        dos.writeByte(78);
        dos.writeByte(71);
        dos.writeByte(13);
        dos.writeByte(10);
        dos.writeByte(26);
        dos.writeByte(10);
        // A single CRC32 is reused, and it is reset before each chunk.
        CRC32 crc = new CRC32();
        // IHDR chunk: 8-bit truecolor, no interlace
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeByte(73);
        headerOut.writeByte(72);
        headerOut.writeByte(68);
        headerOut.writeByte(82);
        headerOut.writeInt(this.width);
        headerOut.writeInt(this.height);
        headerOut.writeByte(8);
        headerOut.writeByte(2);
        headerOut.writeByte(0);
        headerOut.writeByte(0);
        headerOut.writeByte(0);
        headerOut.close();
        byte[] chunk = header.toByteArray();
        // The buffer holds the 4-byte type plus the data, but a PNG length counts only the data:
        // 17 buffered bytes are written as length 13. The CRC covers both type and data.
        dos.writeInt(chunk.length - 4);
        dos.write(chunk);
        crc.reset();
        crc.update(chunk);
        dos.writeInt((int) crc.getValue());
        // IDAT chunk: each row starts with filter type 0, followed by RGB bytes
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(73);
        image.write(68);
        image.write(65);
        image.write(84);
        // Level 9 is the strongest compression. Closing the stream does not end a deflater it was
        // given, so it is ended here.
        Deflater deflater = new Deflater(9);
        try {
            DeflaterOutputStream dfos = new DeflaterOutputStream(image, deflater);
            int idx = 0;
            for (int row = 0; row < this.height; row++) {
                // Each row starts with filter byte 0, so a row takes 1+3*width bytes; width 100
                // gives 301.
                dfos.write(0);
                for (int col = 0; col < this.width; col++) {
                    dfos.write((colors[idx] >> 16) & 255);
                    dfos.write((colors[idx] >> 8) & 255);
                    dfos.write(colors[idx] & 255);
                    idx++;
                }
            }
            // finish writes the remaining compressed data, so the buffer is complete before it is
            // read below.
            dfos.finish();
            dfos.close();
        } finally {
            deflater.end();
        }
        chunk = image.toByteArray();
        dos.writeInt(chunk.length - 4);
        dos.write(chunk);
        crc.reset();
        crc.update(chunk);
        dos.writeInt((int) crc.getValue());
        // IEND chunk
        byte[] iend = new byte[4];
        iend[0] = 73;
        iend[1] = 69;
        iend[2] = 78;
        iend[3] = 68;
        // IEND carries no data, so its length is 0 and its CRC covers only the type bytes.
        dos.writeInt(0);
        crc.reset();
        crc.update(iend);
        dos.write(iend);
        dos.writeInt((int) crc.getValue());
    }
}
