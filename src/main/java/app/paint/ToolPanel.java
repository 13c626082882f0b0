package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;

public class ToolPanel extends OffscreenCanvas{
	
	Image iconSheet;
	Image previewImage;
	
	int headerHeight, blendMode;
	boolean active, locked, guided;
	boolean hasModeRow, allowGuide, visible;
	
	float opacity;
	int previewWidth, previewHeight;
	
	int spare;
	int toggleState;
	
	Rectangle bodyRect, eyeRect, deleteRect, insertRect, animeRect;
	Rectangle headerRect, hitRect, toggleRect, checkRect, modeRect;
	
	public ToolPanel(Component component, 
	                 int width, 
	                 int height,
	                 int style, 
	                 Color light, 
	                 Color dark, 
	                 Color border, 
	                 Image iconImage,
	                 ImageBuffer imageBuffer,
	                 boolean hasRow,
	                 boolean useGuide,
	                 StringTable messages){
		
		// width, headerHeight and height must all be set before buildPreview, which sizes the
		// preview from them.
		this.messages = messages;
		hasModeRow = hasRow;
		allowGuide = useGuide;
		this.style = style;
		iconSheet = iconImage;
		opacity = 1.0f;
        bodyRect   = new Rectangle();
        eyeRect    = new Rectangle();
        animeRect    = new Rectangle();
        deleteRect    = new Rectangle();
        insertRect    = new Rectangle();
        modeRect   = new Rectangle();
        checkRect  = new Rectangle();
        toggleRect = new Rectangle();
        headerRect = new Rectangle();
        hitRect    = new Rectangle();
		this.width = width;
        headerHeight = 20;
        this.height = height;
        active = true;
        guided = true;
        locked = true;
		// Twice the width leaves room for the preview, drawn at x = bounds.width to the right of
		// the controls.
		image    = component.createImage(this.width*2, this.height);
		graphics = image.getGraphics();
		lightColor  = light;
		darkColor = dark;
		borderColor   = border;
		toggleState = 0;
		blendMode = 0;
		this.buildPreview(imageBuffer, component);
		visible = true;
	}
	
	public void reset(){
		opacity = 1.0f;
		active = true;
		locked = true;
		guided = true;
		toggleState = 0;
		blendMode = 0;
	}
	
	public void setBlendMode(int mode){
		this.blendMode = mode;
	}
	
	public int getBlendMode(){
		return this.blendMode;
	}
	
	/**
	 * Releases the offscreen graphics and both images built here. previewImage is always set by
	 * the constructor, so it is non-null. The passed-in icon sheet is left to releaseSheet.
	 */
	protected void finalize() {
		graphics.dispose();
		image.flush();
		previewImage.flush();
	}
	
	public void releaseSheet() {
		iconSheet.flush();
	}
	
	public void buildPreview(ImageBuffer tImageBuffer, Component component){
		
		int sub = height - headerHeight;
		// One pixel is kept free on each side for the frame render draws at previewWidth+1 by
		// previewHeight+1.
		previewWidth  = width - 2;
		previewHeight = sub - 2;
		
		int sourceWidth  = tImageBuffer.width;
		int sourceHeight = tImageBuffer.height;
		
		int[] pixels = new int[previewWidth*previewHeight];
		
		// scale the buffer down to the preview size, forcing full opacity
		for(int x=0 ;x<previewWidth ;x++){
			for(int y=0 ;y<previewHeight ;y++){
				
				// Nearest-neighbour sampling. Example: with source width 400 and previewWidth 98,
				// column 97 reads source x 97*399/98 = 394.
				if(x*(sourceWidth-1)/previewWidth  <  sourceWidth && y*(sourceHeight-1)/previewHeight <  sourceHeight){
					// & binds tighter than |, so this keeps the source RGB and replaces its alpha
					// with 0xFF.
					pixels[x + y*previewWidth] =  0xFF000000 | tImageBuffer.getPixel(x*(sourceWidth-1)/previewWidth, y*(sourceHeight-1)/previewHeight)&0x00FFFFFF;
				}
				else{
					pixels[x + y*previewWidth] =  0xFFFFFFFF;
				}
			}
		}
		previewImage = component.createImage(new MemoryImageSource(previewWidth, previewHeight, pixels, 0, previewWidth));
		
	}
	
