// Stand-in for Google Mobile Ads' banner AdView: no network and no real ad; a loaded banner is a
// plain grey bar of its ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (adSize.height * density));
        setBackgroundColor(Color.LTGRAY);
    }

    public void destroy() {
        setBackgroundColor(Color.TRANSPARENT);
        setMinimumHeight(0);
    }
}
