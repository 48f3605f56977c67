// Stand-in for com.github.ihsg.patternlocker.PatternIndicatorView (PatternLocker library, not served here):
// a small 3x3 that shows the last drawn pattern.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> hitList = new ArrayList<Integer>();
    private boolean isError;

    /**
     * attrs only reaches View here; the library view reads its colors and line width from it,
     * while this stub uses fixed colors.
     */
    public PatternIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateState(List<Integer> hitList, boolean isError) {
        this.hitList.clear();
        if (hitList != null) {
            this.hitList.addAll(hitList);
        }
        this.isError = isError;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() / 3f, h = getHeight() / 3f, r = Math.min(w, h) / 4f;
        for (int i = 0; i < 9; i++) {
            boolean hit = hitList.contains(i);
            paint.setStyle(hit ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(!hit ? 0xFFBDBDBD : isError ? 0xFFF44336 : 0xFF2196F3);
            canvas.drawCircle((i % 3 + 0.5f) * w, (i / 3 + 0.5f) * h, r, paint);
        }
    }
}
