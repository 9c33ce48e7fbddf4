package com.qihoo.h5game.activity.view;

import android.view.View;

/**
 * Click listener with an empty body. A click on a view using it has no effect.
 */
class PayDialog$1 implements View.OnClickListener {
     PayDialog$1() {
    }

    @Override
    public void onClick(View v) {
    }
}
