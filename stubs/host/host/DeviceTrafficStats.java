// Stand-in for the device's traffic counters: Robolectric reports a uid's traffic as
// TrafficStats.UNSUPPORTED, so this shadow gives the uid's counter that the device (a test or the start) sets;
// the total comes from ShadowTrafficStats.setTotalRxBytes.
package host;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class DeviceTrafficStats extends ShadowTrafficStats {
    public static volatile long uidRxBytes = TrafficStats.UNSUPPORTED;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return uidRxBytes;
    }
}
