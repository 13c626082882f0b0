/*
 * Packs bit fields of up to 24 bits, most significant bit first, into bytes on the wrapped stream,
 * and writes a zero byte after each 0xFF byte made from those bits. Whole-byte writes and close
 * first pad any pending partial byte with 1 bits.
 */
package app.paint;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitOutputStream extends FilterOutputStream
{
  /**
   * Pending bits sit in the low bitCount bits, and bits above them are ignored.
   */
  private int bitBuffer = 0;
  private int bitCount = 0;
  
  public BitOutputStream(OutputStream out)
  {
    super(out);
  }
  
  public void write(int b) throws IOException
  {
    padToByte();
    out.write(b);
  }
  
  public void writeBits(int val, int numBits) throws IOException
  {
    // At most 7 bits are pending between calls, so 7 + 24 = 31 bits still fit in the int.
    if (numBits > 24)
    {
      throw new IOException();
    }
    bitBuffer <<= numBits;
    int i = 32 - numBits;
    // The shift pair keeps only the low numBits bits of val; for example, with numBits 3 it keeps
    // val & 7.
    bitBuffer |= val << i >>> i;
    bitCount += numBits;
    flushBytes();
  }
  
  private void flushBytes() throws IOException
  {
    while (bitCount >= 8)
    {
      int i = (bitBuffer >> (bitCount -= 8)) & 255;
      out.write(i);
      // every 0xFF byte is followed by a stuffed zero byte
      if (i == 255) out.write(0);
    }
  }
  
  private void padToByte() throws IOException
  {
    // fill the partial byte with 1 bits
    if (bitCount % 8 > 0)
    {
      // With 3 bits pending, the buffer shifts by 5, ORs in 255 >>> 3 = 31 (five 1 bits), and
      // bitCount becomes 8.
      bitBuffer <<= (8 - (bitCount % 8));
      bitBuffer |= 255 >>> (bitCount % 8);
      bitCount += (8 - (bitCount % 8));
    }
    flushBytes();
  }
  
  public void close() throws IOException
  {
    padToByte();
    out.close();
  }
  
}
