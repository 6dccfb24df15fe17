package com.jalsazo.edopesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws black text and lines on a white bitmap the size of a card's panel.
 * <p>
 * Types: 1 (and the no-argument constructor) the 200x96 card, 2 the 264x176 card, 3 the 300x200
 * card, 4 the 300x200 card held in portrait. Coordinates are pixels from the top left; a text's y
 * is the top of its line and its size the line height in pixels. Text is monospaced in half-width
 * cells (size high, size / 2 wide) so that columns built with String.format line up and 19
 * characters of size 20 fill the 188 pixels of a portrait row.
 * <p>
 * putText draws in the panel's own landscape frame. putTextPortrait draws in the frame the card
 * is held in: the same as putText for types 1 to 3; for type 4 a 200 wide, 300 high frame whose
 * text runs down the panel, so the image sent to the card is the portrait page turned a quarter
 * left. putLine uses the held frame as putTextPortrait does.
 */
public class DisplayPainter {

    public static final int TYPE_200X96 = 1;
    public static final int TYPE_264X176 = 2;
    public static final int TYPE_300X200 = 3;
    public static final int TYPE_300X200_PORTRAIT = 4;

    private final Context mContext;
    private final int mType;
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final Paint mPaint;

    public DisplayPainter() {
        this(null, TYPE_200X96);
    }

    public DisplayPainter(Context context, int type) {
        mContext = context;
        mType = type;
        int width;
        int height;
        switch (type) {
            case TYPE_264X176:
                width = 264;
                height = 176;
                break;
            case TYPE_300X200:
            case TYPE_300X200_PORTRAIT:
                width = 300;
                height = 200;
                break;
            default:
                width = 200;
                height = 96;
                break;
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(false);
        mPaint.setTypeface(Typeface.MONOSPACE);
    }

    /** Draws text with its top at y in the panel's landscape frame. */
    public void putText(String text, int x, int y, int size) {
        drawText(text, x, y, size, false);
    }

    /** Draws text with its top at y in the frame the card is held in (portrait for type 4). */
    public void putTextPortrait(String text, int x, int y, int size) {
        drawText(text, x, y, size, mType == TYPE_300X200_PORTRAIT);
    }

    /** Draws a line of the given width from (x1, y1) to (x2, y2) in the held frame. */
    public void putLine(int x1, int y1, int x2, int y2, int width) {
        mCanvas.save();
        if (mType == TYPE_300X200_PORTRAIT) {
            turnToPortrait();
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(width);
        mCanvas.drawLine(x1, y1, x2, y2, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mCanvas.restore();
    }

    /** The panel image: black on white, the panel's width and height. */
    public Bitmap getLocalDisplayImage() {
        return mBitmap;
    }

    private void drawText(String text, int x, int y, int size, boolean portrait) {
        if (text == null) {
            return;
        }
        mCanvas.save();
        if (portrait) {
            turnToPortrait();
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size);
        mPaint.setTextScaleX(1f);
        float advance = mPaint.measureText("0");
        mPaint.setTextScaleX(advance > 0 ? size / 2f / advance : 1f);
        // y is the top of the line: the baseline sits the font's ascent below it.
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        float baseline = height > 0 ? y - metrics.ascent * size / height : y + size * 0.8f;
        mCanvas.drawText(text, x, baseline, mPaint);
        mCanvas.restore();
    }

    /** Maps the portrait frame (px, py) to the panel (py, height - px). */
    private void turnToPortrait() {
        mCanvas.translate(0, mBitmap.getHeight());
        mCanvas.rotate(-90);
    }
}
