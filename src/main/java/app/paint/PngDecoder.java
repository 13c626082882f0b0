/*
 * Decodes a PNG stream into an array of ARGB ints, one per pixel in row-major order. decode checks
 * the signature, then reads chunks until IEND, verifying each CRC; it takes the size and colour
 * type from IHDR, joins all IDAT data and keeps PLTE for indexed images. The joined data is
 * inflated and read one row at a time. Each row is unfiltered against the previous one by
 * unfilterRow and spread into the pixels field by unpackRow, which reads the header fields;
 * interlaced images go through seven Adam7 passes instead. A last step turns grey levels and
 * palette indices into opaque colours.
 */
package app.paint;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

public class PngDecoder
{
	int width=0;
	int height=0;
	int interlace=0;
	int bitDepth=1;
	int dataSize=0;
	int colorType=0;
	int bytesPerPixel=3;
	byte[] palette=null;
	int[] pixels;
	int bitsPerPixel;
	/**
	 * Text of the failure, set before most exceptions that decode throws; an unknown filter type
	 * leaves it unchanged.
	 */
	String errorMessage;
	/**
	 * Bytes per whole pixel, at least 1. It is both the filters' distance to the left neighbour
	 * and the per-pixel factor of the count given to unpackRow.
	 */
	private int rowBytes;
	// Adam7 passes: first column, first row, column step and row step of each.
	static final int[][] ADAM7 = { {0, 4, 0, 2, 0, 1, 0}, {0, 0, 4, 0, 2, 0, 1}, {8, 8, 4, 4, 2, 2, 1}, {8, 8, 8, 4, 4, 2, 2} };
	
	public PngDecoder()
	{
		width=0;
     	height=0; 
     	interlace=0;
     	bitDepth=8;
		dataSize=0;
	}


