/*
 * Pairs each locker action (password set, modify, verify, and close) with a fixed integer code
 * from one to four.
 */
package com.velrolor.auth.constant;

public enum LockerType {
    SET(1),//密码设定
    MODIFY(2),//密码修改
    VERIFY(3),//密码验证
    CLOSE(4);
    private final int val;

    private LockerType(int val) {
        this.val = val;
    }

    public int getValue() {
        return val;
    }
}
