/*
 * Timer task that animates a fling on the WheelView and runs repeatedly until it cancels itself.
 * The first run takes the fling velocity, clamped to ±2000, as speed. Each run moves totalScrollY
 * by speed/100, eases speed by 20 toward zero and posts message 1000 to the view's handler. Once
 * |speed| is 20 or less, it calls cancelFuture and posts message 2000 instead.
 */
package com.velrolor.auth.view.wheelview;

import java.util.TimerTask;

final class InertiaTimerTask extends TimerTask {
    final float velocityY;
    final WheelView loopView;
    /**
     * Integer.MAX_VALUE marks that the first run has not yet set the starting speed.
     */
    float speed = Integer.MAX_VALUE;

    InertiaTimerTask(WheelView loopview, float velocityY) {
        super();
        this.loopView = loopview;
        this.velocityY = velocityY;
    }

    public final void run() {
        if(this.speed == Integer.MAX_VALUE) {
            // Example: velocityY 3500 becomes speed 2000, a first step of 20; velocityY -800 is
            // kept as -800, a step of -8.
            if(Math.abs(this.velocityY) > 2000F) {
                if(this.velocityY > 0.0F) {
                    this.speed = 2000F;
                } else {
                    this.speed = -2000F;
                }
            } else {
                this.speed = this.velocityY;
            }
        }
        if(Math.abs(this.speed) >= 0.0F && Math.abs(this.speed) <= 20F) {
            this.loopView.cancelFuture();
            this.loopView.handler.sendEmptyMessage(2000);
            return;
        }
        // The cast truncates, so any speed between 20 and 100 in magnitude gives a zero step while
        // it keeps decaying.
        int step = (int)(this.speed * 10F / 1000F);
        loopView.totalScrollY -= step;
        if(!this.loopView.isLoop) {
            float itemHeight = this.loopView.itemHeight;
            // The bounds match the first and last item relative to initPosition; for example, 10
            // items, initPosition 3 and itemHeight 50 give -150 to 300.
            float minScrollY = -this.loopView.initPosition * itemHeight;
            float maxScrollY = (this.loopView.getItemsCount() - 1 - this.loopView.initPosition) * itemHeight;
            // Within 0.3 item height of an end, that bound becomes the position before this step
            // (totalScrollY + step), so the clamp below can pin the wheel there.
            if(this.loopView.totalScrollY - itemHeight * 0.3D < minScrollY)
                minScrollY = this.loopView.totalScrollY + step;
            else
                if(this.loopView.totalScrollY + itemHeight * 0.3D > maxScrollY)
                    maxScrollY = this.loopView.totalScrollY + step;
            // Hitting a bound sets speed to ±40, which the decay below cuts to ±20, so the next
            // run ends the fling.
            if(this.loopView.totalScrollY <= minScrollY) {
                this.speed = 40F;
                this.loopView.totalScrollY = (int)minScrollY;
            } else
                if(this.loopView.totalScrollY >= maxScrollY) {
                    this.loopView.totalScrollY = (int)maxScrollY;
                    this.speed = -40F;
                }
        }
        if(this.speed < 0.0F)
            this.speed += 20F;
        else
            this.speed -= 20F;
        this.loopView.handler.sendEmptyMessage(1000);
    }
}