	/**
	 * Reads the whole image and returns width*height ARGB values. It throws IOException on a bad
	 * signature, CRC, size, filter type or palette, and EOFException when the data ends early; the
	 * given stream is not closed here.
	 */
	public int [] decode( InputStream inputstream ) throws IOException
	{
		
		int i;
		boolean eofFound=true;
		
		DataInputStream rd=new DataInputStream( inputstream );
		
		// check file signature (see [PNG: File structure])
        if (rd.readLong() != 0x89504e470d0a1a0aL) {
        	errorMessage="PNG signature error!";
            throw new IOException("PNG signature error!");
        }
        
        
        ByteArrayOutputStream bas=new ByteArrayOutputStream();

       
        
        while(eofFound==true)
        {
        
        	try
        	{
        
			        // read next chunk
			        int length=rd.readInt();
			        // readInt is signed, so a declared length of 2^31 or more arrives negative and
			        // is refused.
			        if (length < 0) {
			        	errorMessage="too long";
			            throw new IOException("too long");
			        }
			        byte[] chunkTypeBin=new byte[4];
			        rd.readFully(chunkTypeBin);
			        byte[] data=readChunkData(rd, length);
			        // don't forget to verify CRC
			        long expectedCrc = rd.readInt() & 0xffffffffL;
			        // verify CRC (see [PNG: CRC])
			        CRC32 calculatedCrc = new CRC32();
			        // The CRC covers the four type bytes and the data, but not the length field.
			        calculatedCrc.update(chunkTypeBin);
			        calculatedCrc.update(data);
			        if (calculatedCrc.getValue() != expectedCrc)
			        {
			        	errorMessage="corrupted";
			            throw new IOException("corrupted");
			        }
			        // Chunk types not matched below are skipped once their CRC has passed; this
			        // includes PLTE when IHDR has not set colour type 3.
			        String chunkType=new String(chunkTypeBin,"UTF8");
			        
			        	
			
			        if ( chunkType.equals("IHDR") ) {
			            //process header chunk (see [PNG: Chunk specifications])
			            long w=0;
			            // Width and height are big-endian: bytes 00 00 01 2C give 300. A first
			            // byte of 0x80 or more turns the value negative, which the size check
			            // after the loop rejects.
			            for (i=0 ; i<4 ; i++) w+=(data[i]&0xff)<<((3-i)*8);
			            width=(int) w;
			 
			            long h=0;
			            for (i=0 ; i<4 ; i++) h+=(data[4+i]&0xff)<<((3-i)*8);
			            height=(int) h;
			 
			            interlace=((short) data[12])&0xff;
			            bitDepth=((short) data[8])&0xff;  // pixelsize
			            colorType=((short) data[9])&0xff;  // color type
			            
			            
			            dataSize=(width*height*bitDepth)/8;
			            // other params: compMeth (data[10]), filterMeth(data[11])
			            
			            switch( colorType ) 
			            {
			            	case 0: 
			            		bytesPerPixel=1;
			            		break;
			            		
			            	case 2: 
			            		bytesPerPixel=3;
			            		break;
			            		
			            	case 3: 
			            		bytesPerPixel=1;
			            		break;
			            		
			            	case 4: 
			            		bytesPerPixel=2;
			            		break;
			            		
			            	case 6: 
			            		bytesPerPixel=4;
			            		break;
			            }
			            
			        }
			        else if( chunkType.equals("IDAT") ) 
			        {
			        	// process data chunk
			            bas.write(data);
			        }
			        else if ( (chunkType.equals("PLTE")) &&(colorType==3) )
			        {
			        	palette=new byte[ length ];
			        	for (i=0 ; i<length ; i++) palette[i]=data[i];
			        }
			        else if ( chunkType.equals("IEND") )
			        {
			        	eofFound=false;
			        }

        	}
        	catch(EOFException ex)
        	{
        		// The stream ended before IEND: a chunk is cut short.
        		errorMessage="truncated";
        		throw ex;
        	}
        	catch( Exception ex)
        	{
        		throw ex;
        	}
        	
        }
        
        // All IDAT data is joined first because the compressed stream may be split across chunks
        // at any byte.
        bas.flush();     // so now it holds data from all IDAT chunks
        
        if (width <= 0 || height <= 0) {
        	errorMessage="invalid image size";
        	throw new IOException("invalid image size");
        }
        // The product is taken in longs so that 50000×50000, which is 2.5 billion, is refused
        // instead of wrapping.
        long pixelCount = (long) width * (long) height;
        if (pixelCount > Integer.MAX_VALUE) {
        	errorMessage="image too large";
        	throw new IOException("image too large");
        }
        dataSize = (int) pixelCount;
        
        pixels=new int[ dataSize ];
        
        DataInputStream inf =new DataInputStream(new BufferedInputStream(new InflaterInputStream(new ByteArrayInputStream(bas.toByteArray())))); 
        
        // bitsPerPixel examples: 8-bit RGB gives 24, 16-bit RGBA gives 64, and 2-bit indexed gives
        // 2.
        switch(colorType)
        {
        	case 0: // greyscale
        	case 3: // indexed colored
        		this.bitsPerPixel = this.bitDepth;
        		break;
        		
        		
        	case 2: // Truecolour
        		this.bitsPerPixel = 3*this.bitDepth;
        		break;
        			
        	case 4: // greyscale with alpha
        		this.bitsPerPixel = this.bitDepth << 1;
      			break;
      			
      		case 6: // truecolor with alpha
      			this.bitsPerPixel = this.bitDepth << 2;
      			break;
        }
        
        // Rounds up to whole bytes: 24 bits gives 3, 64 gives 8, and any depth under 8 gives 1.
        this.rowBytes = (this.bitsPerPixel + 7) >> 3;
        if ((long) this.width * rowBytes > Integer.MAX_VALUE) {
        	errorMessage="image too large";
        	throw new IOException("image too large");
        }
        // For depths under 8 this equals the width, because unpackRow then counts pixels;
        // otherwise it is the row's byte count, for example 12 for 8-bit RGB of width 4.
        int bytesPerRow = this.width * rowBytes;
        // Filtered bytes per line without the filter byte: 1-bit grey of width 10 needs 2, and
        // 16-bit RGB of width 4 needs 24.
        int len = (this.width * this.bitsPerPixel + 7) >> 3;
        byte[] rawrow = new byte[len]; // coming from inflate
        int[] row = new int[len]; // after unfilterRow
        // Stays null for the first line so the filters treat the row above as absent.
        int[] b = null; // previous row
        int[] c=new int[ len ];   // now row

        int index = 0; // index to pixel

        // decode (=(un)filter) rows
      
        if (this.interlace == 1)
        {
        	// Adam7: seven passes, each a small image of its own rows filtered on their own, whose
        	// pixels are spread over the picture from (x0, y0) in steps of (dx, dy).
        	int[] picture = pixels;
        	for (int pass = 0; pass < 7; pass++)
        	{
        		int x0 = ADAM7[0][pass], y0 = ADAM7[1][pass], dx = ADAM7[2][pass], dy = ADAM7[3][pass];
        		// Counts the pass's columns, rounding up. Width 10 gives 2 columns (0 and 8) in
        		// pass 0 and 1 column (4) in pass 1. Width 1 gives 0 in pass 1, and such an empty
        		// pass reads no rows.
        		int passWidth = (this.width - x0 + dx - 1) / dx;
        		int passLen = (passWidth * this.bitsPerPixel + 7) >> 3;
        		// Null at the start of every pass, because each pass's first row is filtered with
        		// no row above; a fresh passRow per row keeps it intact.
        		int[] above = null;
        		for (int y = y0; passWidth > 0 && y < this.height; y += dy)
        		{
        			int[] passRow = new int[passLen];
        			int phase = inf.read();
        			inf.readFully(rawrow, 0, passLen);
        			if (!unfilterRow( rawrow, passRow, above, phase, Math.min(this.rowBytes, passLen)))
        			{
        				throw new IOException("Unknown filter type");
        			}
        			// unpackRow writes only into the pixels field, starting at index 0. So the
        			// field points at a pass-sized array for this row, and the values are then
        			// copied to column x0 + k*dx of row y in picture.
        			pixels = new int[passWidth];
        			unpackRow( passRow, 0, passWidth * rowBytes );
        			for (int k = 0; k < passWidth; k++) picture[y * this.width + x0 + k * dx] = pixels[k];
        			above = passRow;
        		}
        	}
        	pixels = picture;
        }

        for (int line = 0; this.interlace != 1 && line < this.height; line++) 
        {			

			int phase=inf.read();
			
			inf.readFully(rawrow);
	
			if (!unfilterRow( rawrow, row, b, phase, Math.min(this.rowBytes, row.length)))
			{
				throw new IOException("Unknown filter type");
			}
	        
           unpackRow( row, index, bytesPerRow );
           
            // The finished row becomes b for the next line and the spare c buffer takes its place.
            // The two buffers alternate, so b is not overwritten while it is still needed.
            b = row;

            // back-swapping
            int[] h = c;
            c = row;
            row = h;

            index += this.width;
        }

        // Truecolour is made opaque here; RGBA and grey with alpha already carry alpha from
        // unpackRow.
        if( (colorType==2) || (colorType==6) )
        {
        	if(colorType==2)
	        {
	        	 for(i=0 ; i<pixels.length ; i++) 
				 {
	        		 pixels[i]=pixels[i]|0xff000000;
				 }
	        }
	   
        }
        else  if(colorType==3)
        {
        	if(palette==null)
        	{
        		errorMessage="missing palette";
        		throw new IOException("missing palette");
        	}
        	for(int k=0; k<pixels.length; k++)
        	{
        		// Each entry needs three palette bytes: a 2-entry palette has 6 bytes, so index 2,
        		// which needs byte 8, is refused. Masking with 0xff brings 8-bit indices back to
        		// 0..255, since unpackRow stores them as signed bytes.
        		if(3*(pixels[k]&0xff)+2 >= palette.length)
        		{
        			errorMessage="palette index out of range";
        			throw new IOException("palette index out of range");
        		}
        		pixels[k]=0xff000000 |
        			(((int)palette[ 3*(pixels[k]&0xff) +0 ])&0xff)<<16 |
        			(((int)palette[ 3*(pixels[k]&0xff) +1 ])&0xff)<<8 |
        			((int)palette[ 3*(pixels[k]&0xff) +2 ])&0xff;
        	}
        }
        else if(colorType==0)
        {
        	// unpackRow keeps only the high byte of a 16-bit sample, so it scales as 8-bit; the
        	// field stays 8 afterwards.
        	if (bitDepth==16) bitDepth=8;
        	int gr;
        	for(int k=0; k<pixels.length; k++)
        	{
        		if(colorType==0)
        		{
	        		// Stretches the sample to 0..255: a 1-bit value of 1 gives 255, a 4-bit value
	        		// of 5 gives 5*255/15 = 85, and 8-bit values pass unchanged.
	        		gr=((int)(pixels[k]&0xff))*255/((1<<bitDepth)-1);  // scaled to 0..255
	        		pixels[k]=0xff000000 | (gr<<16) | (gr<<8 ) | gr;
        		}
        	} 
        }

        inf.close();
        return pixels;
	

	}
	
