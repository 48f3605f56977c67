// Stand-in for com.github.ihsg.patternlocker.CellBean (PatternLocker library, not served here).
package com.github.ihsg.patternlocker;

/**
 * Grid cell at (x, y); of tests point-in-circle hits.
 */
public class CellBean {
    public final int id;
    public final float x;
    public final float y;
    public final float radius;
    public boolean isHit;

    public CellBean(int id, float x, float y, float radius) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public boolean of(float px, float py) {
        float dx = px - x, dy = py - y;
        return dx * dx + dy * dy <= radius * radius;
    }
}
