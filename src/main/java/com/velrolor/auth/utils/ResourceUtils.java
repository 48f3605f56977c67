/*
 * Reads strings, colors and drawables through the context from OlymApplication.getContext, and
 * turns dp into pixels with the screen density.
 */
package com.velrolor.auth.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.velrolor.auth.base.OlymApplication;

/**
 *
 *dp转PX和获取系统资源
 *
 */
public class ResourceUtils {

    /**
     * 获取string.xml的字符串
     * @param id    资源的ID
     * @return
     */
    public static String getString(int id) {
        return OlymApplication.getContext().getString(id);
    }

    public static int getColor(int colorId){
        return OlymApplication.getContext().getResources().getColor(colorId);
    }

    public static Drawable get(int id) {
        return ContextCompat.getDrawable(OlymApplication.getContext(), id);
    }


    /**
     * 将dp转为px
     * @param dipValue
     * @return
     */
    public static int dip2px(float dipValue) {
        float scale = OlymApplication.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values: 3dp at density 1.5 gives 4.5 + 0.5 =
        // 5 px.
        return (int) (dipValue * scale + 0.5f);
    }

}
