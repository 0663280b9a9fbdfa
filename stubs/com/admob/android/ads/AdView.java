/*
 * Stand-in for the AdMob banner view of the old AdMob SDK, which no registry serves here.
 * An ad service is not rebuilt: this view only takes the members the game calls, shows
 * nothing and fetches no ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The real view fetches a new ad here; the stand-in has none to fetch. */
    public void requestFreshAd() {
    }
}
