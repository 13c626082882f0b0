/*
 * Records painting, selection and layer actions as a byte stream and replays them against the
 * applet. While recording, each write method calls beginOp, lets flushState append a parameter
 * entry for every pen or mask setting that changed, then appends a marker, the operands and a
 * closing end pair, leaving writePos on that pair so the next operation overwrites it. A byte of
 * -128 followed by a nonzero opcode starts an entry; putByte turns a data byte of -128 into -128
 * followed by 0 and readByte skips that 0, which keeps markers and literals apart. finishRecording
 * copies the buffer into script and resets the board, then playStep replays one operation per
 * call, applying the parameter entries before it, while findPreviousOp and findNextOp move
 * writePos for undo and redo.
 */
package app.paint;

import java.awt.Point;

public class ScriptRecorder {

    /**
     * The applet whose board, tool settings, toolbars and commands are read while recording and
     * driven during playback.
     */
    PaintApplet ctx;
    /**
     * Filled only by finishRecording, as an exact-length copy of buffer that ends in the end pair;
     * readPos indexes it.
     */
    byte[] script; //the one for playback
    /**
     * Starts at 1000 bytes and doubles in putMarker or putByte when a write reaches its last byte;
     * load replaces it with a copy of the given stream.
     */
    byte[] buffer; //the one to act as recipient for rec
    /**
     * readPos walks script during playback; writePos is the write cursor in buffer and, between
     * operations, rests on the -128 of the trailing end pair.
     */
    int readPos, writePos;
    /**
     * opCount rises with beginOp and during redo, falls during undo and is rebuilt by load;
     * finishRecording moves it into savedOpCount and zeroes it.
     */
    int opCount, savedOpCount;
    /**
     * Incremented by playStep for each entry it handles other than the end pair, with parameter
     * entries taken back out; resetLoad sets it to opCount.
     */
    int stepCount;
    /**
     * Position of the two count bytes reserved by beginStroke; patchLength fills them in and sets
     * this to -1.
     */
    int lengthMark;
    /**
     * writePair counts only pairs that are not both zero, and counts them even when state stops
     * the write.
     */
    int dataLength;   //how many * 2 #'s came after write mark for given operation; used to rewrite length when op finished
    int lengthDelta;
    int lastLength;
    int mode;
    /**
     * Values last written to the stream, compared in flushState; -1 forces the next write.
     * lastColor holds RGB without alpha.
     */
    int lastPen, lastColor;
    /**
     * Per-pen caches indexed by pen number, like lastWidths, lastHeights and lastAngles below, all
     * sized from ctx.toolCount, so each pen keeps its own last alpha, width, height and angle.
     */
    int []lastAlphas;
    int lastDensity, lastWater, lastAntiAlias, lastAirWater, lastIncrement, lastInterval, lastPaintMode, lastEraseMode;
    int []lastWidths;
    int []lastHeights;
    int []lastAngles;
    /**
     * One entry per mask slot: the RGB last written, or -1 for an unchecked slot or after a reset.
     */
    int []lastMaskSlots;
    int maskSlotCount;
    int lastMaskMode;
    /**
     * 0 idle, 1 draw, 2 copy, 3 move, as set by the setMode methods and mirrored into
     * ctx.board.recorderState; the recording methods write only while it is below 4.
     */
    int state;
    /**
     * Name of the entry playStep handled last; an exception prefixes it with "E!".
     */
    String currentName;
    /**
     * Passed to the applet's drag, move and render calls during playback, and gates flushToScreen
     * in readText and the preview in readFreehand; the constructor sets it true.
     */
    boolean enabled;

    /**
     * Opcodes follow a -128 marker byte and OP_END closes every operation. None of them is 0,
     * because -128 followed by 0 stands for a literal -128 data byte.
     */
    final static byte OP_END=96;
    final static byte OP_FREEHAND=1;
    final static byte OP_LINE=2;
    final static byte OP_RECT=3;
    final static byte OP_CIRCLE=4;
    final static byte OP_BOX_FILL=5;
    final static byte OP_CIRCLE_FILL=6;
    final static byte OP_BEZIER=7;
    final static byte OP_SPLINE=8;
    final static byte OP_BUCKET=9;
    final static byte OP_COPY=10;
    final static byte OP_UPDOWN=11;
    final static byte OP_RIGHTLEFT=12;
    final static byte OP_MOVE=13;
    final static byte OP_TEXT=14;
    final static byte OP_MARQUEE=15;
    final static byte OP_LASSO=16;
    final static byte OP_WAND=17;
    final static byte OP_ROTATE=18;
    final static byte OP_M_CANCEL=19;
    final static byte OP_M_RESUME=20;
    final static byte OP_M_REVERSE=21;
    final static byte OP_PASTE=22;

    /**
     * Entry 0, "END", is the name used whenever playback stops; the rest are indexed directly by
     * tool opcode 1..22, so the order must follow the OP_ values, and OP_PASTE (22) maps to the
     * empty last entry.
     */
    final static String [] TOOL_NAMES={"END", "Freehand", "Line", "Rectangle", "Circle", "Box Fill", "Circle Fill", "Bezier", "Spline", "Bucket", "Copy", "Updown", "Rightleft", "Move", "Text", "Marquee", "Lasso", "Wand", "Rotate", "M_Cancel", "M_Resume", "M_Reverse", ""};
    /**
     * Indexed by opcode minus 32: layer opcodes 32..43 take entries 0..11 and OP_CLEAR (48) takes
     * entry 16; entries 12..15 are blank fillers.
     */
    final static String [] LAYER_NAMES={"L_Select", "L_New", "L_Delete", "L_Eye", "L_Mode", "L_On", "L_Anime", "L_Alpha", "L_Up", "L_Down", "L_Join", "L_Copy", "", "", "", "", "Clear"};
    /**
     * Indexed by opcode minus 80, in the same order as OP_PARAM_TYPE through OP_PARAM_ANTI.
     */
    final static String [] PARAM_NAMES={"P_Type", "P_Color", "P_Dense", "P_Mode", "P_Width", "P_Height", "P_Angle", "P_Mask", "P_MaskMode", "P_EMode", "P_INTERVAL", "P_WATER", "P_AIRWATER", "P_INCREMENT", "P_ANTI"};
    /**
     * Of these, SELECT, EYE, MODE, ON, ANIME and ALPHA are counted but stepped over by undo and
     * redo, never stopped on.
     */
    final static byte OP_LAYER_SELECT=32;
    final static byte OP_LAYER_NEW=33;
    final static byte OP_LAYER_DELETE=34;
    final static byte OP_LAYER_EYE=35;
    final static byte OP_LAYER_MODE=36;
    final static byte OP_LAYER_ON=37;
    final static byte OP_LAYER_ANIME=38;
    final static byte OP_LAYER_ALPHA=39;
    final static byte OP_LAYER_UP=40;
    final static byte OP_LAYER_DOWN=41;
    final static byte OP_LAYER_JOIN=42;
    final static byte OP_LAYER_COPY=43;

    final static byte OP_CLEAR=48;

    /**
     * Parameter opcodes are written by flushState, replayed by applyParamOp, and left out of the
     * operation counts in load, findPreviousOp and findNextOp.
     */
    final static byte OP_PARAM_TYPE=80;
    final static byte OP_PARAM_COLOR=81;
    final static byte OP_PARAM_DENSE=82;
    final static byte OP_PARAM_MODE=83;
    final static byte OP_PARAM_WIDTH=84;
    final static byte OP_PARAM_HEIGHT=85;
    final static byte OP_PARAM_ANGLE=86;
    final static byte OP_PARAM_MASK=87;
    final static byte OP_PARAM_MASK_MODE=88;
    final static byte OP_PARAM_EMODE=89;
    final static byte OP_PARAM_INTERVAL=90;
    final static byte OP_PARAM_WATER=91;
    final static byte OP_PARAM_AIRWATER=92;
    final static byte OP_PARAM_INCREMENT=93;
    final static byte OP_PARAM_ANTI=94;

