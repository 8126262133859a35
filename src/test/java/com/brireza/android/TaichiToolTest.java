package com.brireza.android;

import static org.junit.Assert.assertEquals;

import com.brireza.android.utils.PreferenceUtil;

import demo.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The ad revenue sums reported to Firebase. */
public class TaichiToolTest extends AppTestBase {

    private static List<String> events(String prefix) {
        return messages("StubFirebaseAnalytics").stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void reportTotal_carriesSumsBelowOneCentToTheNextImpression() {
        TaichiTool.getInstance().reportTotal(0.004);
        TaichiTool.getInstance().reportTotal(0.007);
        TaichiTool.getInstance().reportTotal(0.004);
        List<String> totals = events("Total_Ads_Revenue_001 ");
        assertEquals(1, totals.size());
        Matcher value = Pattern.compile("value=([0-9.]+)").matcher(totals.get(0));
        value.find();
        assertEquals(0.011, Double.parseDouble(value.group(1)), 1e-6);
    }

    @Test
    public void reportThreshold_firesEachTierOncePerDayAndSeveralAtOnce() {
        SDKApplication.thresholds = "{\"top50\":0.01,\"top40\":0.02,\"top30\":0.04,\"top20\":0.08,\"top10\":0.16}";
        TaichiTool taichi = TaichiTool.getInstance();
        taichi.reportThreshold(0.015);
        taichi.reportThreshold(0.001);
        taichi.reportThreshold(0.1);
        assertEquals(List.of("AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top30Percent",
                "AdLTV_OneDay_Top20Percent"), tiers());

        // A window that ended yesterday: the sum starts again.
        long day = 24 * 3600 * 1000L;
        PreferenceUtil.putLong(RuntimeEnvironment.getApplication(), "onedaystart", System.currentTimeMillis() - 2 * day);
        PreferenceUtil.putLong(RuntimeEnvironment.getApplication(), "onedayend", System.currentTimeMillis() - day);
        taichi.reportThreshold(0.015);
        assertEquals(5, tiers().size());
        assertEquals("AdLTV_OneDay_Top50Percent", tiers().get(4));
    }

    private static List<String> tiers() {
        return events("AdLTV_OneDay_").stream().map(m -> m.substring(0, m.indexOf(' '))).collect(Collectors.toList());
    }
}
