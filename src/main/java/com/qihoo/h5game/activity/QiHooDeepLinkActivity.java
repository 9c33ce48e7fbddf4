/*
 * An activity that only runs the default Activity creation and sets no content.
 */
package com.qihoo.h5game.activity;

import android.app.Activity;
import android.os.Bundle;

public class QiHooDeepLinkActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
