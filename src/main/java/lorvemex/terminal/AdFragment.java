/*
 * Hosts a banner ad inside a fragment. onCreate starts the ads SDK and creates the preference
 * reader, onCreateView builds an AdView inside the inflated layout, and onResume requests a fresh
 * banner each time, honouring the stored non-personalized flag. The adView field is shared by
 * every lifecycle method and stays null if its setup failed, so each caller that touches it checks
 * it first.
 */
package lorvemex.terminal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * A simple {@link Fragment} subclass.
 */
public class AdFragment extends Fragment {

    /**
     * Created in onCreateView; stays null when the constructor or its setup throws.
     */
    private AdView adView;
    private TerminalPrefs prefs;

    /**
     * Loads a banner into adView. When the stored npa flag is true, the request
     * carries the extra "npa" = "1" keyed by AdMobAdapter. A null adView makes loadAd throw, and
     * the catch logs it.
     */
    private void loadBannerAd() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (prefs.isAdsNpa()) {
            // Request non-personalized ads only
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder = adRequestBuilder.a(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = adRequestBuilder.a();
        try {
            adView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("adf_terminal", "interstitial.LoadAd -> Exception:" + e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_ad, container, false);
        ImageView imageView = view.findViewById(R.id.imageViewBaner);
        RelativeLayout adRelativeLayout = view.findViewById(R.id.RelativeLayout_adf);
        LinearLayout adLinearLayout = view.findViewById(R.id.layout_adview);
        try {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            imageView.setImageResource(R.drawable.opro);
            adLinearLayout.addView(adView);
        } catch (Exception e) {
            Log.e("adf_terminal", "new mAdView() -> Exception: " + e.toString());
        }
        // Runs whether or not the try block above succeeded.
        adRelativeLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps prefs across configuration changes: onCreate and onDestroy
        // are skipped then, while onCreateView still runs and builds a new AdView.
        setRetainInstance(true);
        MobileAds.a(getActivity(), "ca-app-pub-0000000000000000~0000000000");
        prefs = new TerminalPrefs(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against the null left by a failed setup in onCreateView.
        if (adView != null) {
            adView.a();
        }
        // Runs on every resume, so returning to the fragment asks for a new banner.
        loadBannerAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.b();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.c();
        }
    }
}
