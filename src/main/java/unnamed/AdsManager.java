/*
 * Reads ads.json once, in the singleton's constructor, into four static unit IDs and two more-app
 * lists, then starts the ad SDK with the application context. loadAd records a
 * primary-to-secondary fallback and asks the primary's controller to load; when that controller
 * reports an error, its observer loads the fallback. showInterstitial shows the first of two units
 * whose controller has an ad loaded and calls back when its UII closes, or at once if neither is
 * loaded. Controllers are created lazily, one per unit ID.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.adview.modals.UnitConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;

/**
 * Reads the app's ad settings (assets/ads.json), loads interstitials through one
 * AdUnitController per ad unit and shows the first loaded one.
 */
public class AdsManager {

    /**
     * Static, so they hold whatever the last read() stored and anyone can overwrite them; a
     * missing key becomes an empty string through optString.
     */
    public static String loadPrimaryId, loadSecondaryId, showPrimaryId, showSecondaryId;

    private static AdsManager instance;

    private final Map<String, AdUnitController> controllers = new HashMap<>();
    // The unit loaded next when a unit's load fails.
    private final Map<String, String> fallbacks = new HashMap<>();
    private List<MoreApp> splashMoreApps, exitMoreApps;

    public interface AdCallback {
        void onComplete();
    }

    /**
     * A missing or malformed ads.json becomes an IllegalStateException, so getInstance fails
     * rather than returning a manager with no settings.
     */
    private AdsManager(Context context) {
        try (InputStream in = context.getAssets().open("ads.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file; an empty file throws and lands in the catch.
            read(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable ad settings", e);
        }
        GreedyGameAds.start(context.getApplicationContext());
    }

    /**
     * The first caller's context is used; later contexts are ignored once the instance exists.
     */
    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    void read(JSONObject settings) {
        loadPrimaryId = settings.optString("loadPrimaryId");
        loadSecondaryId = settings.optString("loadSecondaryId");
        showPrimaryId = settings.optString("showPrimaryId");
        showSecondaryId = settings.optString("showSecondaryId");
        splashMoreApps = moreApps(settings.optJSONArray("splashMoreApps"));
        exitMoreApps = moreApps(settings.optJSONArray("exitMoreApps"));
    }

    private static List<MoreApp> moreApps(JSONArray array) {
        List<MoreApp> apps = new ArrayList<>();
        // A missing array yields an empty list rather than null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject app = array.optJSONObject(i);
            apps.add(new MoreApp(app.optString("id"), app.optString("icon"), app.optString("name"),
                    app.optString("packageName")));
        }
        return apps;
    }

    public List<MoreApp> getSplashMoreApps() {
        return splashMoreApps;
    }

    public List<MoreApp> getExitMoreApps() {
        return exitMoreApps;
    }

    /**
     * The error observer moves a failed unit on to its recorded fallback, and the equals check
     * keeps a unit from falling back to itself. After loadAd(a, A, B), if A fails then B loads,
     * and if B also fails the chain stops unless B has its own fallback.
     */
    private AdUnitController controller(final String unitId) {
        AdUnitController controller = controllers.get(unitId);
        if (controller == null) {
            controller = new AdUnitController(new UnitConfig(unitId));
            controller.getErrorObservable().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object error) {
                    // The fallback is looked up when the error arrives, so a later loadAd with
                    // another secondary changes where this unit falls back.
                    String next = fallbacks.get(unitId);
                    if (next != null && !next.equals(unitId)) {
                        controller(next).loadAd();
                    }
                }
            });
            controllers.put(unitId, controller);
        }
        return controller;
    }

    public void loadAd(Activity activity, String primaryId, String secondaryId) {
        // Replaces any earlier fallback for this primary; loadAd(a, A, B) followed by loadAd(a, A,
        // C) makes C the unit tried when A fails.
        fallbacks.put(primaryId, secondaryId);
        controller(primaryId).loadAd();
    }

    public void showInterstitial(Activity activity, final AdCallback callback, String primaryId, String secondaryId) {
        for (String unitId : new String[]{primaryId, secondaryId}) {
            // Only units that already got a controller through loadAd or a fallback are
            // considered, and the primary wins when both are loaded.
            AdUnitController controller = controllers.get(unitId);
            if (controller != null && controller.getAdLoaded()) {
                controller.getUiiStateObservable().addObserver(new Observer() {
                    @Override
                    public void update(Observable o, Object state) {
                        if (state == UiiState.CLOSE) {
                            // Removing itself on CLOSE makes the callback run once per show, even
                            // if the same controller shows and closes again later.
                            o.deleteObserver(this);
                            callback.onComplete();
                        }
                    }
                });
                controller.showUii(true);
                return;
            }
        }
        // Neither unit has a loaded ad, so the caller continues at once.
        callback.onComplete();
    }
}
