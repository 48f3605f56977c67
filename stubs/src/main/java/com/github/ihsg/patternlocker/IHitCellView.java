// Stand-in for com.github.ihsg.patternlocker.IHitCellView (PatternLocker library, not served here).
package com.github.ihsg.patternlocker;

import android.graphics.Canvas;

public interface IHitCellView {
    void draw(Canvas canvas, CellBean cellBean, boolean isError);
}
