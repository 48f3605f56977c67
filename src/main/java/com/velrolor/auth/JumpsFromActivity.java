/*
 * Relays a link that launched the app: the incoming intent's data Uri is passed as the "uri"
 * string extra to StartPageActivity, and this activity finishes at once.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class JumpsFromActivity extends Activity {

    private Intent intent;
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jumps_from);

        /*
        activity接收intent传递的参数
         */
        this.intent = getIntent();
        this.uri = this.intent.getData();

        Intent intent = new Intent(this, StartPageActivity.class);
        // The incoming intent must carry data, since uri is used here without a check.
        intent.putExtra("uri", uri.toString());
        this.startActivity(intent);
        this.finish();
    }
}
