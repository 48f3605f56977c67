/*
 * Lists countries so the user can pick one, and returns the choice to the caller. onCreate relies
 * on BaseActivity having loaded countryList and countryCodeList and builds the adapter from both.
 * A row click runs didSelect, which sets the result and closes the screen; the back button closes
 * it with no result set.
 */
package com.velrolor.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velrolor.auth.adapter.CountryCodeAdapter;

public class CountryActivity extends BaseActivity {

    public static final String result_select = "result_select";
    public static final int request_code = 0x10101;
    public static final int result_code = 0x10102;

    private ListView countryCodeListView;
    private CountryCodeAdapter countryCodeAdapter;
    private Context context;

    private Button backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        // initView needs the layout set above, and must come before the listener setup below,
        // which uses the views it finds.
        this.initView();
        context = this;
        countryCodeAdapter = new CountryCodeAdapter(this, this.countryList, this.countryCodeList);
        this.countryCodeListView.setAdapter(countryCodeAdapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryActivity.this.finish();
            }
        });


        this.countryCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                didSelect(position);
            }
        });
    }

    public void initView() {
        countryCodeListView = (ListView) findViewById(R.id.country_code_listView);
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setVisibility(View.VISIBLE);
    }

    private void didSelect(int position) {

        Intent intent = new Intent();
        // Only the clicked row position is returned, keyed by result_select, with result_code as
        // the result code.
        intent.putExtra(result_select, position);
        setResult(result_code, intent);
        CountryActivity.this.finish();

    }

}
