/*
 * Draws a hit cell of the pattern lock as an outer ring and two filled disks inside it, switching
 * to the error colour when the draw is wrong.
 */
package com.velrolor.auth.helper.locker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.github.ihsg.patternlocker.CellBean;
import com.github.ihsg.patternlocker.IHitCellView;

public class RippleLockerHitCellView implements IHitCellView {

    private Paint linePaint;
    private Paint paint;
    /**
     * The three colours start as 0, fully transparent, until the chained setters set them.
     */
    private @ColorInt
    int hitColor;
    private @ColorInt
    int errorColor;
    private @ColorInt
    int circleColor;

    public RippleLockerHitCellView() {
        // Fill paint for the two inner disks; linePaint strokes the outer ring.
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        linePaint = new Paint();
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @ColorInt
    public int getHitColor() {
        return hitColor;
    }

    public RippleLockerHitCellView setHitColor(@ColorInt int hitColor) {
        this.hitColor = hitColor;
        return this;
    }

    @ColorInt
    public int getErrorColor() {
        return errorColor;
    }

    public RippleLockerHitCellView setErrorColor(@ColorInt int errorColor) {
        this.errorColor = errorColor;
        return this;
    }

    @ColorInt
    public int getCircleColor() {
        return circleColor;
    }

    public RippleLockerHitCellView setCircleColor(@ColorInt int circleColor) {
        this.circleColor = circleColor;
        return this;
    }

    /**
     * Draws the ring at full radius, then a translucent disk at two thirds and a solid disk at one
     * third; the saved canvas state is restored at the end.
     */
    @Override
    public void draw(@NonNull Canvas canvas, @NonNull CellBean cellBean, boolean error) {
        int state = canvas.save();
        linePaint.setColor(error ? getErrorColor() : getCircleColor());
        canvas.drawCircle(cellBean.x, cellBean.y, cellBean.radius, linePaint);
        // The mask keeps the RGB bits and caps alpha at 0x43, so 0xFF2196F3 becomes 0x432196F3, a
        // faint version of the same colour.
        paint.setColor(getColor(error) & 0x43ffffff);
        canvas.drawCircle(cellBean.x, cellBean.y, cellBean.radius * 2.0f / 3.0f, paint);
        paint.setColor(getColor(error));
        canvas.drawCircle(cellBean.x, cellBean.y, cellBean.radius * 1.0f / 3.0f, paint);
        canvas.restoreToCount(state);
    }

    @ColorInt
    private int getColor(boolean error) {
        return error ? getErrorColor() : getHitColor();
    }

}
