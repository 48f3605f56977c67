/*
 * Draws an animated completion mark: a blue arc that sweeps round the view, then a check mark
 * drawn stroke by stroke inside it. Each onDraw advances progress and the two line offsets held in
 * fields, draws the current frame and schedules the next redraw. The animation state lives only in
 * these fields and moves on once per frame.
 */
package com.velrolor.auth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AuthDoneView extends View {

    private int progress = 0;
    //对勾的起始点
    private int line1_x=0,line1_y=0;
    //对勾的结束点
    private int line2_x=0,line2_y=0;

    public AuthDoneView(Context context) {
        super(context);
    }

    public AuthDoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthDoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        progress += 3;
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.arc_blue));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        //对勾的半长
        int halfLength = getWidth()/5;
        //中间点的位置
        int centerX = getWidth()/2;
        int centerY = getWidth()/2;

        int radius = getWidth()/2-5;
        int left = centerX-halfLength;
        int top = centerX-radius-1;
        int right = centerX+radius+1;
        int bottom = centerX+radius+1;
        RectF rectF = new RectF(top, top, right, bottom);
        //蓝色：进度
        canvas.drawArc(rectF, 235, progress * -360 / 100, false, paint);

        if(progress >= 100){
            int subRadius = radius/3;
            if(line1_x<subRadius) {
                line1_x+=2;
                line1_y+=2;
            }
            //对勾左半边
            canvas.drawLine(left, centerY, left + line1_x, centerY + line1_y, paint);

            // The left stroke's offset grows by 3 per frame (2 above, 1 here) while line2 follows
            // its end. For example, width 200 gives subRadius 31, and after 11 frames line1 is 33,
            // where the right stroke starts climbing by 2 per frame.
            if (line1_x <= subRadius + 1) {
                line2_x = line1_x;
                line2_y = line1_y;
                line1_x++;
                line1_y++;
            }
            if (line1_x >= subRadius) {
                if (line2_x <= radius) {
                    line2_x+=2;
                    line2_y-=2;
                }
            }
            //对勾右半边
            canvas.drawLine(left + line1_x - 1, centerY + line1_y, left + line2_x, centerY + line2_y, paint);
        }
        //延迟绘制
        postInvalidateDelayed(1);

    }

}
