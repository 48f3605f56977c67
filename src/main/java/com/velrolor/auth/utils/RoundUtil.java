package com.velrolor.auth.utils;

public class RoundUtil {
    /**
     * .判断是否在圆中心的圆中
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @param radius 圆的半径
     * @param centerX 圆的圆心的 x 坐标
     * @param centerY 圆的圆心得 y 坐标
     * @return
     */
    public static boolean checkInRound(float x, float y, float radius, float centerX, float centerY){
        float sideOne = centerX - x;
        float sideTwo = centerY - y;

        // Strictly less than, so a point exactly on the circle counts as outside. Arguments are
        // ordered point, radius, then centre.
        return Math.sqrt((sideOne*sideOne) + (sideTwo * sideTwo)) < radius;
    }

}
