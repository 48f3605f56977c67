package com.velrolor.auth.base;

/**
 * activity接口
 */
public interface IActivity {
    //布局内的控件 初始化
    void initView();
    //初始化数据
    void initData();
}
