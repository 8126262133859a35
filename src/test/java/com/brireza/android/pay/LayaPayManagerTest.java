package com.brireza.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brireza.android.utils.PreferenceUtil;

import demo.AppTestBase;
import demo.JSBridge;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;

/** How purchases are verified with the billing server. */
public class LayaPayManagerTest extends AppTestBase {
    private static final String BILLING = "https://api.billing.example/google_pay?action=";
    private static final String UNPAID = "uleeSDK.payComplete('{\"code\":\"0\"}');";

    @Test
    public void verifyOrder_paysOnlyOnCode200() throws Exception {
        startApp();
        Method verifyOrder = LayaPayManager.class.getDeclaredMethod("verifyOrder", String.class, String.class, String.class);
        verifyOrder.setAccessible(true);
        String cancelled = UUID.randomUUID().toString();
        get(BILLING + "create&order_id=" + cancelled + "&product_id=coins_android_099");
        get(BILLING + "cancel&order_id=" + cancelled);

        // 201: the order was cancelled; another code: the server has no such order; then a non-200 reply.
        verifyOrder.invoke(LayaPayManager.getInstance(), BILLING + "verify&order_id=" + cancelled + "&product_id=coins_android_099", "[]", cancelled);
        verifyOrder.invoke(LayaPayManager.getInstance(), BILLING + "verify&order_id=unknown&product_id=coins_android_099", "[]", "unknown");
        verifyOrder.invoke(LayaPayManager.getInstance(), "https://api.billing.example/no_such_path", "[]", "unknown");
        settle();
        assertEquals(Collections.nCopies(3, UNPAID), js());
        assertTrue(PreferenceUtil.getBoolean(activity, "first_pay", true));
    }

    @Test
    public void pay_unknownProductAnswersUnpaidWithoutAnOrder() {
        startApp();
        JSBridge.pay("no_such_product");
        assertEquals(UNPAID, awaitJs("uleeSDK.payComplete("));
        assertTrue(messages("StubGameServer").stream().noneMatch(m -> m.contains("google_pay")));
    }

    private static void get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }
}
