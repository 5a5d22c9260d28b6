/*
 * Paints one fixed string as a Drawable and can turn it into a Google Maps marker icon. The
 * constructor sets up a single Paint that every other method reads or changes: the intrinsic size
 * is measured with it, draw paints with it, and alpha and color filter calls change it in place.
 */
package com.norlabex.myweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

// TextDrawable represents a simple, static text that can be used as a Drawable.

public class TextDrawable extends Drawable {


    private final String text;
    private final Paint paint;

    public TextDrawable(String text, int color, int shadow, float size) {   
        this.text = text;
        this.paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        // A 2-pixel blur with no offset puts the shadow color evenly around each glyph, so the
        // text stays readable on any map background.
        paint.setShadowLayer(2f, 0f, 0f, shadow);
        paint.setStyle(Style.FILL);
        paint.setTextAlign(Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        
        // The y argument is the baseline; ascent is negative, so -ascent lowers the baseline just
        // enough that the tallest glyphs start at y = 0.
        canvas.drawText(text, 0, -paint.ascent(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    
    @Override
    public int getIntrinsicWidth() {
        // Adding 0.5 before the int cast rounds to the nearest pixel, so a measured width of 41.6
        // becomes 42.
        return (int) (paint.measureText(text, 0, text.length()) + 0.5);
    }
    
    @Override
    public int getIntrinsicHeight() {
        return paint.getFontMetricsInt(null);
    }

    public BitmapDescriptor getMarkerIcon() {
        
        Canvas canvas = new Canvas();
        // Empty text measures 0 wide, and createBitmap throws IllegalArgumentException for a zero
        // dimension.
        Bitmap bitmap = Bitmap.createBitmap(this.getIntrinsicWidth(), this.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Bounds must match the bitmap size before draw, since the Canvas has no other size for
        // this Drawable.
        this.setBounds(0, 0, this.getIntrinsicWidth(), this.getIntrinsicHeight());
        this.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
