package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The shop: catalogue from shop_state, a gift quote for a valid name only, payment by coins. */
class ShopScreenTest {
    @Test
    void giftQuoteForAValidNameThenPaymentByCoins() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        int mark = TestHost.sent("tn:command").size();
        // "focus" opens the product's checkout at once (for oneself, so the name field is absent).
        host.recv("tn:state", "{\"type\":\"shop_state\",\"balance\":500,\"coin\":\"C\",\"focus\":\"vip\",\"products\":["
                + "{\"id\":\"vip\",\"name\":\"VIP\",\"category\":\"privileges\",\"state\":\"buy\",\"price\":\"100\",\"coinsPay\":true},"
                + "{\"id\":\"cat\",\"name\":\"Cat\",\"category\":\"pets\",\"state\":\"soon\"}]}");
        assertInstanceOf(ShopScreen.class, host.client.field_1755);
        Thread.sleep(250);
        List<String> frame = host.render();
        assertTrue(frame.contains("text: VIP") && frame.contains("text: Cat"), frame.toString());
        assertEquals(List.of("quote vip|1|"), TestHost.menuOps(mark));

        // Checkout layout in the right panel (x 426, width 194): the "В подарок" toggle is at (525, 97, 85x14).
        TestHost.clickCanvas(567, 104);
        host.type("ab");
        Thread.sleep(450);
        frame = host.render();
        assertTrue(frame.contains("text: Введите ник получателя"), frame.toString());
        host.type("c");
        Thread.sleep(450);
        host.render();
        assertEquals(List.of("quote vip|1|", "quote vip|1|abc"), TestHost.menuOps(mark));

        // A late answer for the purchase for oneself is dropped; the one for "abc" is kept.
        host.recv("tn:state", "{\"type\":\"shop_quote\",\"id\":\"vip\",\"quantity\":1,\"recipient\":\"\",\"coins\":90}");
        assertTrue(host.render().stream().anyMatch(line -> line.startsWith("text: Считаю цену")));
        host.recv("tn:state", "{\"type\":\"shop_quote\",\"id\":\"vip\",\"quantity\":1,\"recipient\":\"abc\",\"coins\":100}");
        assertTrue(host.render().contains("text: К оплате: 100 C"));
        // Below the name field (y 115) and the status line: the method select at (436, 160, 174x22),
        // its menu from y 184 with coins first, and the pay button at (436, 300, 174x22).
        TestHost.clickCanvas(523, 171);
        host.render();
        TestHost.clickCanvas(523, 195);
        host.render();
        // Actions go out at most once per 100 ms.
        Thread.sleep(120);
        TestHost.clickCanvas(523, 311);
        assertEquals(List.of("quote vip|1|", "quote vip|1|abc", "coins vip|1|100|abc"), TestHost.menuOps(mark));
        host.recv("tn:state", "{\"type\":\"shop_result\",\"id\":\"vip\",\"ok\":true,\"text\":\"Paid\"}");
        assertTrue(host.render().contains("text: Paid"));
        host.client.method_1507(null);
    }
}
