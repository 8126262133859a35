package demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

/** The rules JSBridge applies between the game and the SDK. */
public class JSBridgeRulesTest extends AppTestBase {

    @Test
    public void setLanguage_mapsTraditionalChineseJapaneseAndTheRestToEnglish() {
        startApp();
        String[][] cases = {{"zh", "TW", "cn_f"}, {"zh", "CN", "en"}, {"ja", "JP", "ja"}, {"fr", "FR", "en"}};
        for (String[] c : cases) {
            activity.getResources().getConfiguration().locale = new Locale(c[0], c[1]);
            JSBridge.setLanguage();
            settle();
            List<String> js = js();
            assertEquals(c[0] + "-" + c[1], "uleeSDK.receiveLanguage('" + c[2] + "');", js.get(js.size() - 1));
        }
    }

    @Test
    public void recordEvent_takesTheSecondPartAsParameterWhenThereIsOne() {
        startApp();
        JSBridge.recordEvent("tutorial#");
        JSBridge.recordEvent("shop##coins");
        JSBridge.recordEvent("stage#4#hard");
        settle();
        assertEquals(List.of("onEvent shop", "onEvent stage 4"), messages("StubUmeng"));
    }

    @Test
    public void results_escapeQuotesBackslashesAndNewlines() {
        JSBridge.buPay("it's C:\\grass\nnext\rline");
        assertEquals(List.of("uleeSDK.buPay('it\\'s C:\\\\grass\\nnext\\rline');"), js());
    }

    @Test
    public void paidSuccessAndIncompleteList_sendOneCallPerPurchase() {
        String purchases = "[{\"product\":\"coins_android_099\",\"token\":\"t1\"},{\"token\":\"t2\"}]";
        JSBridge.callback.paidSuccess(purchases);
        JSBridge.callback.incompleteList(purchases);
        assertEquals(List.of(
                "uleeSDK.payComplete('{\"code\":\"1\", \"productid\":\"coins_android_099\", \"data\":[{\"product\":\"coins_android_099\",\"token\":\"t1\"}]}');",
                "uleeSDK.payComplete('{\"code\":\"1\", \"productid\":\"\", \"data\":[{\"token\":\"t2\"}]}');",
                "uleeSDK.buPay('{\"productid\":\"coins_android_099\", \"data\":[{\"product\":\"coins_android_099\",\"token\":\"t1\"}]}');",
                "uleeSDK.buPay('{\"productid\":\"\", \"data\":[{\"token\":\"t2\"}]}');"), js());
    }
}
