/*
 * Loads drawables from the GSR data file and applies them to views as backgrounds, state-dependent
 * backgrounds or image content. getInstance creates one shared instance and stores the application
 * context that getDrawable uses for every load. The setters go through getDrawable and swallow any
 * exception, so an exception during loading leaves the view unchanged.
 */
package com.qihoo.h5game.res;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.h5game.graphics.DensityDrawableLoader;

public class ResourceLoader {

    private static ResourceLoader instance = null;
    /**
     * Application context taken from the first non-null getInstance call; later calls do not
     * replace it.
     */
    private static Context appContext;

    private ResourceLoader() {
    }

    public static ResourceLoader getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new ResourceLoader();
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Id 0 means no drawable and yields null without touching the data file.
     */
    public Drawable getDrawable(int resId) {
        if (resId == 0) {
            return null;
        }
        return DensityDrawableLoader.loadDrawable(appContext, GSR.GSRFILE, resId);
    }

    public void setBackground(View view, int resId) {
        try {
            Drawable drawable = getDrawable(resId);
            setViewBackground(view, drawable);
        } catch (Exception e) {
        }
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so the order matters. An
     * enabled view shows press while pressed or focused, and nr otherwise. A disabled but focused
     * view shows press. The empty set comes last and matches everything else, so any other
     * disabled view shows disable.
     */
    public void setStateBackground(
            View view, int nr, int press, int disable) {
        try {
            Drawable nrDrawable = getDrawable(nr);
            Drawable pressDrawable = getDrawable(press);
            Drawable disableDrawable = getDrawable(disable);
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                    pressDrawable);
            sld.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                    pressDrawable);
            sld.addState(new int[] { android.R.attr.state_enabled },
                    nrDrawable);
            sld.addState(new int[] { android.R.attr.state_focused },
                    pressDrawable);
            sld.addState(new int[] { }, disableDrawable);
            setViewBackground(view, sld);
        } catch (Exception e) {
        }
    }

    public void setViewBackground(View view, Drawable d) {
        view.setBackgroundDrawable(d);
    }

    public void setImageResource(ImageView imageView, int resId) {
        try {
            imageView.setImageDrawable(getDrawable(resId));
        } catch (Exception e) {
        }
    }
}
