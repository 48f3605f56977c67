package com.velrolor.auth.utils;

public class MathUtil {

    /**
     * 计算两个点的距离
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static double distance(double x1,double y1,double x2,double y2){
        // Euclidean distance. For example, (0,0) and (3,4) give 5.
        return Math.sqrt(Math.abs((x1-x2))*Math.abs((x1-x2))+Math.abs((y1-y2))*Math.abs((y1-y2)));
    }

    /**
     * 根据正切值得角度
     * @param y
     * @param x
     * @return
     */
    public static double pointTotoDegrees(double y,double x){
        // The result is in degrees, from -180 to 180.
        return Math.toDegrees(Math.atan2(y,x));
    }

}
