package com.brarilor.mobile.mathforkids;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.canvas.Stroke;

/**
 * A surface to write an answer on with a finger. Every point drawn since the last clear belongs
 * to one stroke, which is what the recognizer reads.
 */
public class CanvasView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke stroke = new Stroke();
    private boolean locked;

    public CanvasView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 12);
    }

    /**
     * Called with true when the first point is drawn and with false on clear.
     */
    public void updateActionButtons(boolean notEmpty) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            default:
                return true;
        }
        stroke.addPoint(new PointF(x, y));
        if (stroke.getNumberOfPoints() == 1) {
            updateActionButtons(true);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    public void clear() {
        path.reset();
        stroke = new Stroke();
        invalidate();
        updateActionButtons(false);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public Stroke getStroke() {
        return stroke;
    }
}
