/*
 * Checks that launching MainActivity registers the activity with PlatformChanelManager and wires
 * both method channels. On each channel, appinfo and p2p_engine, a known method gets an answer and
 * an unknown one is reported as notImplemented.
 */
package com.zalsario.guoguo;

import static org.junit.Assert.assertEquals;

import host.DartSide;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void configureFlutterEngineAddsThePluginsThatAnswerTheirChannels() {
        MainActivity activity = DartSide.launch();
        assertEquals(activity, PlatformChanelManager.getActivity());
        assertEquals(activity.getApplicationInfo().packageName, BuildConfig.APPLICATION_ID);
        Object apps = DartSide.call(activity, DartSide.APPINFO, "appList", null);
        assertEquals(true, ((List<?>) apps).contains(BuildConfig.APPLICATION_ID));
        // getFetchOffset answers 10 right after launch, before any task exists.
        assertEquals(10, DartSide.call(activity, DartSide.P2P_ENGINE, "getFetchOffset", null));
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide.call(activity, DartSide.APPINFO, "nothing", null));
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide.call(activity, DartSide.P2P_ENGINE, "nothing", null));
    }
}