    /**
     * Drops the applet and buffer references when the recorder is finalized.
     */
    protected void finalize() {
        ctx=null;
        script=null; buffer=null;
    }
    /**
     * Most caches start at -1 so the first flushState writes those settings; lastColor starts at
     * 255 and lastMaskMode keeps its default 0. Both byte arrays start at 1000 bytes with both
     * cursors at 0.
     */
    public ScriptRecorder(PaintApplet c) {
        ctx=c;
        lastPen=-1;
        lastColor=255;
        lastDensity=-1;
        lastWater=-1;
        lastAntiAlias=-1;
        lastAirWater=-1;
        lastIncrement=-1;
        lastInterval=-1;
        lastPaintMode=-1;
        lastEraseMode=-1;
        currentName="";
        // The per-pen caches need one slot for every pen number flushState can see from
        // getCurrent.
        lastAlphas=new int[ctx.toolCount];
        lastWidths=new int[ctx.toolCount];
        lastHeights=new int[ctx.toolCount];
        lastAngles=new int[ctx.toolCount];
        for (int i=0; i<ctx.toolCount; i++) {
            lastAlphas[i]=-1;
            lastWidths[i]=-1;
            lastHeights[i]=-1;
            lastAngles[i]=-1;
        }
        opCount=0;
        stepCount=0;
        state=0;
        mode=0;
        // The mask slot count is fixed here from ctx.maskLevel and bounds every slot loop below.
        maskSlotCount=ctx.maskLevel;
        lastMaskSlots=new int[maskSlotCount];
        for (int i=0; i<maskSlotCount; i++) lastMaskSlots[i]=-1;

        // Only a starting size; writes grow buffer by doubling.
        int size=1000;
        script=new byte[size];
        buffer=new byte[size];
        readPos=0;
        writePos=0;  //byte pointers
        enabled=true;
    }
    public void setMode(int m) {
        mode=m;
    }
    public int getMode() {
        return mode;
    }
    /**
     * Makes a finished stream the recording buffer so recording can continue after it. opCount is
     * rebuilt by counting markers whose opcode is an operation, leaving out parameter, paste, end
     * and 0 (padding) pairs. writePos at length-2 lands on the -128 of the final end pair, so the
     * stream must end with one, as finishRecording makes it.
     */
    public void load(byte[] b) {
        buffer=new byte[b.length];
        opCount=0;
        for (int i=0; i<b.length; i++) {
            buffer[i]=b[i];
            // i+1<b.length guards the look-ahead; layer toggles count here even though undo and
            // redo step over them.
            if (buffer[i]==-128 && i+1<b.length && b[i+1]!=OP_PARAM_TYPE && b[i+1]!=OP_PARAM_COLOR && b[i+1]!=OP_PARAM_DENSE && b[i+1]!=OP_PASTE && b[i+1]!=OP_PARAM_WATER && b[i+1]!=OP_PARAM_AIRWATER && b[i+1]!=OP_PARAM_INCREMENT && b[i+1]!=OP_PARAM_ANTI && b[i+1]!=OP_PARAM_INTERVAL && b[i+1]!=OP_PARAM_MODE && b[i+1]!=OP_PARAM_WIDTH && b[i+1]!=OP_PARAM_HEIGHT && b[i+1]!=OP_PARAM_ANGLE && b[i+1]!=OP_PARAM_MASK && b[i+1]!=OP_PARAM_MASK_MODE && b[i+1]!=OP_PARAM_EMODE && b[i+1]!=0 && b[i+1]!=OP_END) opCount++;
        }
        writePos=b.length-2;
    }
    /**
     * State 2; each of these setters also stores its value in ctx.board.recorderState so the board
     * holds the same mode.
     */
    public void setModeCopy() {
        state=2;
        ctx.board.recorderState=state;
    }
    public void setModeMove() {
        state=3;
        ctx.board.recorderState=state;
    }
    public void setModeDraw() {
        state=1;
        ctx.board.recorderState=state;
    }
    public void setModeIdle() {
        state=0;
        ctx.board.recorderState=state;
    }
    /**
     * The value last set by one of the setMode methods, 0..3.
     */
    public int getState() {
        return state;
    }
    /**
     * Counts one recorded operation and resets the board's seed; playStep calls resetSeed before
     * each entry it replays, so recording and playback start every operation from a reset seed.
     */
    public void beginOp() {
        opCount++;
        ctx.board.resetSeed();
    }
    /**
     * findPreviousOp decrements opCount for each operation marker it passes, including layer
     * toggles it steps over, so when nothing undoable is found the count is put back. Example:
     * with opCount 5 and only two layer-select entries before writePos, the scan drops it to 3 and
     * returns 0, and opCount returns to 5. On success resetState makes the next operation write
     * every setting, since the caches may not match the stream before writePos.
     */
    public void tryUndo() {
        int savedCount=opCount;
        if (findPreviousOp()!=0) resetState();
        else opCount=savedCount;
    }


    /**
     * Scans back from writePos for the last marker whose opcode is neither 0, a parameter nor
     * OP_PASTE, stepping over layer toggles. On a hit writePos moves onto that marker, so the next
     * recording overwrites the undone operation, while the bytes after it stay in the buffer for
     * findNextOp. Returns the opcode, or 0 with writePos unchanged.
     */
    public byte findPreviousOp() {
        int pos=writePos;
        boolean found=false;
        // pos-- comes before the test, so the end pair at writePos itself is never examined.
        while (pos>0 && found==false) {
            pos--;
            if (buffer[pos]==-128 && buffer[pos+1]!=0 && buffer[pos+1]!=OP_PARAM_TYPE && buffer[pos+1]!=OP_PARAM_COLOR && buffer[pos+1]!=OP_PARAM_DENSE && buffer[pos+1]!=OP_PASTE && buffer[pos+1]!=OP_PARAM_WATER && buffer[pos+1]!=OP_PARAM_AIRWATER && buffer[pos+1]!=OP_PARAM_INCREMENT && buffer[pos+1]!=OP_PARAM_ANTI && buffer[pos+1]!=OP_PARAM_INTERVAL && buffer[pos+1]!=OP_PARAM_MODE && buffer[pos+1]!=OP_PARAM_WIDTH && buffer[pos+1]!=OP_PARAM_HEIGHT && buffer[pos+1]!=OP_PARAM_ANGLE && buffer[pos+1]!=OP_PARAM_MASK && buffer[pos+1]!=OP_PARAM_MASK_MODE && buffer[pos+1]!=OP_PARAM_EMODE) {
                opCount--;
                if (buffer[pos+1]!=OP_LAYER_SELECT && buffer[pos+1]!=OP_LAYER_EYE && buffer[pos+1]!=OP_LAYER_MODE && buffer[pos+1]!=OP_LAYER_ON && buffer[pos+1]!=OP_LAYER_ANIME && buffer[pos+1]!=OP_LAYER_ALPHA) found=true;
            }
        }
        if (found==true) {
            writePos=pos;
            return buffer[writePos+1];
        } else return (byte)0;
    }
    /**
     * Mirrors findPreviousOp going forward from writePos+1. It skips the marker at writePos itself
     * and ends on the start of the next undoable operation. On the end marker there is nothing to
     * redo: the bytes past it are left over from discarded operations.
     */
    public byte findNextOp() {
        if (buffer[writePos]==-128 && buffer[writePos+1]==OP_END) return (byte)0;
        int pos=writePos;
        boolean found=false;
        // pos stops at length-2 so pos+1 stays inside buffer. OP_END is not excluded, so reaching
        // the trailing end pair also stops the scan, with writePos on it and opCount counting it.
        while (pos<buffer.length-1 && found==false) {
            pos++;
            if (buffer[pos]==-128 && buffer[pos+1]!=0 && buffer[pos+1]!=OP_PARAM_TYPE && buffer[pos+1]!=OP_PARAM_COLOR && buffer[pos+1]!=OP_PARAM_DENSE && buffer[pos+1]!=OP_PASTE && buffer[pos+1]!=OP_PARAM_WATER && buffer[pos+1]!=OP_PARAM_AIRWATER && buffer[pos+1]!=OP_PARAM_INCREMENT && buffer[pos+1]!=OP_PARAM_ANTI && buffer[pos+1]!=OP_PARAM_INTERVAL && buffer[pos+1]!=OP_PARAM_MODE && buffer[pos+1]!=OP_PARAM_WIDTH && buffer[pos+1]!=OP_PARAM_HEIGHT && buffer[pos+1]!=OP_PARAM_ANGLE && buffer[pos+1]!=OP_PARAM_MASK && buffer[pos+1]!=OP_PARAM_MASK_MODE && buffer[pos+1]!=OP_PARAM_EMODE) {
                opCount++;
                if (buffer[pos+1]!=OP_LAYER_SELECT && buffer[pos+1]!=OP_LAYER_EYE && buffer[pos+1]!=OP_LAYER_MODE && buffer[pos+1]!=OP_LAYER_ON && buffer[pos+1]!=OP_LAYER_ANIME && buffer[pos+1]!=OP_LAYER_ALPHA) found=true;
            }
        }
        if (found==true) {
            writePos=pos;
            return buffer[writePos+1];
        } else return (byte)0;
    }
    /**
     * Same rollback as tryUndo: the increments made by the scan are undone when no later operation
     * is found, and success forces every setting to be written again.
     */
    public void tryForward() {
        int savedCount=opCount;
        if (findNextOp()!=0) resetState();
        else opCount=savedCount;
    }

