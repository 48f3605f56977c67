/*
 * Timer task that eases the WheelView by a fixed offset, moving a tenth of what remains on each
 * run and at least one unit. Each move updates totalScrollY and posts message 1000 to the view's
 * handler. When the task is done, it calls cancelFuture and posts message 3000.
 */
package com.velrolor.auth.view.wheelview;

import java.util.TimerTask;

final class SmoothScrollTimerTask extends TimerTask {
    int realOffset;
    int offset;
    final WheelView loopView;
    /**
     * Integer.MAX_VALUE marks that the remaining offset has not yet been copied from offset.
     */
    int realTotalOffset = Integer.MAX_VALUE;

    SmoothScrollTimerTask(WheelView loopview, int offset) {
        super();
        this.loopView = loopview;
        this.offset = offset;
    }

    public final void run() {
        if(this.realTotalOffset == Integer.MAX_VALUE) {
            this.realTotalOffset = this.offset;
        }
        // Example: offset 25 moves 2 first, leaving 23; a remainder of 5 gives (int)0.5 = 0, which
        // becomes 1 in the remainder's sign.
        this.realOffset = (int)(this.realTotalOffset * 0.1F);
        if(this.realOffset == 0) {
            if(this.realTotalOffset < 0)
                this.realOffset = -1;
            else
                this.realOffset = 1;
        }
        // The task stops with at most 1 unit left, so that last unit is never applied.
        if(Math.abs(this.realTotalOffset) <= 1) {
            this.loopView.cancelFuture();
            this.loopView.handler.sendEmptyMessage(3000);
            return;
        }
        this.loopView.totalScrollY += this.realOffset;
        if(!this.loopView.isLoop) {
            float itemHeight = this.loopView.itemHeight;
            float minScrollY = -this.loopView.initPosition * itemHeight;
            float maxScrollY = (this.loopView.getItemsCount() - 1 - this.loopView.initPosition) * itemHeight;
            // Without looping, a step that reaches either end bound is undone and the task stops
            // there.
            if(this.loopView.totalScrollY <= minScrollY || this.loopView.totalScrollY >= maxScrollY) {
                this.loopView.totalScrollY -= this.realOffset;
                this.loopView.cancelFuture();
                this.loopView.handler.sendEmptyMessage(3000);
                return;
            }
        }
        this.loopView.handler.sendEmptyMessage(1000);
        // The remainder shrinks only after a move has actually been applied.
        this.realTotalOffset -= this.realOffset;
    }
}
