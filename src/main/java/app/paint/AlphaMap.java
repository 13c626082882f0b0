/*
 * Keeps the layer as it stood when the stroke began, plus one counter byte per pixel. The counter
 * is indexed row by row as x + y*width, and alphaAt reads it back.
 */
package app.paint;

/**
 * The selected layer as it was when the stroke began, plus one strength byte per pixel for the
 * current stroke. syncBuffers copies the layer back in and clears every strength.
 */
public class AlphaMap extends ImageBuffer {

	byte[] strengths;

	public AlphaMap(int width, int height){
		super(width, height);
		strengths = new byte[width*height];
	}

	/**
	 * Strengths are stored as bytes and read back as 0..255.
	 */
	public int getStrength(int x, int y){
		// The mask turns the signed byte back into 0..255, so a stored -1 reads as 255.
		return strengths[x + y*width] & 0xFF;
	}

	public void setStrength(int x, int y, byte value){
		strengths[x + y*width] = value;
	}

	/**
	 * Marks the pixel as touched by the stroke: its strength goes up by one, and stays at 255 once
	 * there. The pixel itself is left alone.
	 */
	public void update(int x, int y){
		if(getStrength(x, y) < 255)
			strengths[x + y*width]++;
	}

	public int alphaAt(int x, int y){
		return getStrength(x, y);
	}

	public void resize(int width, int height){
		super.resize(width, height);
		// Every count is dropped on resize, because the old indexes no longer match the new row
		// width.
		strengths = new byte[width*height];
	}

	protected void finalize(){
		strengths = null;
	}
}
