package com.velrolor.auth.view.wheelview;

import java.util.TimerTask;

final class InertiaTimerTask extends TimerTask {
    final float velocityY;
    final WheelView loopView;
    float speed = Integer.MAX_VALUE;

    InertiaTimerTask(WheelView loopview, float velocityY) {
        super();
        this.loopView = loopview;
        this.velocityY = velocityY;
    }

    public final void run() {
        // First run only: the fling velocity is clamped to ±2000 so the decay always ends within a
        // bounded number of ticks.
        if(this.speed == Integer.MAX_VALUE) {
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
        // Stops once speed is 20 or below and posts 2000 to the handler.
        if(Math.abs(this.speed) >= 0.0F && Math.abs(this.speed) <= 20F) {
            this.loopView.cancelFuture();
            this.loopView.handler.sendEmptyMessage(2000);
            return;
        }
        // The step per tick is speed/100 pixels; e.g. speed 2000 moves 20 px, and speed then drops
        // by 20 each tick.
        int i = (int)((float)(this.speed * 10F) / 1000F);
        loopView.totalScrollY -= i;
        // Without looping, coming within 0.3 item heights past the first or last item clamps the
        // scroll and reverses at speed 40.
        if(!this.loopView.isLoop) {
            float f1 = this.loopView.itemHeight;
            float f2 = (float)(-this.loopView.initPosition) * f1;
            float f3 = (float)(this.loopView.getItemsCount() - 1 - this.loopView.initPosition) * f1;
            if((double)this.loopView.totalScrollY - (double)f1 * 0.3D < (double)f2)
                f2 = this.loopView.totalScrollY + i;
            else
                if((double)this.loopView.totalScrollY + (double)f1 * 0.3D > (double)f3)
                    f3 = this.loopView.totalScrollY + i;
            if(this.loopView.totalScrollY <= f2) {
                this.speed = 40F;
                this.loopView.totalScrollY = (int)f2;
            } else
                if(this.loopView.totalScrollY >= f3) {
                    this.loopView.totalScrollY = (int)f3;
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
