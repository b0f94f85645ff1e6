/*
 * Checks the ad consent flow against a real MainActivity: the question shown at the first start,
 * what each answer stores, and that the banner asks for non-personalized ads exactly when the npa
 * flag is set. The consent status and the prefs both live in the test application, so a value
 * written before start() is what the activity reads. The dialog record is reset on every start, so
 * a null latest dialog proves that this start asked nothing.
 */
package lorvemex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Host is used here only for its application context.
     */
    private final Host host = new Host();
    private final TerminalPrefs prefs = new TerminalPrefs(host.app);
    private final ConsentInformation consent = ConsentInformation.getInstance(host.app);

    private MainActivity start() {
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String banner(MainActivity activity) {
        LinearLayout adLayout = activity.findViewById(R.id.layout_adview);
        // The banner text is the first child of the ad layout; it carries the suffix "(npa = 1)"
        // only while the npa flag is set.
        return ((TextView) adLayout.getChildAt(0)).getText().toString();
    }

    @Test
    public void bannerRequestCarriesNpaOnlyWhenFlagged() {
        // A known status suppresses the dialog, so the only thing that differs between the two
        // starts is the npa flag.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        assertEquals("Ad banner", banner(start()));
        prefs.setAdsNpa(true);
        assertEquals("Ad banner (npa = 1)", banner(start()));
    }

    @Test
    public void unknownConsentIsAskedOnceAndNonPersonalizedSetsNpa() {
        // Consent starts out UNKNOWN in a fresh test, so this start shows the question.
        start();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.string_consent), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work queued by the click before the stored values are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        assertTrue(prefs.isAdsNpa());

        MainActivity next = start();
        // The second start sees the stored answer and asks nothing, yet the banner still follows
        // the npa flag.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ad banner (npa = 1)", banner(next));
    }

    @Test
    public void resetConsentAsksAgainOnNextStart() {
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        prefs.setAdsNpa(true);
        MainActivity main = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.findViewById(R.id.button_settings).performClick();
        // The reset control puts consent back to UNKNOWN, which is why the next start below shows
        // the question again.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().resetConsentButton.performClick();

        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertFalse(prefs.isAdsNpa());
    }
}