    /**
     * Turns one unfiltered row into values in pixels, starting at index, with the layout chosen by
     * colorType and bitDepth. For depths under 8, n counts pixels and the values are raw grey
     * levels or palette indices. Otherwise n counts bytes, and truecolour and grey with alpha are
     * built into ARGB here; 16-bit samples keep only their high byte.
     */
    private void unpackRow( int row[], int index, int n ) {
        switch( colorType ) {
        	case 0: // greyscale
        	case 4: // grey + alpha
        		if(colorType==0)
				{
		        	switch( bitDepth )
					{
						case 1: { // 1bit grey
							// shiftval starts at 0, so the first pixel loads row[0] at shift 7.
							// Pixels go from the top bit down and every eighth one loads the next
							// byte, so 0xA0 gives 1, 0, 1, 0, 0, 0, 0, 0.
							int shiftval = 0;
							int actual = row[ 0 ];
							for ( int i = 0; i < n; ++i, ++index ) {
								if ( shiftval != 0 ) --shiftval;
								else {
									shiftval = 7;
									actual = row[ i >> 3 ];
								}
								pixels[ index ] =  (actual >> shiftval & 0x01);
							}
							break;
						}
						case 2: { // 2bit greyscale
							int shiftval = 0;
							int actual = row[ 0 ];
							for ( int i = 0; i < n; ++i, ++index ) {
								if ( shiftval != 0 ) shiftval -= 2;
								else {
									shiftval = 6;
									actual = row[ i >> 2 ];
								}
								pixels[ index ] = (int)( (actual >> shiftval) & 0x03 );
							}
							break;
						}
						case 4: { // 4bit grey
							int shiftval = 0;
							int actual = row[ 0 ];
							for ( int i = 0; i < n; ++i, ++index ) {
								// Alternates between the high and the low nibble: byte 0x5C gives
								// 5, then 12.
								if ( shiftval != 0 ) shiftval = 0;
								else {
									shiftval = 4;
									actual = row[ i >> 1 ];
								}
								pixels[ index ] = (int)( (actual >> shiftval)&0x0f );
							}
							break;
						}
						case 8: { // 8bit grey
							for ( int i = 0, d = 0; i < n; ++i, ++index )
								pixels[ index ] = (byte) row[ d++ ];
							break;
						}
						case 16: { // 16bit grey
							// Steps two bytes per pixel and keeps the first, the high byte of the
							// big-endian sample.
							for ( int i = 0; i < n; i += 2,++index )
								pixels[ index ] = row[ i ];
							break;
						}
					}
        		}
        		
        		else if (colorType==4)
        		{
        			  if ( bitDepth == 8 ) {
          			for ( int i = 0; i < n; ) {
          				int grey = row[ i++ ];
          				// Grey comes first, then alpha; alpha goes to the top 8 bits and grey into
          				// each colour channel.
          				pixels[ index ] = row[ i++ ] << 24 | grey << 16 | grey << 8 | grey;
          				++index;
          			}
          		} else {
          			for ( int i = 0; i < n; ) {
          				pixels[ index ] = row[ i+2 ] << 24 | row[ i ] << 16 | row[ i ] << 8 | row[ i ];
          				i += 4;
          				++index;
          			}
          		}
        		}
        		break;
        	case 2: // truecolour
        		if ( bitDepth == 8 ) {
        			for ( int i = 0; i < n; ) {
					pixels[ index ] = (int) row[ i++ ] << 16 | (int) row[ i++ ] << 8 |
						(int) row[ i++ ];
					++index;

        			}
				} else {
        			for ( int i = 0; i < n; )
        			{
        				// Six bytes per pixel, taking the high bytes of red, green and blue at i,
        				// i+2 and i+4; decode adds alpha later.
        				pixels[ index ] = (int) row[ i ] <<  16 | (int) row[ i+2 ] << 8|(int) row[ i+4 ];
        				i += 6;
        				++index;
        			}
        		}
				break;
				
        		
            case 3: // indexed colored
				switch( bitDepth ) 
    		   	{
                		case 1: { // 1bit indexed
                			int shiftval = 0;
					int actual = row[ 0 ];
					for ( int i = 0; i < n; ++i, ++index ) {
						if ( shiftval != 0 ) --shiftval;
						else {
							shiftval = 7;
							actual = row[ i >> 3 ];
						}
						pixels[ index ] = (byte)( (actual >> shiftval) & 0x01 );
					}
					break;
				}

				case 2: { // 2bit indexed
					int shiftval = 0;
					int actual = row[ 0 ];
					for ( int i = 0; i < n; ++i, ++index ) {
						if ( shiftval != 0 ) shiftval -= 2;
						else {
							shiftval = 6;
							actual = row[ i >> 2 ];
						}
						pixels[ index ] = (byte)( (actual >> shiftval) & 0x03 );
					}
					break;
				}
				case 4: { // 4bit indexed
					int shiftval = 0;
					int actual = row[ 0 ];
					for ( int i = 0; i < n; ++i, ++index ) {
						if ( shiftval != 0 ) shiftval = 0;
						else {
							shiftval = 4;
							actual = row[ i >> 1 ];
						}
						pixels[ index ] = (byte)( (actual >> shiftval) & 0x0f );
					}
					break;
				}
        		case 8: { // 8bit indexed
        			for ( int i = 0, d = 0; i < n; ++i, ++index )
        				pixels[ index ] = (byte) row[ d++ ];
        			break;
        		}
        	}
        	break;
        		
        	
        	case 6: // truecolour &&  alpha
    		if ( bitDepth == 8 ) {
    			for ( int i = 0; i < n; ) {
				
    				
    				
					pixels[ index ] = 	((int) row[i++]) << 16 | 
										((int) row[i++]) << 8 |
										((int) row[i++]) |
										((int) row[i++]) <<24;
    				
					++index;

    			}
			} else {
    			for ( int i = 0; i < n; )
    			{
    				pixels[ index ] = (int) row[ i ] << 16 | (int) row[ i+2 ] << 8 | (int) row[ i+4 ] | (int)row[i+6]<<24;
    				i += 8;
    				++index;
    			}
    		}
			break;
        		
        	
        }
    }
	
