/*
 * Draws the adapter's items as rows around a center line and scrolls them by a pixel count,
 * totalScrollY, measured from initPosition. Drags add finger movement directly, while flings and
 * snapping run as repeating tasks on one background thread. The main-thread handler redraws, and
 * when a snap ends it turns the scroll into the selected index and notifies the listener. Each new
 * task first cancels the previous one, so only one task moves the wheel at a time.
 */
package com.velrolor.auth.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 滚轮选择控件。惯性滚动(InertiaTimerTask)和回弹对齐(SmoothScrollTimerTask)在定时线程上改变
 * totalScrollY，再通过handler回到主线程：1000 重绘，2000 惯性结束开始对齐，3000 对齐结束回调选中项。
 */
public class WheelView extends View {
    /**
     * Milliseconds between fling steps; SMOOTH_DELAY is the gap between snap steps.
     */
    private static final int VELOCITY_FLING = 5;
    private static final int SMOOTH_DELAY = 10;
    /**
     * Rows that fit the preferred height; onDraw also paints one extra row above and below.
     */
    private static final int ITEMS_VISIBLE = 5;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    invalidate();
                    break;
                case 2000:
                    smoothScroll();
                    break;
                case 3000:
                    invalidate();
                    onItemSelected();
                    break;
            }
        }
    };

    /**
     * One background thread per view runs the scheduled steps one after another.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mFuture;
    private GestureDetector gestureDetector;
    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private Paint paintText;
    private Paint paintCenter;
    private float previousY;

    /**
     * Cyclic by default: indexes wrap past either end, and setCyclic(false) clamps them to the
     * first and last item.
     */
    boolean isLoop = true;
    float itemHeight;
    int initPosition;
    /**
     * Pixels scrolled away from initPosition; positive values bring later items toward the center.
     */
    int totalScrollY;
    private int selectedItem;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new LoopViewGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setTextSize(textSize);
        paintText.setColor(Color.GRAY);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintCenter = new Paint(paintText);
        paintCenter.setColor(Color.BLACK);
        // Example: 16sp at density 2 is 32px text, giving 80px rows and a 400px preferred height.
        itemHeight = textSize * 2.5F;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
    }

    public void setCurrentItem(int currentItem) {
        // The scroll resets to 0, so drawing and positionAt count from the new item; the listener
        // is not called.
        this.initPosition = currentItem;
        this.selectedItem = currentItem;
        totalScrollY = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return selectedItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public int getItemsCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    void cancelFuture() {
        // cancel(true) interrupts a step in progress; the reference is cleared only after a
        // successful cancel.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }

    /**
     * 惯性滚动，velocityY为手指甩动的纵向速度
     */
    void scrollBy(float velocityY) {
        cancelFuture();
        // Starts at once and repeats every 5 ms until cancelFuture is next called.
        mFuture = mExecutor.scheduleWithFixedDelay(new InertiaTimerTask(this, velocityY), 0,
                VELOCITY_FLING, TimeUnit.MILLISECONDS);
    }

    /**
     * 对齐到最近的一项
     */
    void smoothScroll() {
        // Distance to the nearest row boundary. With itemHeight 40 and totalScrollY 95, the
        // remainder is 15, which is at most half a row, so the wheel moves -15 to 80. With -95,
        // the remainder becomes 25, so it moves +15 to -80.
        int offset = (int) ((totalScrollY % itemHeight + itemHeight) % itemHeight);
        if (offset > itemHeight / 2.0F) {
            offset = (int) (itemHeight - offset);
        } else {
            offset = -offset;
        }
        cancelFuture();
        mFuture = mExecutor.scheduleWithFixedDelay(new SmoothScrollTimerTask(this, offset), 0,
                SMOOTH_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: initPosition 2, scrollY 95, itemHeight 40 gives 2 + round(2.375) = 4. With 3 items
     * a cyclic wheel wraps this to 1, and a non-cyclic one clamps it to 2.
     */
    private int positionAt(int scrollY) {
        int count = getItemsCount();
        int position = initPosition + Math.round(scrollY / itemHeight);
        if (isLoop) {
            return (position % count + count) % count;
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    private void onItemSelected() {
        // The guard also keeps positionAt from taking a modulo by zero.
        if (getItemsCount() == 0) {
            return;
        }
        selectedItem = positionAt(totalScrollY);
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(selectedItem);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the parent's spec. The height asks for five rows, and resolveSize
        // lets an exact or smaller parent limit win.
        int height = (int) (itemHeight * ITEMS_VISIBLE);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float centerY = getHeight() / 2.0F;
        // floor keeps offset in [0, itemHeight). For example, itemHeight 40 and totalScrollY -10
        // give center initPosition-1 and offset 30.
        int center = initPosition + (int) Math.floor(totalScrollY / itemHeight);
        float offset = totalScrollY - (center - initPosition) * itemHeight;
        // With ITEMS_VISIBLE 5 this runs i from -3 to 3, seven rows, so partly scrolled rows at
        // both edges are drawn.
        for (int i = -ITEMS_VISIBLE / 2 - 1; i <= ITEMS_VISIBLE / 2 + 1; i++) {
            int index = center + i;
            if (isLoop) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // y is the row's center; shifting by half of ascent plus descent centers the text's
            // glyphs on it.
            float y = centerY + i * itemHeight - offset;
            // The row within half a row height of the center line is drawn black, all others gray.
            Paint paint = Math.abs(y - centerY) < itemHeight / 2.0F ? paintCenter : paintText;
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2.0F,
                    y - (paint.descent() + paint.ascent()) / 2.0F, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first; an event it consumes skips the drag
        // handling below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                previousY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up lowers rawY and so increases the scroll. Raw screen
                // coordinates are used so the view's own movement doesn't count, and the int cast
                // drops fractions on each event.
                totalScrollY += (int) (previousY - event.getRawY());
                previousY = event.getRawY();
                invalidate();
                break;
            default:
                // Up, cancel and any other action snap the wheel to the nearest row.
                smoothScroll();
                break;
        }
        return true;
    }
}