	/**
	 * Draws the preview both to g at its screen position and into the offscreen image, so the two
	 * stay in step.
	 */
	public void paintPreview(Graphics g){
		if(visible){
			g.drawImage(previewImage, bounds.x+bounds.width+1, bounds.y+headerHeight+1, null);
			graphics.drawImage(previewImage, bounds.width+1, headerHeight+1, null);
		}
	}
	
	/**
	 * Test order settles overlaps. eyeRect and animeRect share three rows, where 0 wins.
	 * checkRect lies inside modeRect, so 4 wins over 7. Codes: 0, 6, 1 and 2 for icons; 3 for any
	 * other point below the header; 5 for the toggle; 4 for the check; 7 for the mode row; -1 for
	 * no hit or a hidden panel.
	 */
	public int hitTest(Point point){
		
		if(visible){
			if(hitRect.contains(point)){
				if(eyeRect.contains(point))
					return 0;
				else if(animeRect.contains(point) && allowGuide)
					return 6;
				else if(deleteRect.contains(point))
					return 1;
				else if(insertRect.contains(point))
					return 2;
				else if(!headerRect.contains(point))
					return 3;
				else if(toggleRect.contains(point))
					return 5;
				else if(hasModeRow && checkRect.contains(point))
					return 4;
				else if(hasModeRow && modeRect.contains(point))
					return 7;
			}
		}
		return -1;
	}
	
	public void toggleActive(){
		if(active)
			active = false;
		else
			active = true;
	}
	
	public void toggleLocked(){
		if(locked)
			locked = false;
		else
			locked = true;
	}
	
	public void toggleGuided(){
		if(guided)
			guided = false;
		else
			guided = true;
	}
	
	public boolean isActive(){
		return active;
	}
	
	public boolean isGuided(){
		return guided;
	}
	
	/**
	 * Steps through the eight modes 0..7 with wraparound. A true argument steps backwards.
	 */
	public void cycleBlendMode(boolean backwards){
		
		if(backwards){
			blendMode--;
			if(blendMode < 0)
				blendMode = 7;
		}
		else{
			blendMode++;
			if(blendMode > 7)
				blendMode = 0;
		}
	}
	
	public void toggleState(){
		// Flips between 0 and 1. This holds only while toggleState is one of those two values.
		toggleState = 1 - toggleState;
	}
	
	public int getState(){
		return toggleState;
	}
	
	public void setBounds(int x, int y){
        
        // Rectangles are in screen coordinates anchored at (x, y). render subtracts bounds.x and
        // bounds.y to draw into the offscreen image.
        int sub = height - headerHeight;
        
        bounds = new Rectangle(x, y, width, height);
        bodyRect = new Rectangle(x+width/8, y+headerHeight+sub/8, width*3/4, height*3/4);
        
        eyeRect = new Rectangle(x+width/8+3, y+headerHeight+sub/8+3, 15, 15);
        animeRect = new Rectangle(x+width/8+3, y+headerHeight+sub/8+15, 15, 15);
        deleteRect = new Rectangle(x+width/8+4+14, y+headerHeight+sub/8+3, 15, 15);
        insertRect = new Rectangle(x+width/8+4+14, y+headerHeight+sub/8+3+15, 15, 15);
        headerRect = new Rectangle(x, y, width*2, headerHeight);
        
        modeRect   = new Rectangle(x+1, y+3, 71, 15);
        checkRect  = new Rectangle(x+2, y+6, 8, 8);
        toggleRect = new Rectangle(x+width+25, y+3, 21, 14);
        hitRect    = new Rectangle(x, y, width*2, height);
        
        // y == -1 marks the panel hidden. hitTest then returns -1 and paintPreview draws nothing.
        if(y == -1)
        	visible = false;
        else
        	visible = true;
	} 
	