    /**
     * Reads exactly length bytes in pieces of at most 8192, so the buffer grows only with data
     * actually read rather than with the declared length. It throws EOFException if the stream
     * ends first, and a zero length gives an empty array.
     */
    private static byte[] readChunkData(DataInputStream in, int length) throws IOException
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    	byte[] buf = new byte[8192];
    	int remaining = length;
    	while (remaining > 0)
    	{
    		int r = in.read(buf, 0, Math.min(buf.length, remaining));
    		if (r < 0) throw new EOFException();
    		out.write(buf, 0, r);
    		remaining -= r;
    	}
    	return out.toByteArray();
    }
	
    /**
     * Undoes filter type fm on rawrow into cr. pr is the unfiltered row above (null for the first
     * row), and abpp is the byte distance to the same channel of the pixel to the left. Neighbours
     * that do not exist count as 0, every result is 0..255, and an unknown filter type returns
     * false.
     */
    private boolean unfilterRow(
		final byte[] rawrow, final int[] cr, final int[] pr, final int fm,
		final int abpp
	)
    {
    	final int len = cr.length;
        int i = 0;

        switch ( fm ) {
			case 0: // rcand, no reference to any other pixel
				for ( ; i < len; ++i ) cr[ i ] = 255 & rawrow[ i ];
				break;
			case 1: // rcsub - reference to the pixel to the left
				// fill (=1.) abpp(=bytes per pixel) values
				for ( ; i < abpp; ++i )
				{
					cr[ i ] = 255 & rawrow[ i ];
				}
				// fill (=2.) rest of row
				for ( ; i < len; ++i )
				{
					// Adding signed bytes and masking with 255 gives the sum modulo 256, as the
					// filter needs.
					cr[ i ] = 0xff  & (rawrow[ i ] + cr[ i - abpp ]);
				}
				break;
			case 2: // rcup
				if ( pr != null )
				{
					for ( ; i < len; ++i )
					{
						cr[ i ] = 255 & ( pr[ i ] + rawrow[ i ] );
					}
					break;
				}
				// With no row above, Up adds zero and the row is copied as stored.
				for ( ; i < len; ++i )
				{
					cr[ i ] = 255 & rawrow[ i ];
				}
				break;
			case 3: // rcavg
				// Adds the floor of the mean of the left and upper bytes. For the first abpp bytes
				// that is half the byte above; without a row above it is half the left byte.
				if ( pr != null )
				{
					for ( ; i < abpp; ++i )
					{
						cr[ i ] = 255 &((pr[ i ] >> 1) + rawrow[ i ]);
					}
					for ( ; i < len; ++i ) {
						cr[ i ] = 255 &(((255 & rawrow[ i ]) + ((pr[ i ] + cr[ i - abpp ]) >> 1)));
					}
					break;
				}
				// first row: no row above
				for ( ; i < abpp; ++i )
				{
					cr[ i ] = 255 & rawrow[ i ];
				}
				for ( ; i < len; ++i ) {
					cr[ i ] = 255 &((cr[ i - abpp ] >> 1) + rawrow[ i ]);
				}
				break;
			case 4: // rcPaeth
				if ( pr != null )
				{
					for ( ; i < abpp; ++i )
					{
						// For the first pixel a and c are 0, so Paeth picks the byte above.
						cr[ i ] = 255 & ((int) rawrow[ i ] + (int) pr[ i ] );
					}
					for ( ; i < len; ++i )
					{
						int a = cr[ i - abpp ];      // a = bytes pixel to the left
						int b = pr[i];                   // above
						int cc = pr[ i - abpp ];     // above pixel to the left

						int pc = a + b - cc;     // Paeth estimate

						int pa = pc > a ? pc - a : a - pc;  // differences of all
						int pb = pc > b ? pc - b : b - pc;  // estimates
						pc  = pc > cc ? pc - cc : cc - pc;
						int pp;          // the most accurate of estimates
						// Picks the neighbour nearest to a + b - c, with ties going to a, then b.
						// For example, a=10, b=20, c=15 gives estimate 15 and distances 5, 5 and
						// 0, so c is used.
						if ( pa <= pb && pa <= pc )
						{
							pp = a;
						} else if ( pb <= pc )
						{
							pp = b;
						} else
						{
							pp = cc;
						}

						cr[ i ] = 255 & (rawrow[ i ] + pp );
					}
					break;
				}
				// first row: no row above
				for ( ; i < abpp; ++i )
				{
					cr[ i ] = 255 & rawrow[ i ];
				}
				for ( ; i < len; ++i )
				{
					// With no row above, b and c are 0, so Paeth always picks the left byte, the
					// same as Sub.
					cr[ i ] = 255 & (cr[ i - abpp ] + rawrow[ i ]);
				}
				break;
			default: {
				return false;
			}
        }
        return true;
	}
}