    /**
     * Writes -128 and then op at pos and pos+1, doubling buffer when pos+1 is past its end. It
     * adds one to writePos, so with pos equal to writePos the cursor ends on the opcode byte and
     * callers step it on themselves; after an OP_END the callers' writePos-- pulls it back to the
     * -128 so the next marker overwrites the pair.
     */
    public void putMarker(int pos, byte op) {
        if (pos+1>=buffer.length) {
            byte []grown=new byte[buffer.length*2];
            System.arraycopy(buffer, 0, grown, 0, buffer.length);
            buffer=grown;
        }
        buffer[pos]=-128;
        writePos++;
        buffer[pos+1]=op;
    }
    /**
     * Writes one data byte at pos. A value of -128 gets a 0 after it and writePos moves up one, so
     * positions computed from writePos afterwards land past the padding: putByte(writePos+1,
     * (byte)128) followed by putByte(writePos+2, x) puts x after the 0. An operation's bytes must
     * therefore be written in order.
     */
    public void putByte(int pos, byte b) {
        if (pos+1>=buffer.length) {
            byte []grown=new byte[buffer.length*2];
            System.arraycopy(buffer, 0, grown, 0, buffer.length);
            buffer=grown;
        }
        buffer[pos]=b;
        if (b==-128) {
            buffer[pos+1]=(byte)0;
            writePos++;
        }
    }
    /**
     * Compares each pen and mask setting with the value last written and appends an entry for
     * every change, ahead of the operation's own marker, so playback applies them first. Each
     * entry is marker, opcode and one byte, except colour (alpha, red, green, blue) and a checked
     * mask slot (slot, red, green, blue). Values are cast to a byte, keeping only their low 8
     * bits.
     */
    public void flushState() {
        // Nothing is read or written unless state is below 4.
        if (state<4) {
            int pen=ctx.board.toolSettings.getCurrent();
            // RGB and alpha are split from the ARGB colour; alpha is cached per pen, so a pen
            // switch can re-emit the colour with unchanged RGB.
            int rgb=ctx.board.toolSettings.color.argb&0xFFFFFF;
            int alpha=ctx.board.toolSettings.color.argb>>24&0xFF;
            int density=ctx.board.toolSettings.density;
            int water=ctx.board.toolSettings.water;
            int antiAlias=ctx.board.toolSettings.antiAlias;
            int airWater=ctx.board.toolSettings.airWater;
            int increment=ctx.board.toolSettings.increment;
            int paintMode=ctx.board.toolSettings.getPaintMode();
            int eraseMode=ctx.board.toolSettings.getEraseMode();
            int width=ctx.board.toolSettings.getWidth();
            int height=ctx.board.toolSettings.getHeight();
            int angle=ctx.board.toolSettings.getAngle();
            int interval=ctx.board.toolSettings.getInterval();
            int maskMode=ctx.board.maskTool.getToggleState();

            // The pen entry comes first because the colour, width, height and angle caches below
            // are indexed by lastPen, which this updates; on playback OP_PARAM_TYPE switches the
            // pen before the entries that follow it.
            if (pen!=lastPen) {
                putMarker(writePos, OP_PARAM_TYPE);
                // Layout example: pen 3 appends -128, 80 and 3, and writePos moves two past the
                // opcode byte, onto where the next marker goes.
                putByte(writePos+1, (byte)pen);
                lastPen=pen;
                writePos+=2;
            }
            // With lastPen just updated, a pen whose cached alpha is -1 (never written or reset)
            // always gets a colour entry, since alpha is 0..255; that is why lastColor at 255
            // still forces the first colour.
            if (rgb!=lastColor || alpha!=lastAlphas[lastPen]) {
                // Alpha goes first, then red, green and blue, the order applyParamOp rebuilds ARGB
                // from.
                putMarker(writePos, OP_PARAM_COLOR);
                putByte(writePos+1, (byte)(alpha&0xFF));
                putByte(writePos+2, (byte)(rgb>>16&0xFF));
                putByte(writePos+3, (byte)(rgb>>8&0xFF));
                putByte(writePos+4, (byte)(rgb&0xFF));
                lastColor=rgb;
                lastAlphas[lastPen]=alpha;
                writePos+=5;
            }
            if (density!=lastDensity) {
                putMarker(writePos, OP_PARAM_DENSE);
                putByte(writePos+1, (byte)density);
                lastDensity=density;
                writePos+=2;
            }
            if (water!=lastWater) {
                putMarker(writePos, OP_PARAM_WATER);
                putByte(writePos+1, (byte)water);
                lastWater=water;
                writePos+=2;
            }
            if (airWater!=lastAirWater) {
                putMarker(writePos, OP_PARAM_AIRWATER);
                putByte(writePos+1, (byte)airWater);
                lastAirWater=airWater;
                writePos+=2;
            }
            if (increment!=lastIncrement) {
                putMarker(writePos, OP_PARAM_INCREMENT);
                putByte(writePos+1, (byte)increment);
                lastIncrement=increment;
                writePos+=2;
            }
            if (antiAlias!=lastAntiAlias) {
                putMarker(writePos, OP_PARAM_ANTI);
                putByte(writePos+1, (byte)antiAlias);
                lastAntiAlias=antiAlias;
                writePos+=2;
            }
            if (interval!=lastInterval) {
                putMarker(writePos, OP_PARAM_INTERVAL);
                putByte(writePos+1, (byte)interval);
                lastInterval=interval;
                writePos+=2;
            }
            if (paintMode!=lastPaintMode) {
                putMarker(writePos, OP_PARAM_MODE);
                putByte(writePos+1, (byte)(paintMode));
                lastPaintMode=paintMode;
                writePos+=2;
            }
            if (eraseMode!=lastEraseMode) {
                putMarker(writePos, OP_PARAM_EMODE);
                putByte(writePos+1, (byte)(eraseMode));
                lastEraseMode=eraseMode;
                writePos+=2;
            }

            boolean doFreeRider=false;
            // On playback, width and height are applied through render with angle 0. So after
            // either of them changes, the angle is written again even if it is unchanged;
            // otherwise the replayed angle would stay at 0.
            if (width!=lastWidths[lastPen]) {
                putMarker(writePos, OP_PARAM_WIDTH);
                putByte(writePos+1, (byte)(width));
                lastWidths[lastPen]=width;
                writePos+=2;
                doFreeRider=true;
            }
            if (height!=lastHeights[lastPen]) {
                putMarker(writePos, OP_PARAM_HEIGHT);
                putByte(writePos+1, (byte)(height));
                lastHeights[lastPen]=height;
                writePos+=2;
                doFreeRider=true;
            }
            if (angle!=lastAngles[lastPen] || doFreeRider==true) {
                putMarker(writePos, OP_PARAM_ANGLE);
                putByte(writePos+1, (byte)(angle));
                lastAngles[lastPen]=angle;
                writePos+=2;
            }

            // The constructor leaves lastMaskMode at 0, so a toggle state of 0 is first written
            // only after resetState has set it to -1.
            if (maskMode!=lastMaskMode) {
                putMarker(writePos, OP_PARAM_MASK_MODE);
                putByte(writePos+1, (byte)(maskMode));
                lastMaskMode=maskMode;
                writePos+=2;
            }

            // One entry per slot whose checked state or colour changed since it was last written.
            for (int i=0; i<maskSlotCount; i++) {
                int slotRgb;
                // Unchecked is stored as -1, the value the caches are reset to, so a flush after a
                // reset writes only the checked slots; finishRecording unchecks every slot before
                // playback, which makes unchecked the starting state.
                if (ctx.board.maskTool.isSlotChecked(i)==false) slotRgb=-1;
                else slotRgb=ctx.board.maskTool.getSlotRgb(i);
                if (lastMaskSlots[i]!=slotRgb) {
                    putMarker(writePos, OP_PARAM_MASK);
                    if (slotRgb==-1) {
                        // an unchecked slot is written as 60 + slot index
                        putByte(writePos+1, (byte)(60+i));
                        writePos+=2;
                    } else {
                        // A checked slot is written as its index, below 60, followed by RGB, so
                        // applyParamOp tells the two forms apart by value>=60.
                        putByte(writePos+1, (byte)i);
                        putByte(writePos+2, (byte)(slotRgb>>16&0xFF));
                        putByte(writePos+3, (byte)(slotRgb>>8&0xFF));
                        putByte(writePos+4, (byte)(slotRgb&0xFF));
                        writePos+=5;
                    }
                    lastMaskSlots[i]=slotRgb;
                }
            }

        }
    }
    /**
     * Opens a stroke: kind 0 records OP_FREEHAND and any other kind records OP_LASSO, and only kind
     * 1 adds the add and subtract bytes. patchLength must follow to fill in the count and close the
     * stroke.
     */
    public void beginStroke(int x, int y, int kind, int add, int subtract) {
        // dataLength is cleared even when nothing is recorded, because writePair counts pairs
        // regardless of state.
        dataLength=0;
        if (state<4) {
            beginOp();
            flushState();
            // The marker follows the parameter entries flushState has just written.
            putMarker(writePos, (kind==0)?OP_FREEHAND:OP_LASSO);
            // Negative coordinates down to -32767 become their 16-bit two's complement, so /256
            // and %256 give the high and low byte: -5 becomes 65531, written as 255 and 251, and
            // readCoord turns it back into -5.
            if (x<0 && x>-32768) x+=65536;
            if (y<0 && y>-32768) y+=65536;
            putByte(writePos+1, (byte)(x/256));
            putByte(writePos+2, (byte)(x%256));
            putByte(writePos+3, (byte)(y/256));
            putByte(writePos+4, (byte)(y%256));
            writePos+=5;
            if (kind==1) {
                putByte(writePos, (byte)add);
                putByte(writePos+1, (byte)subtract);
                writePos+=2;
            }
            // Two bytes are reserved for the point count, which is known only when the stroke
            // ends; lengthMark remembers where they go.
            lengthMark=writePos;
            lengthDelta=0;
            writePos+=2;
        }
    }
    /**
     * The number of nonzero delta pairs since the last beginStroke or patchLength.
     */
    public int getPointCount() {
        return dataLength;
    }
    /**
     * Appends one delta pair while a stroke is open. A (0, 0) pair is dropped and not counted. The
     * deltas are signed bytes, read back by readFreehand's flag 1 branch as -128..127 per axis.
     */
    public void writePair(byte dx, byte dy) {
        if (dx!=(byte)0 || dy!=(byte)0) {
            dataLength++;
            if (state<4) {
                putByte(writePos, dx);
                putByte(writePos+1, dy);
                writePos+=2;
            }
        }
    }
    /**
     * Closes the stroke opened by beginStroke: the count goes into the two reserved bytes and the
     * end pair after the last delta. With lengthMark at -1 no stroke is open and only dataLength
     * is cleared.
     */
    public void patchLength() {
        if (lengthMark==-1) {
            dataLength=0;
        } else if (state<4) {
            int end=writePos;
            writePos=lengthMark;
            lengthMark=-1;
            // A low count byte of 128 is escaped with a padding 0, which needs a third byte: the
            // deltas move up by one to make room for it. putByte grows the buffer if needed.
            if (dataLength%256==128) {
                putByte(end, (byte)0);
                System.arraycopy(buffer, writePos+2, buffer, writePos+3, end-writePos-2);
                end++;
            }
            // 0x40 sets the top two bits to 01, which readFreehand reads as flag 1, and the low 6
            // bits hold dataLength/256, so the count has 14 bits. Example: 300 pairs give 0x41 and
            // 44, read back as 0x412C, count 300, flag 1.
            putByte(writePos, (byte)(0x40|(dataLength/256)&0x3F));
            writePos++;
            // Counts of 128, 384 and so on make this byte -128, and putByte pads it with a 0 in
            // the slot the shift above freed.
            putByte(writePos, (byte)(dataLength%256));
            writePos++;

            // writePos returns to where the last pair ended, past any room made above, before the
            // end marker goes in.
            writePos=end;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Writes two 16-bit values big-endian starting at writePos without moving the cursor past
     * them; callers add 4, and putByte's own increments cover any padding. Negative values get
     * 65536 added, so -1 is stored as 255, 255.
     */
    public void putShort(int first, int second) {
        if (state<4) {
            if (first<0) first+=65536;
            if (second<0) second+=65536;
            putByte(writePos, (byte)(first/256));
            putByte(writePos+1, (byte)(first%256));
            putByte(writePos+2, (byte)(second/256));
            putByte(writePos+3, (byte)(second%256));
        }
    }
    /**
     * Flushes changed settings, then writes the marker and two coordinate pairs, leaving writePos
     * just past them for trailing bytes and the end pair. It does not call beginOp; the write
     * methods do that first.
     */
    public void putOp4(int x1, int y1, int x2, int y2, byte op) {
        if (state<4) {
            flushState();
            putMarker(writePos, op);
            writePos++;
            putShort(x1, y1);
            writePos+=4;
            putShort(x2, y2);
            writePos+=4;
        }
    }
    /**
     * As putOp4 with a third pair, which writeCopy uses for the copy offset.
     */
    public void putOp6(int x1, int y1, int x2, int y2, int x3, int y3, byte op) {
        if (state<4) {
            flushState();
            putMarker(writePos, op);
            writePos++;
            putShort(x1, y1);
            writePos+=4;
            putShort(x2, y2);
            writePos+=4;
            putShort(x3, y3);
            writePos+=4;
        }
    }
    /**
     * As putOp4 with four pairs, used for the Bezier points.
     */
    public void putOp8(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, byte op) {
        if (state<4) {
            flushState();
            putMarker(writePos, op);
            writePos++;
            putShort(x1, y1);
            writePos+=4;
            putShort(x2, y2);
            writePos+=4;
            putShort(x3, y3);
            writePos+=4;
            putShort(x4, y4);
            writePos+=4;
        }
    }
    /**
     * The point count takes two bytes, high then low, so counts up to 65535 round-trip through
     * readSpline; then comes one coordinate pair for each of the first count points.
     */
    public void putPointList(int[] x, int[] y, int count, byte op) {
        if (state<4) {
            flushState();
            putMarker(writePos, op);
            writePos++;
            putByte(writePos, (byte)(count/256));
            writePos++;
            putByte(writePos, (byte)(count%256));
            writePos++;
            for (int i=0; i<count; i++) {
                putShort(x[i], y[i]);
                writePos+=4;
            }
        }
    }

    /**
     * Each shape writer counts the operation, writes it through putOp4, then closes it with an end
     * pair and steps writePos back onto that pair's -128, where the next operation starts.
     */
    public void writeLine(int x1, int y1, int x2, int y2) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_LINE);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Same layout as writeLine under OP_RECT; readLine replays it with tool 2.
     */
    public void writeRectangle(int x1, int y1, int x2, int y2) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_RECT);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Same layout under OP_CIRCLE; readLine replays it with tool 3.
     */
    public void writeCircle(int x1, int y1, int x2, int y2) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_CIRCLE);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Same layout under OP_BOX_FILL; readLine replays it with tool 4.
     */
    public void writeBoxFill(int x1, int y1, int x2, int y2) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_BOX_FILL);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Same layout under OP_CIRCLE_FILL; readLine replays it with tool 5.
     */
    public void writeCircleFill(int x1, int y1, int x2, int y2) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_CIRCLE_FILL);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }

    /**
     * Four points in order; readBezier takes the first as the start of three press, drag and
     * release passes to the other three.
     */
    public void writeBezier(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (state<4) {
            beginOp();
            putOp8(x1, y1, x2, y2, x3, y3, x4, y4, OP_BEZIER);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * The entry holds a count and that many points, written by putPointList.
     */
    public void writeSpline(int[] x, int[] y, int count) {
        if (state<4) {
            beginOp();
            putPointList(x, y, count, OP_SPLINE);
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Records OP_PASTE with one byte, the ALL LAYERS flag, read back by readPasteFlag. No parameters are flushed.
     */
    public void writePasteFlag(int flag) {
        if (state<4) {
            beginOp();
            putMarker(writePos, OP_PASTE);
            writePos++;
            putByte(writePos, (byte)flag);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Unlike writeWand, this flushes settings first. The range is one byte read back unsigned, so
     * 0..255 round-trips.
     */
    public void writeBucket(int x, int y, int range) {
        if (state<4) {
            beginOp();
            flushState();
            putMarker(writePos, OP_BUCKET);
            writePos++;
            putShort(x, y);
            writePos+=4;
            putByte(writePos, (byte)range);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * OP_M_CANCEL plays back as ctx.cancelSelection(). writeSelectionResume and
     * writeSelectionReverse likewise give resumeSelection and reverseSelection, and none of them
     * carries a payload.
     */
    public void writeSelectionCancel() {
        if (state<4) {
            beginOp();
            putMarker(writePos, OP_M_CANCEL);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    public void writeSelectionResume() {
        if (state<4) {
            beginOp();
            putMarker(writePos, OP_M_RESUME);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    public void writeSelectionReverse() {
        if (state<4) {
            beginOp();
            putMarker(writePos, OP_M_REVERSE);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Writes no parameter entries. After x and y come range, add and subtract, the order readWand
     * reads; add and subtract count as set on playback only when their byte is 1.
     */
    public void writeWand(int x, int y, int range, int add, int subtract) {
        if (state<4) {
            beginOp();
            putMarker(writePos, OP_WAND);
            writePos++;
            putShort(x, y);
            writePos+=4;
            putByte(writePos, (byte)range);
            putByte(writePos+1, (byte)add);
            putByte(writePos+2, (byte)subtract);
            writePos+=3;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Layout: region corners, then the offset dx, dy, then the alpha flag; readCopy adds drawRect
     * to the corners only.
     */
    public void writeCopy(int x1, int y1, int x2, int y2, int dx, int dy, int alpha) {
        if (state<4) {
            beginOp();
            putOp6(x1, y1, x2, y2, dx, dy, OP_COPY);
            putByte(writePos, (byte)alpha);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * One flag byte follows the region; readSlide passes all==1 on to flipOrRotate.
     */
    public void writeUpdown(int x1, int y1, int x2, int y2, int all) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_UPDOWN);
            putByte(writePos, (byte)all);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * scaleX and scaleY are read back as signed bytes (-128..127) and angle as unsigned (0..255).
     */
    public void writeRotate(int x1, int y1, int x2, int y2, int scaleX, int scaleY, int angle, int all) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_ROTATE);
            // The order all, scaleX, scaleY, angle must match readRotate.
            putByte(writePos, (byte)all);
            writePos++;
            putByte(writePos, (byte)scaleX);
            writePos++;
            putByte(writePos, (byte)scaleY);
            writePos++;
            putByte(writePos, (byte)angle);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * Same layout as writeUpdown under OP_RIGHTLEFT; readSlide picks tool 11 instead of 10 from
     * the opcode.
     */
    public void writeRightleft(int x1, int y1, int x2, int y2, int all) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_RIGHTLEFT);
            putByte(writePos, (byte)all);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * The text bytes come from getBytes in the platform default charset, and readText decodes them
     * with new String. The length is one byte read back unsigned, so it describes up to 255 bytes.
     */
    public void writeText(int x, int y, int size, int font, int style, int direction, String text) {
        if (state<4) {
            beginOp();
            flushState();
            putMarker(writePos, OP_TEXT);
            writePos++;
            putShort(x, y);
            writePos+=4;
            putByte(writePos, (byte)size);
            putByte(writePos+1, (byte)font);
            putByte(writePos+2, (byte)style);
            putByte(writePos+3, (byte)direction);
            byte []bytes=text.getBytes();
            putByte(writePos+4, (byte)bytes.length);
            // Each text byte goes through putByte, so a -128 byte is padded and the later
            // positions shift with it.
            for (int m=0; m<bytes.length; m++) putByte(writePos+5+m, bytes[m]);
            writePos+=5+bytes.length;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }

    /**
     * putOp4 flushes settings; add and subtract follow the corners.
     */
    public void writeMarquee(int x1, int y1, int x2, int y2, int add, int subtract) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_MARQUEE);
            putByte(writePos, (byte)add);
            putByte(writePos+1, (byte)subtract);
            writePos+=2;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }

    /**
     * A bare OP_CLEAR with no payload; readClear clears the layer.
     */
    public void writeClear() {
        if (state<4) {
            beginOp();
            putMarker(writePos, OP_CLEAR);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * whole is one byte; readMove passes whole==1 to finishMove.
     */
    public void writeMove(int x1, int y1, int x2, int y2, int whole) {
        if (state<4) {
            beginOp();
            putOp4(x1, y1, x2, y2, OP_MOVE);
            putByte(writePos, (byte)whole);
            writePos++;
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * op 0..6 picks select, new, delete, eye, mode, on and anime; the layer index follows, then
     * for eye, mode, on and anime (3..6) one value byte, which applyLayerOp reads for those same
     * four.
     */
    public void writeLayerOp(int op, int layer, int value) {
        if (state<4) {
            beginOp();
            switch (op) {
                case 0:
                    putMarker(writePos, OP_LAYER_SELECT);
                    break;
                case 1:
                    putMarker(writePos, OP_LAYER_NEW);
                    break;
                case 2:
                    putMarker(writePos, OP_LAYER_DELETE);
                    break;
                case 3:
                    putMarker(writePos, OP_LAYER_EYE);
                    break;
                case 4:
                    putMarker(writePos, OP_LAYER_MODE);
                    break;
                case 5:
                    putMarker(writePos, OP_LAYER_ON);
                    break;
                case 6:
                    putMarker(writePos, OP_LAYER_ANIME);
                    break;
                default:
                    break;
            }
            writePos++;
            putByte(writePos, (byte)layer);
            writePos++;
            if (op==3 || op==4 || op==5 || op==6) {
                putByte(writePos, (byte)value);
                writePos++;
            }
            putMarker(writePos, OP_END);
            writePos--;
        }
    }
    /**
     * op 0..4 picks alpha, up, down, join and copy. No layer index is written; on playback the
     * alpha goes to the selected layer.
     */
    public void writeLayerBarOp(int op, int value) {
        if (state<4) {
            beginOp();
            switch (op) {
                case 0:
                    putMarker(writePos, OP_LAYER_ALPHA);
                    break;
                case 1:
                    putMarker(writePos, OP_LAYER_UP);
                    break;
                case 2:
                    putMarker(writePos, OP_LAYER_DOWN);
                    break;
                case 3:
                    putMarker(writePos, OP_LAYER_JOIN);
                    break;
                case 4:
                    putMarker(writePos, OP_LAYER_COPY);
                    break;
                default:
                    break;
            }
            writePos++;

            // Only OP_LAYER_ALPHA carries a byte; applyLayerBarOp reads one for that opcode alone.
            if (op==0) {
                putByte(writePos, (byte)value);
                writePos++;
            }

            putMarker(writePos, OP_END);
            writePos--;
        }
    }

    /**
     * Ends recording and prepares playback: board, layers, masks, history, view and zoom are
     * reset, the picture is reloaded, tool and brush return to 0 and the pen gets default
     * settings, so replay starts from a known state. Then the buffer is closed with an end pair
     * and copied into script.
     */
    public void finishRecording() {
        readPos=0;

        stepCount=0;
        ctx.board.getLayers().reset();
        ctx.board.resetMasks();
        ctx.board.getHistory().clear();
        ctx.updateView(1);
        ctx.viewRect.x=0;
        ctx.viewRect.y=0;
        ctx.board.viewport.x=0; ctx.board.viewport.y=0;
        ctx.setZoom(1);
        // savedOpCount keeps the recorded total, and opCount restarts at 0.
        savedOpCount=opCount;
        opCount=0;
        ctx.loadPicture();
        ctx.toolBox.setTool(0);
        ctx.brushBox.setBrush(0);
        ctx.board.resetSeed();
        // Defaults: pen 0, opaque black, density 100, interval -1, paint mode 0 and size 1x1 at
        // angle 0; the first parameter entries in the stream change them.
        ctx.board.toolSettings.setCurrent(0);
        ctx.board.toolSettings.setColor(0, 0, 0, 255);
        ctx.board.toolSettings.setDensity(100);
        ctx.board.toolSettings.setInterval(-1);
        ctx.board.toolSettings.setPaintMode(0);
        ctx.board.toolSettings.render(1, 1, 0);
        ctx.board.maskTool.toggleState=0;
        // setSlotColor colours and checks the selected slot, so each slot is selected, then
        // unchecked, and at the end none is selected.
        for (int i=0; i<maskSlotCount; i++) {
            ctx.board.maskTool.selectedSlot=i;
            ctx.board.maskTool.setSlotColor(0, 0, 0);
            ctx.board.maskTool.slotChecked[i]=false;
        }
        ctx.board.maskTool.selectedSlot=-1;
        ctx.board.maskTool.checkedCount=0;
        // The next recording writes every parameter.
        resetState();

        ctx.flushToScreen(0);
        ctx.drawToolbars();

        // The recording ends on its end pair. After an undo writePos is on the undone operation's
        // marker, which becomes that pair.
        putMarker(writePos, OP_END);
        writePos--;
        // writePos+2 keeps the closing -128 and OP_END, which playStep needs in order to stop.
        script=new byte[writePos+2];
        for (int i=0; i<writePos+2; i++) script[i]=buffer[i];
        // buffer keeps its contents; the next recording overwrites it from offset 0.
        writePos=0;
    }

    /**
     * Puts the playback script back into buffer through load, so recording can resume after its
     * last operation.
     */
    public void reload() {
        load(script);
    }

    /**
     * Forces every pen and mask parameter to be written again.
     */
    public void resetState() {
        lastMaskMode=-1;
        for (int i=0; i<maskSlotCount; i++) lastMaskSlots[i]=-1;
        lastPen=-1;
        // lastColor goes to 255, not -1; the alpha caches at -1 still force the colour entry.
        lastColor=255;
        lastDensity=-1;
        lastWater=-1;
        lastAirWater=-1;
        lastIncrement=-1;
        lastAntiAlias=-1;
        lastInterval=-1;
        lastPaintMode=-1;
        lastEraseMode=-1;
        for (int i=0; i<ctx.toolCount; i++) {
            lastAlphas[i]=-1;
            lastWidths[i]=-1;
            lastHeights[i]=-1;
            lastAngles[i]=-1;
        }
    }

    /**
     * Rewinds playback to the start of script and sets mode to 0. Unlike resetState it sets
     * lastColor to -1 and leaves the mask caches alone, and stepCount becomes opCount rather than
     * 0.
     */
    public void resetLoad() {
        readPos=0;
        setMode(0);
        stepCount=opCount;

        lastPen=-1;
        lastColor=-1;
        lastDensity=-1;
        lastWater=-1;
        lastAirWater=-1;
        lastIncrement=-1;
        lastAntiAlias=-1;
        lastInterval=-1;
        lastPaintMode=-1;
        lastEraseMode=-1;
        for (int i=0; i<ctx.toolCount; i++) {
            lastAlphas[i]=-1;
            lastWidths[i]=-1;
            lastHeights[i]=-1;
            lastAngles[i]=-1;
        }

        ctx.drawToolbars();
    }

    /**
     * Returns the byte at readPos; for -128 it also steps onto the 0 that putByte wrote after it,
     * so the caller's usual readPos++ lands past both. Meant for data bytes; playStep reads
     * markers straight from script.
     */
    public byte readByte() {
        byte currentByte=script[readPos];
        if (script[readPos]==-128) readPos++;
        return currentByte;
    }

    /**
     * Replays one operation from readPos and returns 1 when playback is over (end pair, unknown
     * opcode, no further marker or an exception), else 0. Parameter entries before the operation
     * are applied in the same call: they set paramStep, which loops on to the next entry. Each
     * read method starts with readPos on the opcode byte and leaves it on the next entry's marker.
     */
    public int playStep() {
        boolean done=false;
        try {
            boolean paramStep=false, afterParams=false;
            do {
                // readPos is not moved at the end pair, so later calls keep returning 1.
                if (script[readPos]==-128 && script[readPos+1]==OP_END) {
                    done=true;
                    // After an undo the end pair can follow parameter ops.
                    paramStep=false;
                    currentName=TOOL_NAMES[0];
                } else {
                    stepCount++;
                    // The seed is reset before each entry, as beginOp does during recording.
                    ctx.board.resetSeed();
                    paramStep=false;
                    if (script[readPos]==-128) {
                        readPos++;
                        switch (script[readPos]) {
                            case OP_FREEHAND:
                                currentName=TOOL_NAMES[script[readPos]];
                                readFreehand(script[readPos]);
                                break;
                            case OP_WAND:
                                currentName=TOOL_NAMES[script[readPos]];
                                readWand();
                                break;
                            case OP_LINE:
                            case OP_RECT:
                            case OP_CIRCLE:
                            case OP_BOX_FILL:
                            case OP_CIRCLE_FILL:
                                currentName=TOOL_NAMES[script[readPos]];
                                readLine(script[readPos]);
                                break;
                            case OP_LASSO:
                                currentName=TOOL_NAMES[script[readPos]];
                                readFreehand(script[readPos]);
                                break;
                            case OP_BEZIER:
                                currentName=TOOL_NAMES[script[readPos]];
                                readBezier();
                                break;
                            case OP_SPLINE:
                                currentName=TOOL_NAMES[script[readPos]];
                                readSpline();
                                break;
                            case OP_BUCKET:
                                currentName=TOOL_NAMES[script[readPos]];
                                readBucket();
                                break;
                            case OP_COPY:
                                currentName=TOOL_NAMES[script[readPos]];
                                readCopy();
                                break;
                            case OP_UPDOWN:
                            case OP_RIGHTLEFT:
                                currentName=TOOL_NAMES[script[readPos]];
                                readSlide(script[readPos]);
                                break;
                            case OP_MOVE:
                                currentName=TOOL_NAMES[script[readPos]];
                                readMove();
                                break;
                            case OP_TEXT:
                                currentName=TOOL_NAMES[script[readPos]];
                                readText();
                                break;
                            case OP_MARQUEE:
                                currentName=TOOL_NAMES[script[readPos]];
                                readMarquee();
                                break;
                            case OP_M_CANCEL:
                            case OP_M_RESUME:
                            case OP_M_REVERSE:
                                currentName=TOOL_NAMES[script[readPos]];
                                readSelectionControl(script[readPos]);
                                break;
                            case OP_ROTATE:
                                currentName=TOOL_NAMES[script[readPos]];
                                readRotate();
                                break;
                            case OP_CLEAR:
                                // OP_CLEAR is 48, so it takes LAYER_NAMES[16], "Clear".
                                currentName=LAYER_NAMES[script[readPos]-32];
                                readClear();
                                break;
                            case OP_LAYER_SELECT:
                            case OP_LAYER_NEW:
                            case OP_LAYER_ANIME:
                            case OP_LAYER_EYE:
                            case OP_LAYER_MODE:
                            case OP_LAYER_DELETE:
                            case OP_LAYER_ON:
                                currentName=LAYER_NAMES[script[readPos]-32];
                                applyLayerOp(script[readPos]);
                                break;
                            case OP_LAYER_ALPHA:
                            case OP_LAYER_UP:
                            case OP_LAYER_DOWN:
                            case OP_LAYER_JOIN:
                            case OP_LAYER_COPY:
                                currentName=LAYER_NAMES[script[readPos]-32];
                                applyLayerBarOp(script[readPos]);
                                break;
                            case OP_PASTE:
                                currentName=TOOL_NAMES[script[readPos]];
                                readPasteFlag();
                                break;
                            case OP_PARAM_TYPE:
                            case OP_PARAM_COLOR:
                            case OP_PARAM_DENSE:
                            case OP_PARAM_MODE:
                            case OP_PARAM_WIDTH:
                            case OP_PARAM_HEIGHT:
                            case OP_PARAM_ANGLE:
                            case OP_PARAM_MASK:
                            case OP_PARAM_MASK_MODE:
                            case OP_PARAM_EMODE:
                            case OP_PARAM_INTERVAL:
                            case OP_PARAM_WATER:
                            case OP_PARAM_AIRWATER:
                            case OP_PARAM_INCREMENT:
                            case OP_PARAM_ANTI:
                                currentName=PARAM_NAMES[script[readPos]-80];
                                // Parameter entries are not steps: this cancels the increment
                                // above.
                                stepCount--;
                                paramStep=true;
                                applyParamOp(script[readPos]);
                                break;
                            default:
                                // Any other opcode ends playback.
                                readPos++;
                                currentName=TOOL_NAMES[0];
                                done=true;
                                break;
                        }
                    } else {
                        // Off a marker, skip forward to the next -128; if there is none before the
                        // end, playback is done. Stopping on a -128 leaves its dispatch to the
                        // next call.
                        while (readPos<script.length-1 && (script[readPos])!=-128) {
                            readPos++;
                        }
                        if (script[readPos]!=-128) {
                            done=true;
                            currentName=TOOL_NAMES[0];
                        }
                    }
                }
                // When a run of parameter entries has just ended, the toolbars are redrawn once to
                // show the new settings, not once per entry.
                if (afterParams==true && paramStep==false) ctx.drawToolbars();
                afterParams=paramStep;
            } while (paramStep);

            // Running past the end of script also counts as finished.
            if (readPos>=script.length) {
                done=true;
                currentName=TOOL_NAMES[0];
            }

        } catch (Exception e) {
            // Any exception, such as reading past the end of script, ends playback and marks the
            // name with E!.
            currentName="E!"+currentName;
            done=true;
        }

        if (done) return 1;
        else return 0;
    }

    /**
     * Reads the layer index, plus a state byte for MODE, EYE, ON and ANIME only, matching
     * writeLayerOp. The command is a base plus the layer index; selecting layer 2, for example,
     * issues 5402.
     */
    public void applyLayerOp(int op) {
        readPos++;
        byte layer=readByte();
        readPos++;
        // This local shadows the recorder's state field and holds only the layer's value byte, -1
        // when the entry has none.
        byte state=-1;
        if (op==OP_LAYER_MODE || op==OP_LAYER_EYE || op==OP_LAYER_ON || op==OP_LAYER_ANIME) {
            state=readByte();
            readPos++;
        }
        switch (op) {
            case OP_LAYER_SELECT:
                ctx.board.getLayers().selected=layer;
                ctx.command=5400+layer;
                ctx.handleCommand();
                break;
            case OP_LAYER_NEW:
                ctx.board.getLayers().insertLayer(layer);
                ctx.command=5200+layer;
                ctx.handleCommand();
                break;
            // Anime sets guided from the value byte (1 means on) and makes active follow it.
            case OP_LAYER_ANIME:
                ((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).guided=(state==1);
                if (((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).guided) ((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).active=true;
                else ((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).active=false;
                ctx.command=5700+layer;
                ctx.handleCommand();
                break;
            case OP_LAYER_EYE:
                ((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).active=(state==1);
                ctx.command=5300+layer;
                ctx.handleCommand();
                break;
            case OP_LAYER_MODE:
                ((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).setBlendMode(state);
                ctx.command=5500+layer;
                ctx.handleCommand();
                break;
            case OP_LAYER_ON:
                ((ToolPanel) ctx.board.getLayers().layers.elementAt(layer)).toggleState=state;
                ctx.command=5600+layer;
                ctx.handleCommand();
                break;
            case OP_LAYER_DELETE:
                ctx.command=5100+layer;
                ctx.handleCommand();
                break;
        }
    }

    /**
     * Only OP_LAYER_ALPHA carries a byte; the others are bare commands 5011..5014 applied to the
     * applet's current layer state.
     */
    public void applyLayerBarOp(int op) {
        readPos++;
        byte value=-1;
        if (op==OP_LAYER_ALPHA) {
            value=readByte();
            readPos++;
        }
        switch (op) {
            // Opacity is 50 minus the stored byte: a stored 20 gives 30.
            case OP_LAYER_ALPHA:
                ((ToolPanel) ctx.board.getLayers().layers.elementAt(ctx.board.getLayers().selected)).setOpacity(50-value);
                ctx.command=5010;
                ctx.handleCommand();
                break;
            case OP_LAYER_UP:
                ctx.command=5011;
                ctx.handleCommand();
                break;
            case OP_LAYER_DOWN:
                ctx.command=5012;
                ctx.handleCommand();
                break;
            case OP_LAYER_JOIN:
                // Join is issued only when a layer exists at selected+1, so with the last layer
                // selected nothing happens.
                if (ctx.board.getLayers().selected+1<ctx.board.getLayers().layerCount) {
                    ctx.command=5013;
                    ctx.handleCommand();
                }
                break;
            case OP_LAYER_COPY:
                // Copy adds a layer to the layer list before issuing command 5014.
                ctx.board.getLayers().addLayer();
                ctx.command=5014;
                ctx.handleCommand();
                break;
        }
    }
    /**
     * Starts with readPos on the opcode byte and leaves it on the next entry. Colour reads four
     * bytes and every other parameter one, except a checked mask slot, which reads three more
     * below.
     */
    public void applyParamOp(int op) {
        int value;
        if (op==OP_PARAM_COLOR) {
            readPos++;
            byte alpha=readByte();
            readPos++;
            byte red=readByte();
            readPos++;
            byte green=readByte();
            readPos++;
            byte blue=readByte();
            // The masks undo sign extension: red (byte)0xC8 is -56, -56<<16 is 0xFFC80000, and
            // &0x00FF0000 leaves 0x00C80000.
            value=(alpha<<24&0xFF000000) | (red<<16&0x00FF0000) | (green<<8&0x0000FF00) | (blue&0x000000FF);
            readPos++;
        } else {
            readPos++;
            // The single byte stays signed, so stored values 128..255 come back negative; the
            // interval of -1 set by finishRecording round-trips this way.
            value=readByte();
            readPos++;
        }
        switch (op) {
            case OP_PARAM_TYPE:
                // The pen switch also restores the angle dial and colour picker from the new pen's
                // settings and re-renders it, so the width, height and angle entries after it
                // apply to that pen.
                ctx.brushBox.setBrush(value);
                ctx.board.toolSettings.setCurrent(value);
                ctx.board.getAngleDial().restoreState(ctx.board.getToolSettings());
                ctx.board.getAngleDial().draw();
                ctx.colorPicker.setValueFromPalette(ctx.board.getToolSettings());
                ctx.board.getToolSettings().applyAlpha();
                ctx.board.getToolSettings().render(ctx.board.getAngleDial().getXValue(), ctx.board.getAngleDial().getYValue(), ctx.board.getAngleDial().getAngle());
                break;
            case OP_PARAM_COLOR:
                ctx.board.toolSettings.setColor(value>>16&0xFF, value>>8&0xFF, value&0xFF, value>>24&0xFF);
                break;
            case OP_PARAM_DENSE:
                ctx.board.toolSettings.setDensity(value);
                break;
            case OP_PARAM_MODE:
                ctx.board.toolSettings.setPaintMode(value);
                break;
            case OP_PARAM_WIDTH:
                // Only the width changes; the current height is kept and the angle is set to 0
                // until the angle entry follows.
                ctx.board.toolSettings.render(value, ctx.board.toolSettings.getHeight(), 0);
                break;
            case OP_PARAM_HEIGHT:
                ctx.board.toolSettings.render(ctx.board.toolSettings.getWidth(), value, 0);
                break;
            case OP_PARAM_EMODE:
                ctx.board.toolSettings.setEraseMode(value);
                break;
            case OP_PARAM_ANGLE:
                ctx.board.toolSettings.render(ctx.board.toolSettings.getWidth(), ctx.board.toolSettings.getHeight(), value);
                break;
            case OP_PARAM_MASK:
                // 60 and above marks an unchecked slot (value-60); below 60 the slot is selected,
                // checked and coloured from the three bytes that follow, and checkedCount moves by
                // one either way.
                if (value>=60) {
                    ctx.board.maskTool.slotChecked[value-60]=false;
                    ctx.board.maskTool.checkedCount--;
                } else {
                    ctx.board.maskTool.selectedSlot=value;
                    ctx.board.maskTool.slotChecked[value]=true;
                    byte r=readByte();
                    readPos++;
                    byte g=readByte();
                    readPos++;
                    byte b=readByte();
                    readPos++;
                    // The RGB bytes are made unsigned before setSlotColor, so -1 becomes 255.
                    ctx.board.maskTool.setSlotColor((r>=0)?r:256+r, (g>=0)?g:256+g, (b>=0)?b:256+b);
                    ctx.board.maskTool.checkedCount++;
                }
                break;
            case OP_PARAM_MASK_MODE:
                ctx.board.maskTool.toggleState=value;
                break;
            case OP_PARAM_INTERVAL:
                ctx.board.toolSettings.setInterval(value);
                break;
            case OP_PARAM_WATER:
                ctx.board.toolSettings.setWater(value);
                break;
            case OP_PARAM_AIRWATER:
                ctx.board.toolSettings.setAirWater(value);
                break;
            case OP_PARAM_INCREMENT:
                ctx.board.toolSettings.setIncrement(value);
                break;
            case OP_PARAM_ANTI:
                ctx.board.toolSettings.setAntiAlias(value);
                break;
        }
    }
    /**
     * Reads OP_BUCKET as writeBucket writes it: x, y and a tolerance byte taken as unsigned, 0..255.
     */
    public void readBucket() {
        readPos++;
        // Stored coordinates are relative: drawRect's origin is added on playback, here and in
        // every other reader.
        int x=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte b=readByte();
        int range=(b>=0)?b:256+b;
        readPos++;
        // Tool 7 is selected and the tolerance goes to firstSliderPos before the fill.
        ctx.toolBox.setTool(7);
        ctx.colorPicker.firstSliderPos=range;
        ctx.fillBucket(new Point(x, y));
    }

    /**
     * Reads the one-byte flag that writePasteFlag writes under OP_PASTE; only 1 counts as true.
     */
    public void readPasteFlag() {
        readPos++;
        byte b = readByte();
        readPos++;
        ctx.colorPicker.setAllLayers(b==1);
    }

    /**
     * Same layout as writeWand; the range is taken unsigned and sent to secondSliderPos, and the
     * wand is started and finished at the one recorded point.
     */
    public void readWand() {
        readPos++;
        int x=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte b=readByte();
        int range=(b>=0)?b:256+b;
        readPos++;
        byte add=readByte();
        readPos++;
        byte subtract=readByte();
        readPos++;

        ctx.toolBox.setTool(16);
        ctx.colorPicker.secondSliderPos=range;
        ctx.setDragStart(new Point(x, y), enabled, true);
        ctx.resetStroke(new Point(x, y));
        ctx.setDragOrigin(x, y);
        ctx.startWand(new Point(x, y), subtract==1);
        ctx.finishWand(new Point(x, y), add==1, subtract==1);

    }
    /**
     * After x and y come four bytes in writeText's argument order, read as unsigned, then a
     * length byte and that many text bytes. font picks the font family for 0..6; any other value
     * gives Monospaced.
     */
    public void readText() {
        readPos++;
        int x=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte b=readByte();
        int size=(b>=0)?b:256+b;
        readPos++;
        b=readByte();
        int font=(b>=0)?b:256+b;
        readPos++;
        b=readByte();
        int style=(b>=0)?b:256+b;
        readPos++;
        b=readByte();
        int direction=(b>=0)?b:256+b;
        readPos++;
        b=readByte();
        int length=(b>=0)?b:256+b;
        readPos++;
        byte []bytes=new byte[length];
        for (int j=0; j<length; j++) {
            bytes[j]=readByte();
            readPos++;
        }
        ctx.board.drawText(new String(bytes),
                size, style, (font==0)?"TimesRoman":((font==1)?"Helvetica":((font==2)?"Dialog":((font==3)?"Courier":((font==4)?"DialogInput":(font==5)?"Serif":((font==6)?"SansSerif":"Monospaced"))))), direction,
                new Point(x, y), ctx.cachedGraphics);

        // The text also goes to ctx.engine in image coordinates through toImageX and toImageY,
        // with font as its number rather than the family name.
        ctx.engine.writeText(ctx.toImageX(x), ctx.toImageY(y), size, font, style, direction,
                new String(bytes));

        // Visible layers are refreshed after drawing, and the screen is flushed only when enabled.
        ctx.board.getLayers().refreshVisible();
        if (enabled) ctx.flushToScreen(0);
        ctx.board.flushInvalidRegion();
    }


    /**
     * Replays an up-down or right-left flip as a drag from the first corner to the second with
     * tool 10 or 11, then flipOrRotate with the stored all flag.
     */
    public void readSlide(int op) {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte all=readByte();
        readPos++;
        ctx.toolBox.setTool((op==OP_UPDOWN)?10:11);
        ctx.setDragStart(new Point(x1, y1), enabled, true);
        ctx.resetStroke(new Point(x1, y1));
        ctx.setDragOrigin(x1, y1);
        ctx.moveTo(new Point(x2, y2), enabled);
        ctx.flipOrRotate(false, all==1, false);
    }


    /**
     * No payload: after the step past the opcode readPos is already on the next entry.
     */
    public void readSelectionControl(int op) {
        readPos++;
        if (op==OP_M_CANCEL) ctx.cancelSelection();
        else if (op==OP_M_RESUME) ctx.resumeSelection();
        else if (op==OP_M_REVERSE) ctx.reverseSelection();
    }
    /**
     * The angle is taken unsigned (a byte of -56 gives 200) while scaleX and scaleY stay signed;
     * all three go to the colour picker before the region is dragged and flipOrRotate runs with
     * tool 9.
     */
    public void readRotate() {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte all=readByte();
        readPos++;
        byte scaleX=readByte();
        readPos++;
        byte scaleY=readByte();
        readPos++;
        byte rawAngle=readByte();
        int angle=(rawAngle>=0)?rawAngle:256+rawAngle;
        readPos++;
        ctx.toolBox.setTool(9);
        ctx.colorPicker.setScalesAndAngle(scaleX, scaleY, angle);
        ctx.setDragStart(new Point(x1, y1), enabled, true);
        ctx.resetStroke(new Point(x1, y1));
        ctx.setDragOrigin(x1, y1);
        ctx.moveTo(new Point(x2, y2), enabled);
        ctx.flipOrRotate(false, all==1, false);
    }
    /**
     * Drags a marquee from the first corner to the second with tool 14; add and subtract count as
     * set only when their byte is 1.
     */
    public void readMarquee() {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte add=readByte();
        readPos++;
        byte subtract=readByte();
        readPos++;
        ctx.toolBox.setTool(14);
        ctx.setDragStart(new Point(x1, y1), enabled, true);
        ctx.resetStroke(new Point(x1, y1));
        ctx.setDragOrigin(x1, y1);
        ctx.startMarquee(new Point(x1, y1), add==1, subtract==1);
        ctx.moveTo(new Point(x2, y2), enabled);
        ctx.dragSelect(new Point(x2, y2));
        ctx.finishMarquee(new Point(x2, y2), add==1, subtract==1);
    }
    /**
     * The first press, drag and release go from (x1, y1) to (x2, y2). If the bitmap has no bounds
     * afterwards, a second pass drags from (x1, y1) by the stored offset; dx and dy are relative,
     * so drawRect is not added to them.
     */
    public void readCopy() {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        int dx=readCoord();
        readPos+=2;
        int dy=readCoord();
        readPos+=2;
        byte alpha=readByte();
        readPos++;

        ctx.toolBox.setTool(8);
        ctx.pressCopyOrCurve(new Point(x1, y1), true, alpha==1, false, false, enabled, true);
        ctx.dragCopyOrCurve(new Point(x2, y2), true, false, false, false, enabled);
        ctx.releaseCopyOrCurve(new Point(x2, y2), true, alpha==1, false, false, enabled);
        if (!ctx.board.getBitmap().hasBounds) {
            ctx.pressCopyOrCurve(new Point(x1, y1), true, alpha==1, false, false, enabled, true);
            ctx.dragCopyOrCurve(new Point(x1+dx, y1+dy), true, false, false, false, enabled);
            ctx.releaseCopyOrCurve(new Point(x1+dx, y1+dy), true, alpha==1, false, false, enabled);
        }
    }
    /**
     * Starts a move at the first corner, sets the current point to the second, then finishes the
     * drag and the move; whole==1 goes to finishMove.
     */
    public void readMove() {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte whole=readByte();
        readPos++;
        ctx.toolBox.setTool(12);
        ctx.setDragStart(new Point(x1, y1), enabled, true);
        ctx.resetStroke(new Point(x1, y1));
        ctx.startMove(x1, y1);
        ctx.setCurrentPoint(x2, y2);

        ctx.finishDrag();

        ctx.dragMove(false, false);
        ctx.finishMove(whole==1);

    }

    public void readClear() {
        readPos++;
        ctx.clearLayer();
    }
    /**
     * Resets curveStage to 0, then runs three press, drag and release passes, each from the first
     * point to the second, third and fourth in turn.
     */
    public void readBezier() {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x3=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y3=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x4=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y4=ctx.drawRect.y+readCoord();
        readPos+=2;

        ctx.toolBox.setTool(6);
        ctx.colorPicker.curveStage=0;
        ctx.pressCopyOrCurve(new Point(x1, y1), true, false, false, false, enabled, true);
        ctx.dragCopyOrCurve(new Point(x2, y2), true, false, false, false, enabled);
        ctx.releaseCopyOrCurve(new Point(x2, y2), true, false, false, false, enabled);
        ctx.pressCopyOrCurve(new Point(x1, y1), true, false, false, false, enabled, true);
        ctx.dragCopyOrCurve(new Point(x3, y3), true, false, false, false, enabled);
        ctx.releaseCopyOrCurve(new Point(x3, y3), true, false, false, false, enabled);
        ctx.pressCopyOrCurve(new Point(x1, y1), true, false, false, false, enabled, true);
        ctx.dragCopyOrCurve(new Point(x4, y4), true, false, false, false, enabled);
        ctx.releaseCopyOrCurve(new Point(x4, y4), true, false, false, false, enabled);

        ctx.flushToScreen(0);
    }
    /**
     * The count is two unsigned bytes, so 1 and 44 give 300; pathBuilder is cleared, given that
     * many points and then drawn by drawSpline.
     */
    public void readSpline() {
        readPos++;
        byte high=readByte();
        readPos++;
        byte low=readByte();
        readPos++;
        int count=((high>=0)?high:256+high)*256+((low>=0)?low:256+low);
        ctx.board.pathBuilder.clearPoints();
        for (int i=0; i<count; i++) {
            int x=ctx.drawRect.x+readCoord();
            readPos+=2;
            int y=ctx.drawRect.y+readCoord();
            readPos+=2;
            ctx.board.pathBuilder.add(x, y);
        }
        ctx.drawSpline();
    }
    /**
     * Reads a signed 16-bit big-endian value and leaves readPos two short of its end, padding
     * included, so every caller adds 2 next. Example: bytes 255 and 251 make 65531, which is above
     * 32767 and gives -5.
     */
    public int readCoord() {
        byte high=readByte();
        readPos++;
        byte low=readByte();
        // Stepping back makes the caller's += 2 land past both bytes whether or not either was
        // padded.
        readPos--;
        int i=((high>=0)?high:256+high)*256
                + ((low>=0)?low:256+low);

        if (i>32767) i-=65536;
        return i;
    }
    /**
     * Reads both corners, then replays the shape as a drag from the first to the second with tool
     * 1..5 matching the opcode. Rectangle and box fill both call drawRectangle and circle and
     * circle fill both call drawCircle; only the selected tool differs.
     */
    public void readLine(int op) {
        readPos++;
        int x1=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y1=ctx.drawRect.y+readCoord();
        readPos+=2;
        int x2=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y2=ctx.drawRect.y+readCoord();
        readPos+=2;
        if (op==OP_LINE) {
            ctx.toolBox.setTool(1);
            ctx.setDragStart(new Point(x1, y1), enabled, true);
            ctx.resetStroke(new Point(x1, y1));
            ctx.setDragOrigin(x1, y1);
            ctx.setCurrentPoint(x2, y2);
            ctx.drawLine(false);
        } else if (op==OP_RECT) {
            ctx.toolBox.setTool(2);
            ctx.setDragStart(new Point(x1, y1), enabled, true);
            ctx.resetStroke(new Point(x1, y1));
            ctx.setDragOrigin(x1, y1);
            ctx.setCurrentPoint(x2, y2);
            ctx.drawRectangle(false, false);
        } else if (op==OP_CIRCLE) {
            ctx.toolBox.setTool(3);
            ctx.setDragStart(new Point(x1, y1), enabled, true);
            ctx.resetStroke(new Point(x1, y1));
            ctx.setDragOrigin(x1, y1);
            ctx.setCurrentPoint(x2, y2);
            ctx.drawCircle(false, false);
        } else if (op==OP_BOX_FILL) {
            ctx.toolBox.setTool(4);
            ctx.setDragStart(new Point(x1, y1), enabled, true);
            ctx.resetStroke(new Point(x1, y1));
            ctx.setDragOrigin(x1, y1);
            ctx.setCurrentPoint(x2, y2);
            ctx.drawRectangle(false, false);
        } else if (op==OP_CIRCLE_FILL) {
            ctx.toolBox.setTool(5);
            ctx.setDragStart(new Point(x1, y1), enabled, true);
            ctx.resetStroke(new Point(x1, y1));
            ctx.setDragOrigin(x1, y1);
            ctx.setCurrentPoint(x2, y2);
            ctx.drawCircle(false, false);
        }
    }

    /**
     * Replays a freehand stroke or a lasso: start point, the lasso's add and subtract bytes, the
     * packed count, then one delta per point, each added to x and y and passed to moveTo and then
     * to moveStroke or dragSelect.
     */
    public void readFreehand(int op) {
        readPos++;
        int x=ctx.drawRect.x+readCoord();
        readPos+=2;
        int y=ctx.drawRect.y+readCoord();
        readPos+=2;
        byte add=0, subtract=0;
        if (op==OP_LASSO) {
            add=readByte();
            readPos++;
            subtract=readByte();
            readPos++;
        }

        byte high=readByte();
        readPos++;
        byte low=readByte();
        readPos++;

        // low 14 bits: point count, top 2 bits: delta encoding
        int packed=((high>=0)?high:256+high)*256+((low>=0)?low:256+low);
        int count=packed&0x3FFF;
        // Flag 0 packs both deltas into one byte, flag 1 uses one signed byte each; other flag
        // values leave the point unchanged.
        int flags=(packed&0xC000)>>14;

        if (op==OP_FREEHAND) {
            ctx.toolBox.setTool(0);
            ctx.setDragStart(new Point(x, y), enabled, true);
            ctx.resetStroke(new Point(x, y));
            ctx.startStroke(new Point(x, y));
        } else {
            ctx.toolBox.setTool(15);
            ctx.setDragStart(new Point(x, y), enabled, true);
            ctx.resetStroke(new Point(x, y));
            ctx.setDragOrigin(x, y);
            ctx.startLasso(new Point(x, y), add==1, subtract==1);
        }
        // For each point: wait according to the speed, step by the decoded delta, then pass the
        // point on. Speed 1 waits longest (10 ms) and 3 shortest (1 ms); 4 and 5 do not wait.
        for (int i=0; i<count; i++) {
            // delay depending on the playback speed
            int speed=ctx.animationBar.getAnimationSpeed();
            if (speed<4) {
                try {
                    Thread.sleep(speed==3?1:(speed==2?3:10));
                } catch (InterruptedException e) {
                }
            }

            switch (flags) {
                case 0:
                    // Flag 0: the high nibble is x and the low nibble y, each a signed 4-bit
                    // value, so byte 0x3E gives x+3 and y-2.
                    int delta=((readByte())>>4)&0xF;
                    x += delta>=8?delta-16:delta;
                    delta=((readByte()))&0xF;
                    y += delta>=8?delta-16:delta;
                    readPos++;
                    break;
                case 1:
                    // Flag 1, as patchLength records it: each delta is a signed byte, -128..127
                    // per step.
                    x += readByte();
                    readPos++;
                    y += readByte();
                    readPos++;
                    break;
            }
            boolean doRender=false;
            // Points are rendered only below speed 5 and while enabled; at speed 5 the preview is
            // switched back on at the last point.
            if (ctx.animationBar.getAnimationSpeed()<5 && enabled) doRender=true;
            ctx.moveTo(new Point(x, y), doRender);
            if (i==count-1 && ctx.animationBar.getAnimationSpeed()==5) ctx.board.setPreviewEnabled(enabled);
            if (op==OP_FREEHAND) {
                ctx.moveStroke(new Point(x, y));
            } else {
                ctx.dragSelect(new Point(x, y));
            }
        }
        // The preview is set back to enabled before the stroke or lasso is finished at the last
        // point.
        ctx.board.setPreviewEnabled(enabled);
        if (op==OP_FREEHAND) {
            ctx.endStroke(new Point(x, y));
        } else {
            ctx.finishLasso(new Point(x, y), add==1, subtract==1);
        }
    }
}