    public void render(int state){
    	
        // State 0 draws the outer bevel one way, and any other value the other way.
        if(state == 0)
        	drawBevel(bounds, 0, null);
        else
        	drawBevel(bounds, 1, null);
        
        drawBevel(headerRect, 0, null);
        
        if(hasModeRow){
            drawBevel(modeRect, 0, null);
        	drawArrow(checkRect, 1, null);
        }
        
        drawBevel(toggleRect, 0, null);
        
        Font defaultFont = new Font("Dialog", Font.PLAIN, 10);
        graphics.setFont(defaultFont);
        graphics.setColor(Color.black);
        
        // Labels come from StringTable by fixed index. Any blend mode outside 1..7 shows the NORMAL
        // text.
        String modeString = messages.strings[11];//"NORMAL";
        
        if(blendMode==1)
        	modeString = messages.strings[12];//"AND";
        else if(blendMode==2)
        	modeString = messages.strings[13];//"SCREEN";
        else if(blendMode==3)
        	modeString = messages.strings[14];//"OVERLAY";
        else if(blendMode==4)
        	modeString = messages.strings[52];//"HARDLIGHT";
        else if(blendMode==5)
        	modeString = messages.strings[53];//"SOFTLIGHT";
        else if(blendMode==6)
        	modeString = messages.strings[54];//"ADD";
        else if(blendMode==7)
        	modeString = messages.strings[55];//"SUBTRACT";
        
        if(hasModeRow){
        	graphics.drawString(modeString, modeRect.x-bounds.x+10, modeRect.y-bounds.y+modeRect.height-5);
        }
        
        String toggleString = messages.strings[16];//"OFF";
        
        if(toggleState == 1)
        	toggleString = messages.strings[17];//"ON";
        
        graphics.drawString(toggleString, toggleRect.x-bounds.x+1, toggleRect.y-bounds.y+toggleRect.height-5);
        
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        
        int sub = height - headerHeight;
        
        graphics.setColor(Color.white);
        
        // Top corners sit 2 px right and bottom corners 2 px left, giving a slanted card behind
        // the icons.
        xPoints[0] = width/8+2;
        yPoints[0] = headerHeight+sub/8;
        
        xPoints[1] = width*7/8+2;
        yPoints[1] = headerHeight+sub/8;
        
        xPoints[2] = width*7/8-2;
        yPoints[2] = headerHeight+sub*7/8;
        
        xPoints[3] = width/8-2;
        yPoints[3] = headerHeight+sub*7/8;
        
        graphics.fillPolygon(xPoints, yPoints, 4);
        graphics.setColor(Color.black);
        graphics.drawPolygon(xPoints, yPoints, 4);
        
        // Each icon set on the sheet is a 30 px wide column chosen by style; style 2 reads x
        // 60..90. The strip at 17..30 is always drawn. The top-left 15x15 cell shows only when
        // active, and the bottom-left one only when guided and allowGuide are both true.
        graphics.drawImage(iconSheet, xPoints[0]+17, yPoints[0]+3,  xPoints[0]+30, yPoints[0]+33, 30*style+17, 0,  30+30*style,  30, null);
        
        if(active)
        	graphics.drawImage(iconSheet, xPoints[0]+0, yPoints[0]+3,  xPoints[0]+15, yPoints[0]+18, 30*style, 0,  15+30*style, 15, null);
        if(guided && allowGuide)
        	graphics.drawImage(iconSheet, xPoints[0]+0, yPoints[0]+18,  xPoints[0]+15, yPoints[0]+33, 30*style, 15,  15+30*style, 30, null);

        graphics.setColor(Color.black);
        graphics.drawRect(bounds.width, headerHeight, previewWidth+1, previewHeight+1);
        graphics.drawImage(previewImage, bounds.width+1, headerHeight+1, null);
        
    }
    
    public void setOpacity(int value){
    	// value 0 gives 1.0, 25 gives 0.5 and 50 gives 0.0. Values above 50 give a negative
    	// opacity.
    	opacity = (float)(1-(float)value*0.02);
    }

}
