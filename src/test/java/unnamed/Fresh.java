/*
 * Called first in each test's setup. It destroys the ads client, running its destroy listeners and
 * nulling its instance, and resets AdsManager's private static instance by reflection so the next
 * getInstance builds a new one. It also empties AdProvider's maps and AdService's recorded lists
 * in place.
 */
package unnamed;

import com.greedygame.core.AdService;
import com.greedygame.core.GreedyGameAds;

import java.lang.reflect.Field;

/** Drops the app's singletons, which outlive a test in Robolectric's class loader. */
public final class Fresh {
    public static void app() throws Exception {
        GreedyGameAds.destroy();
        Field instance = AdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdProvider provider = AdProvider.Companion.getInstance();
        provider.getAdQueues().clear();
        provider.getControllers().clear();
        provider.getCurrentAds().clear();
        provider.getMediationBases().clear();
        AdService.INSTANCE.getSignals().clear();
        AdService.INSTANCE.getEngagements().clear();
        AdService.INSTANCE.getRequests().clear();
    }
}
