/*
 * A draggable selection handle drawn at position. With a bitmap, the image is centred horizontally
 * under the point; without one, a 40 by 80 gray rectangle is drawn. draw records the drawn area in
 * bounds, and contains tests against it, so hit tests reflect the last draw. The anchor is a
 * separate point used to order handles in reading order.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class SelectionHandle
{
	public static int handleOffset = -50;
	
    private Bitmap image = null;
    public RectF bounds;
    public PointF position = null;
    private int topOffset = 0;
    private int bottomOffset = 50;
    public PointF anchor = null;
    public Paint paint = new Paint();

    public SelectionHandle() {
        paint.setColor(Color.GRAY);
        bounds = new RectF();
        position = new PointF();
        anchor = new PointF();
    }

    public void setPosition(float x, float y) {
        this.position.set(x, y);
    }

    public void setAnchor(float x, float y) {
        this.anchor.set(x, y);
    }

    public void setImage(Bitmap  b) {
        image = b;
    }

    public void draw(Canvas canvas) {
        if (image == null) {
            // Example: position (100, 200) gives bounds from 80, 200 to 120, 280.
            bounds.set(position.x - 20, position.y,
                    position.x + 20, position.y + 80);
            canvas.drawRect(bounds, paint);
        } else {
            // A 60 px wide image spans from x - 30 to x + 30, with its top at position.y.
            int halfWidth = image.getWidth()/2;
            bounds.set(position.x -halfWidth, position.y,
                    position.x + halfWidth, position.y + image.getHeight());
            canvas.drawBitmap(image, position.x - halfWidth, position.y - 0, paint);
        }
    }

    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }

    public float getAnchorX() {
        return anchor.x;
    }

    public float getAnchorY() {
        return anchor.y;
    }

    /**
     * Compares y first and x only on the same y, so an anchor at (50, 10) is at or before (20,
     * 30). Equal points count as at or before.
     */
    public boolean isAtOrBefore(float anchorX, float anchorY) {
        if (this.anchor.y < anchorY) {
            return true;
        } else if (this.anchor.y == anchorY) {
            return (this.anchor.x <= anchorX);
        }
        return false;
    }
}
