/*
 * Shows a list of URL strings, one item_submit_url row each, reusing recycled rows. Until setData
 * is called the adapter holds an empty list and reports zero rows.
 */
package com.velrolor.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrolor.auth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 提交页面的URL列表
 */
public class UrlListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> urlList = new ArrayList<>();

    public UrlListViewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<String> urlList) {
        // The caller's list is kept by reference, so later changes to it show after the next
        // notifyDataSetChanged; a null list makes getCount throw.
        this.urlList = urlList;
    }

    @Override
    public int getCount() {
        return urlList.size();
    }

    @Override
    public Object getItem(int position) {
        return urlList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_submit_url, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.submit_url_textview)).setText(urlList.get(position));
        return convertView;
    }
}
