/*
 * Binds two parallel string arrays to list rows. The row count and getItem come from the country
 * array, and getView fills a recycled or newly inflated item_country_code row with the name at a
 * position and the code at the same index, prefixed with "+". The code array must be at least as
 * long as the country array, or getView throws for the extra rows.
 */
package com.velrolor.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrolor.auth.R;

/**
 * 国家和区号列表，两个数组按下标一一对应
 */
public class CountryCodeAdapter extends BaseAdapter {
    private Context context;
    private String[] countryList;
    private String[] countryCodeList;

    public CountryCodeAdapter(Context context, String[] countryList, String[] countryCodeList) {
        this.context = context;
        this.countryList = countryList;
        this.countryCodeList = countryCodeList;
    }

    @Override
    public int getCount() {
        return countryList.length;
    }

    @Override
    public Object getItem(int position) {
        return countryList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With attachToRoot false the list view adds the row itself; a recycled row keeps its
            // layout and only gets new texts.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country_code, parent, false);
        }
        TextView countryName = (TextView) convertView.findViewById(R.id.country_name);
        TextView countryCode = (TextView) convertView.findViewById(R.id.country_code);
        countryName.setText(countryList[position]);
        countryCode.setText("+" + countryCodeList[position]);
        return convertView;
    }
}
