/*
 * Holds an image as one row-major int array of packed ARGB pixels, indexed x + y*width, with alpha
 * in the top byte. The constructors create a blank transparent buffer, copy a raw array, or copy
 * another buffer, and resize throws away the old contents. setPixel and setPixelArgb write single
 * pixels, while getPixel, getChannel and getAlpha read and unpack them.
 */
package app.paint;

import java.awt.Color;

public class ImageBuffer {
	
	int[]   pixels = null;
	int     width  = 0;
	int     height = 0;

	public ImageBuffer(int width, int height){
		pixels = new int[width*height];
		this.width  = width;
		this.height = height;
		
		for(int i=0 ;i<width*height ;i++){
			pixels[i] = 0x00FFFFFF; //set transparency value
		}
	}
	
	/**
	 * Makes every pixel opaque white, unlike the transparent white that the constructors and
	 * resize write.
	 */
	public void fill(){
		for(int i=0 ;i<width*height ;i++){
			pixels[i] = 0xFFFFFFFF;
		}
	}
	
	public void resize(int width, int height){
		
		pixels = new int[width*height];
		this.width  = width;
		this.height = height;
		
		for(int hcount=0 ;hcount<height ;hcount++){
			for(int wcount=0 ;wcount<width ;wcount++){
				pixels[wcount + hcount*width] = 0x00FFFFFF; //set transparency value
			}
		}
	}
	
	public ImageBuffer(int width, int height, int[] tPixels){
		
		pixels = new int[width*height];
		this.width  = width;
		this.height = height;
		
		// tPixels must hold at least width*height values, and only that many are copied.
		for(int i=0 ;i<width*height ;i++){
			pixels[i] = tPixels[i];
		}
	}
	
	public ImageBuffer(ImageBuffer imageBuffer){
		
		int sourceWidth  = imageBuffer.width;
		int sourceHeight = imageBuffer.height;
		
		pixels = new int[sourceWidth*sourceHeight];
		this.width  = sourceWidth;
		this.height = sourceHeight;
		
		for(int wcount=0 ;wcount<sourceWidth ;wcount++){
			for(int hcount=0 ;hcount<sourceHeight ;hcount++){	
				pixels[wcount + hcount*width] = imageBuffer.getPixel(wcount, hcount);
			}
		}
	}
	
	public void setPixel(int x, int y, Color color){
		// Example: Color(255, 0, 0, 128) packs to 0x80FF0000.
		pixels[x + y*width] =  color.getAlpha()<<24 |
		                       color.getRed()<<16   |
		                       color.getGreen()<<8  |
		                       color.getBlue();
		
	}

	public int getPixel(int x, int y){
		return pixels[x + y*width];
	}
	
	/**
	 * target 0, 1 and 2 give red, green and blue in the range 0..255, and any other value gives 0.
	 */
	public float getChannel(int x, int y, int target){
		
		if(target==0)
		    return (pixels[x + y*width]>>16) & 0xFF;
		else if(target==1)
		    return (pixels[x + y*width]>>8) & 0xFF;
		else if(target==2)
		    return pixels[x + y*width] & 0xFF;
		
		return 0.0f; 
	}
	
	public float getAlpha(int x, int y){
		// Scaled to 0..1, unlike getChannel, so an alpha of 128 gives about 0.502.
		return (float)((pixels[x + y*width]>>24) & 0xFF)/255;
	}
	
	public void setPixelArgb(int x, int y, int value){
		pixels[x + y*width] =  value;
	}

	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}

}
