// Stand-in for com.github.ihsg.patternlocker.PatternLockerView (PatternLocker library, not served here):
// a 3x3 pattern drawn by touch; after a finished pattern it freezes, clears itself and calls onClear.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {
    /**
     * The freeze is a fixed 1 s and is always followed by an automatic clear; the library takes
     * both the freeze time and whether to clear from its attributes.
     */
    private static final long FREEZE_DURATION = 1000;
    /**
     * The colors are fixed, and the constructor passes attrs only to View, whereas the library
     * reads colors and line width from them; getHitColor and the other getters therefore always
     * return these values.
     */
    private final int normalColor = 0xFFBDBDBD;
    private final int hitColor = 0xFF2196F3;
    private final int errorColor = 0xFFF44336;
    private final int circleColor = 0xFF2196F3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> hitList = new ArrayList<Integer>();
    private List<CellBean> cells;
    private IHitCellView hitCellView;
    private OnPatternChangeListener listener;
    private boolean isError;
    private boolean touchable = true;
    private float endX, endY;
    private int cellsWidth, cellsHeight;

    private final Runnable clearAction = new Runnable() {
        @Override
        public void run() {
            touchable = true;
            clearHitData();
            if (listener != null) {
                listener.onClear(PatternLockerView.this);
            }
        }
    };

    public PatternLockerView(Context context) {
        this(context, null);
    }

    public PatternLockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getHitColor() {
        return hitColor;
    }

    public int getErrorColor() {
        return errorColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public PatternLockerView setHitCellView(IHitCellView hitCellView) {
        this.hitCellView = hitCellView;
        return this;
    }

    public void build() {
        invalidate();
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) {
        this.listener = listener;
    }

    public void updateStatus(boolean isError) {
        this.isError = isError;
        invalidate();
    }

    private List<CellBean> getCells() {
        if (cells == null || cellsWidth != getWidth() || cellsHeight != getHeight()) {
            cells = new ArrayList<CellBean>();
            cellsWidth = getWidth();
            cellsHeight = getHeight();
            float w = getWidth() / 3f, h = getHeight() / 3f;
            float radius = Math.min(w, h) / 3f;
            for (int i = 0; i < 9; i++) {
                cells.add(new CellBean(i, (i % 3 + 0.5f) * w, (i / 3 + 0.5f) * h, radius));
            }
        }
        return cells;
    }

    private void clearHitData() {
        for (CellBean cell : getCells()) {
            cell.isHit = false;
        }
        hitList.clear();
        isError = false;
        invalidate();
    }

    private boolean findHitCell(float x, float y) {
        for (CellBean cell : getCells()) {
            if (!cell.isHit && cell.of(x, y)) {
                cell.isHit = true;
                hitList.add(cell.id);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !touchable) {
            return super.onTouchEvent(event);
        }
        endX = event.getX();
        endY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearHitData();
                findHitCell(endX, endY);
                if (listener != null) {
                    listener.onStart(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (findHitCell(endX, endY) && listener != null) {
                    listener.onChange(this, new ArrayList<Integer>(hitList));
                }
                break;
            case MotionEvent.ACTION_UP:
                findHitCell(endX, endY);
                endX = endY = 0;
                if (!hitList.isEmpty()) {
                    if (listener != null) {
                        listener.onComplete(this, new ArrayList<Integer>(hitList));
                    }
                    touchable = false;
                    postDelayed(clearAction, FREEZE_DURATION);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<CellBean> all = getCells();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(all.get(0).radius / 8f);
        paint.setColor(isError ? errorColor : hitColor);
        for (int i = 1; i < hitList.size(); i++) {
            CellBean a = all.get(hitList.get(i - 1)), b = all.get(hitList.get(i));
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
        if (!hitList.isEmpty() && endX > 0) {
            CellBean last = all.get(hitList.get(hitList.size() - 1));
            canvas.drawLine(last.x, last.y, endX, endY, paint);
        }
        for (CellBean cell : all) {
            if (cell.isHit && hitCellView != null) {
                hitCellView.draw(canvas, cell, isError);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(normalColor);
                canvas.drawCircle(cell.x, cell.y, cell.radius, paint);
            }
        }
    }
}
