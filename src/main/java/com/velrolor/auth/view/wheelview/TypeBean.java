/*
 * Wheel option holding one text; toString returns it, so anything that draws it through
 * String.valueOf shows the name.
 */
package com.velrolor.auth.view.wheelview;

/**
 * 滚轮选项，显示的文字即name
 */
public class TypeBean {
    private String name;

    public TypeBean(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
