// Stand-in for the banner view of Google's ad SDK (an ad service, not rebuilt here). It shows a
// plain placeholder banner that says whether the request it loaded asks for non-personalized ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    /**
     * The id is ignored here, while the SDK needs it set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Fetches no ad and only sets placeholder text.
     */
    public void loadAd(AdRequest adRequest) {
        Bundle extras = adRequest.networkExtras.getBundle(AdMobAdapter.class.getName());
        boolean npa = extras != null && "1".equals(extras.getString("npa"));
        setText(npa ? "Ad banner (npa = 1)" : "Ad banner");
    }

    /** Resume. */
    public void a() {
    }

    /** Pause. */
    public void b() {
    }

    /** Destroy. */
    public void c() {
    }
}
