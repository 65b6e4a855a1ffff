/*
 * Implements an in-game shop drawn on a fixed 640×360 canvas that is scaled to the window:
 * category tabs, a scrolling four-column product grid, and a right panel that shows either product
 * details or a checkout form. Product data, description lines and payment answers arrive as JSON
 * through loadState, loadLines and the three on… handlers. User actions go out through
 * ActionSender, and sendAction throttles them to one every 100 ms. Every frame clears hitAreas,
 * redraws everything and registers a fresh ClickArea for each clickable thing. The press handler
 * maps the pointer into canvas units and runs the last matching area. In checkout, a price quote
 * is requested after a short debounce. An answer is kept only if it still matches the current
 * product, quantity and recipient, and payment is enabled only once a quote without an error is
 * held.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_8824;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The screen owns all of its state. Drawing and input handling both read the same fields, so
 * values that a frame computes (scale, offsets, hit areas, slider and menu rectangles) are used by
 * the input events that come before the next frame.
 */
public final class ShopScreen extends class_437 {

    /**
     * All layout numbers below are in canvas units. The draw method scales the canvas uniformly,
     * so these constants never change with window size.
     */
    private static final int CANVAS_WIDTH = 640;
    private static final int CANVAS_HEIGHT = 360;
    private static final int MARGIN = 20;
    private static final int TOP = 16;
    private static final int HEADER_HEIGHT = 22;
    private static final int TAB_Y = 48;
    private static final int TAB_WIDTH = 104;
    private static final int TAB_HEIGHT = 20;
    private static final int TAB_GAP = 6;
    /**
     * GRID_BOTTOM − GRID_TOP is 254, which equals GRID_VIEW_HEIGHT, so the grid viewport is
     * exactly GRID_VIEW_HEIGHT tall.
     */
    private static final int GRID_TOP = 76;
    private static final int GRID_BOTTOM = 330;
    /**
     * 392 is four 92-wide cards plus three 8-unit gaps (368 + 24). The scrollbar at 416 sits 4
     * units to the right of the grid area (20 + 392).
     */
    private static final int GRID_AREA_WIDTH = 392;
    /**
     * ROW_PITCH is a 120-tall card plus an 8-unit gap. Row r is drawn at GRID_TOP + r·128 −
     * scrollOffset, and the arrow keys scroll by this amount.
     */
    private static final int ROW_PITCH = 128;
    private static final int GRID_VIEW_HEIGHT = 254;
    private static final int COLUMNS = 4;
    private static final int CARD_WIDTH = 92;
    private static final int CARD_HEIGHT = 120;
    private static final int COLUMN_GAP = 8;
    private static final int COVER = 74;
    private static final int COVER_CHIP = 32;
    private static final int SCROLLBAR_X = 416;
    private static final int RIGHT_PANEL_X = 416;
    private static final int MODAL_SIDE = 10;
    /**
     * The panel spans x 426 to 620, which leaves the same 20-unit right margin. Its bottom is 48 +
     * 282 = 330, level with GRID_BOTTOM.
     */
    private static final int PANEL_LEFT = RIGHT_PANEL_X + MODAL_SIDE;
    private static final int PANEL_TOP = TAB_Y;
    private static final int PANEL_WIDTH = 194;
    private static final int PANEL_HEIGHT = 282;
    /**
     * The description list runs from 198 to 294. This stays above the action button, which
     * drawRightPanel places at PANEL_TOP + PANEL_HEIGHT − 30 = 300.
     */
    private static final int LIST_TOP = 198;
    private static final int LIST_HEIGHT = 96;
    private static final int CORNER = 6;
    private static final int SPACING = 10;
    /**
     * Tab index 0 shows every product, index 1 shows the "privileges" and "boosty" categories, and
     * any other index shows "pets" (see matchesTab).
     */
    private static final String[] TABS = {"Все товары", "Привилегии", "Питомцы"};
    /**
     * step comes from the "base" key and is at least 1, and maxQuantity is never below step. The
     * state strings compared elsewhere are "buy", "owned" and "soon". Any other state is treated
     * like "soon" in the detail panel.
     */
    private record Product(String id, String name, String category, String image, String state,
                           String price, int step, int maxQuantity, boolean coinsPayable) {
    }

    /**
     * A non-empty error blocks both payment paths and is shown in red instead of the prices. A
     * zero coins or rubles value hides that price.
     */
    private record PaymentResult(int quantity, int coins, long rubles, String euro, String error) {
    }

    /**
     * ok selects the green or red text colour. A non-empty link adds the reopen and copy buttons
     * under the text.
     */
    private record Notice(boolean ok, String text, String link, long time) {
    }

    /**
     * Rectangles are in canvas units and half-open on their right and bottom edges. sliderArea and
     * methodMenuArea are built with a null action and are only ever tested with contains.
     */
    private record ClickArea(double x, double y, double width, double height, Runnable action) {

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    private LeaderboardScreen.Theme theme = LeaderboardScreen.THEME_V2;
    private final List<Product> products = new ArrayList<>();
    /**
     * Rebuilt from empty on every frame in draw order. The press handler scans it backwards, so
     * whatever was drawn last wins where areas overlap.
     */
    private final List<ClickArea> hitAreas = new ArrayList<>();
    /**
     * Holds the parsed description lines for each product id. loadState clears it because a reload
     * can replace any product.
     */
    private final Map<String, List<class_2561>> textCache = new HashMap<>();
    /**
     * Holds the eased 0–1 value for each animation key. Keys that are no longer drawn keep their
     * last value.
     */
    private final Map<String, Float> animations = new HashMap<>();
    private int tabIndex;
    private int balance;
    private String coinSymbol = "\uE15E";
    /**
     * An empty id means nothing is selected. selectedProduct then returns null and the panel shows
     * its placeholder.
     */
    private String selectedProductId = "";
    /**
     * Empty when no product has the id "coins". That hides the top-up button and makes
     * selectCoinsProduct do nothing.
     */
    private String coinsProductId = "";
    /**
     * True only while the grid scrollbar is being dragged. Scroll easing and card hover are
     * suspended during that time.
     */
    private boolean scrolling;
    /**
     * Rebuilt each frame while the payment menu is open and null otherwise. It covers both the
     * select box and the option list.
     */
    private ClickArea methodMenuArea;

    private boolean checkoutOpen;
    private boolean giftMode;
    /**
     * Set when checkout opens for a product already in state "owned". Such a checkout is locked to
     * gift mode.
     */
    private boolean owned;
    private boolean editingRecipient;
    private boolean sliderDragging;
    /**
     * The amount being bought. It is kept between step and maxQuantity by setQuantity, and it is
     * also part of quote matching.
     */
    private int quantity;
    /**
     * Null while a quote is pending. Every change to quantity, recipient or gift mode sets it back
     * to null.
     */
    private PaymentResult quote;
    /**
     * Covers the whole quantity row, including the +/- buttons. The wheel handler uses it to
     * decide when scrolling changes the quantity.
     */
    private ClickArea sliderArea;
    private String recipient = "";
    private boolean methodMenuOpen;
    private String paymentMethod = "";
    private boolean paymentPending;
    private Notice notice;
    /**
     * scrollOffset is the grid position drawn this frame and eases toward scrollTarget. Dragging
     * the scrollbar sets both directly.
     */
    private double scrollOffset;
    private double scrollTarget;
    private double listScroll;
    private double listScrollTarget;
    /**
     * The distance from the top of the scrollbar thumb to the grab point, so dragging does not
     * make the thumb jump.
     */
    private double dragOffset;
    /**
     * Recomputed every frame. toCanvasX and toCanvasY use the values from the last frame to map
     * input events back onto the canvas.
     */
    private double scale = 1;
    private double offsetX;
    private double offsetY;
    private double canvasOffset;
    /**
     * Marks the start of the 220 ms slide-in. loadState resets it, so each reload replays the
     * animation.
     */
    private long openedAt = System.currentTimeMillis();
    private long lastFrameNanos = System.nanoTime();
    /**
     * The time at which a quote request becomes due. Zero means one has already been sent and no
     * new request is scheduled.
     */
    private long quoteDueAt;
    /**
     * The time of the last action that was actually sent. It is used both for the 100 ms throttle
     * and for the 3 s quote retry.
     */
    private long lastRequestAt;
    /**
     * Compared by identity in wrappedDescription to decide whether the cached wrapped lines can be
     * reused.
     */
    private List<class_2561> cachedSource;

    public ShopScreen() {
        super(class_2561.method_43470("Магазин"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Empty override, so nothing is drawn here. The draw method paints the full background itself
     * with LeaderboardScreen.drawBackground.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void method_57734(class_332 graphics) {
    }

    /**
     * A missing key gives "", so callers compare with "" rather than checking for null.
     */
    private static String str(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static int num(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    /**
     * Replaces the whole product list from a state message. It keeps the current selection if that
     * product is still visible under the current tab, and otherwise selects the first visible
     * product. An open checkout survives only if its product is still purchasable, and in that
     * case its quote is requested again. An optional "focus" id jumps to that product on the first
     * tab and opens its checkout.
     */
    public void loadState(JsonObject object) {
        // Only the exact theme value "v1" selects the light theme. Any other value, including a
        // missing key, gives the dark theme.
        theme = str(object, "theme").equals("v1") ? LeaderboardScreen.THEME_V1 : LeaderboardScreen.THEME_V2;
        balance = num(object, "balance", 0);
        if (object.has("coin")) {
            coinSymbol = object.get("coin").getAsString();
        }
        String previousId = selectedProductId;
        products.clear();
        textCache.clear();
        // Cleared before the loop so a reload without a "coins" product hides the top-up button.
        coinsProductId = "";
        for (JsonElement element : object.getAsJsonArray("products")) {
            JsonObject productObject = element.getAsJsonObject();
            // With base 0, step becomes 1. With base 10 and max 5, maxQuantity becomes 10, so the
            // quantity controls are hidden because maxQuantity is not greater than step.
            int step = Math.max(1, num(productObject, "base", 1));
            int max = Math.max(step, num(productObject, "max", step));
            Product product = new Product(str(productObject, "id"), str(productObject, "name"),
                    str(productObject, "category"), str(productObject, "image"), str(productObject, "state"),
                    str(productObject, "price"), step, max,
                    productObject.has("coinsPay") && productObject.get("coinsPay").getAsBoolean());
            products.add(product);
            if (product.id.equals("coins")) {
                coinsProductId = product.id;
            }
        }
        List<Product> visible = visibleProducts();
        // If the old id is gone or filtered out by the current tab, the first visible product is
        // chosen. If the tab is empty the selection becomes "".
        selectedProductId = visible.stream().anyMatch(candidate -> candidate.id.equals(previousId))
                ? previousId : visible.isEmpty() ? "" : visible.getFirst().id;
        Product current = selectedProduct();
        // A reload that removes the product, or changes its state away from "buy", closes the
        // checkout under the user.
        if (checkoutOpen && (current == null || !current.state.equals("buy"))) {
            checkoutOpen = false;
        }
        if (checkoutOpen) {
            // Prices may have changed, so any held quote is dropped and quoteDueAt is set to now,
            // which makes the next frame ask again.
            quote = null;
            quoteDueAt = System.currentTimeMillis();
        }
        // A state reload ends any pending payment, which re-enables the checkout buttons.
        paymentPending = false;
        scrolling = false;
        openedAt = System.currentTimeMillis();
        String focusId = str(object, "focus");
        // The focus id must exist in the full product list. Switching to tab 0 first guarantees it
        // is also among the visible products.
        if (!focusId.isEmpty() && products.stream().anyMatch(candidate -> candidate.id.equals(focusId))) {
            tabIndex = 0;
            scrollTarget = 0;
            scrollOffset = 0;
            // If the focused product is already selected, selectProduct returns early without
            // closing the checkout. startPurchase below resets the checkout anyway.
            selectProduct(focusId);
            List<Product> all = visibleProducts();
            int focusIndex = 0;

            // Scans for the focused product's grid position. If an id appeared more than once, the
            // last match would be used.
            for (int index = 0; index < all.size(); index++) {
                if (all.get(index).id.equals(focusId)) {
                    focusIndex = index;
                }
            }
            // The focused product's row times the row pitch puts that row at the top of the grid,
            // then clampToSpan limits it using the row count. For example, index 9 is row 2, which
            // gives a target of 256 before the clamp. Only the target is set, so the grid eases
            // there.
            scrollTarget = LayoutMath.clampToSpan(focusIndex / COLUMNS * ROW_PITCH, rowCount(), ROW_PITCH, GRID_VIEW_HEIGHT);
            Product focused = selectedProduct();
            // Checkout opens only for products in state "buy". An owned or upcoming product is
            // just selected and scrolled to.
            if (focused != null && focused.state.equals("buy")) {
                startPurchase();
            }
        }
    }

    /**
     * Stores the description for one product. Each entry of "lines" is a JSON text component
     * string. Ids that are not in the current product list are ignored.
     */
    public void loadLines(JsonObject object) {
        String id = str(object, "id");
        if (products.stream().noneMatch(candidate -> candidate.id.equals(id))) {
            return;
        }
        List<class_2561> lines = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray("lines")) {
            lines.add(parseComponent(element.getAsString()));
        }
        // List.copyOf makes a new list object, so the identity check in wrappedDescription sees
        // the change and rewraps the text.
        textCache.put(id, List.copyOf(lines));
    }

    /**
     * Drops answers that are out of date. Product, quantity and recipient must all equal what the
     * checkout shows now, so a late answer to an earlier quantity or name can never be displayed.
     * A dropped answer leaves quote null, and the retry in the draw method asks again after 3 s.
     */
    public void onPaymentResult(JsonObject object) {
        if (!checkoutOpen || !str(object, "id").equals(selectedProductId)
                || num(object, "quantity", 0) != quantity || !str(object, "recipient").equals(recipient())) {
            return;
        }
        // The quote records the current quantity. Since the matching above has already required
        // equality, this is the same as the quantity in the message.
        quote = new PaymentResult(quantity,
                num(object, "coins", 0),
                object.has("rubles") ? object.get("rubles").getAsLong() : 0,
                str(object, "euro"),
                str(object, "error"));
    }

    /**
     * Any outcome message clears the pending flag. Only one for the selected product shows a
     * notice, whose "ok" flag decides whether the text is green or red.
     */
    public void onPaymentError(JsonObject object) {
        paymentPending = false;
        if (!str(object, "id").equals(selectedProductId)) {
            return;
        }
        notice = new Notice(object.has("ok") && object.get("ok").getAsBoolean(),
                str(object, "text"), "", System.currentTimeMillis());
    }

    /**
     * Ends the pending state, shows the amount with a test marker when "test" is true, and keeps
     * the URL in the notice so the reopen and copy buttons can use it.
     */
    public void onPaymentLink(JsonObject object) {
        paymentPending = false;
        String url = str(object, "url");
        if (str(object, "id").equals(selectedProductId)) {
            boolean demo = object.has("test") && object.get("test").getAsBoolean();
            notice = new Notice(true, "Ссылка на оплату открыта в браузере · " + str(object, "amount")
                    + (demo ? " · ТЕСТ" : ""), url, System.currentTimeMillis());
        }
        openUrl(url);
    }

    private static void openUrl(String url) {
        if (!url.startsWith("https://")) {
            return;
        }
        try {
            class_156.method_668().method_673(URI.create(url));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * An empty string gives an empty component. Otherwise the string is parsed as JSON through the
     * text-component codec, and anything that fails to parse or throws comes back as the raw
     * string as literal text.
     */
    private static class_2561 parseComponent(String json) {
        if (json.isEmpty()) {
            return class_2561.method_43473();
        }
        try {
            class_310 client = class_310.method_1551();
            // Uses ops derived from client.field_1687 when it is present and plain JsonOps
            // otherwise, so parsing also works when field_1687 is null.
            DynamicOps<JsonElement> ops = client.field_1687 != null
                    ? client.field_1687.method_30349().method_57093(JsonOps.INSTANCE) : JsonOps.INSTANCE;
            return class_8824.field_46597.parse(ops, JsonParser.parseString(json))
                    .result().orElse(class_2561.method_43470(json));
        } catch (RuntimeException broken) {
            return class_2561.method_43470(json);
        }
    }

    private boolean matchesTab(Product product, int index) {
        if (index == 0) {
            return true;
        }
        // Any index other than 0 or 1 goes to the "pets" test.
        return index == 1
                ? product.category.equals("privileges") || product.category.equals("boosty")
                : product.category.equals("pets");
    }

    /**
     * Builds a new filtered list in load order on each call. It is called several times per frame
     * and from rowCount.
     */
    private List<Product> visibleProducts() {
        List<Product> visible = new ArrayList<>();
        for (Product product : products) {
            if (matchesTab(product, tabIndex)) {
                visible.add(product);
            }
        }
        return visible;
    }

    /**
     * Searches all products, not only the visible ones, so the selection still resolves while its
     * tab hides it.
     */
    private Product selectedProduct() {
        for (Product product : products) {
            if (product.id.equals(selectedProductId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Ceiling division by the column count gives the number of grid rows. For example, 9 products
     * give (9 + 3) / 4 = 3.
     */
    private int rowCount() {
        return (visibleProducts().size() + COLUMNS - 1) / COLUMNS;
    }

    /**
     * Switching tabs jumps the grid to the top without easing. The selection changes only if the
     * selected product is not on the new tab.
     */
    private void selectTab(int index) {
        if (index == tabIndex) {
            return;
        }
        playClickSound();
        tabIndex = index;
        scrollTarget = 0;
        scrollOffset = 0;
        List<Product> visible = visibleProducts();
        if (visible.stream().noneMatch(candidate -> candidate.id.equals(selectedProductId))) {
            selectProduct(visible.isEmpty() ? "" : visible.getFirst().id);
        }
    }

    /**
     * Selecting a different product resets the description scroll and closes checkout, any notice
     * and the method menu. Choosing the same id again changes nothing.
     */
    private void selectProduct(String id) {
        if (id.equals(selectedProductId)) {
            return;
        }
        selectedProductId = id;
        listScrollTarget = 0;
        listScroll = 0;
        checkoutOpen = false;
        notice = null;
        methodMenuOpen = false;
    }

    private void startPurchase() {
        startCheckout(false);
    }

    /**
     * Opens checkout for the selected product. It refuses products in state "soon", and refuses
     * "owned" ones unless this is a gift. Quantity starts at one step, and quoteDueAt = now
     * requests a quote on the next frame.
     */
    private void startCheckout(boolean gift) {
        Product product = selectedProduct();
        if (product == null || product.state.equals("soon") || (product.state.equals("owned") && !gift)) {
            return;
        }
        playClickSound();
        checkoutOpen = true;
        owned = product.state.equals("owned");
        // An owned product can only be gifted, so owned forces gift mode whatever was passed in.
        giftMode = gift || owned;
        // The name field takes focus automatically only when it is empty. A name kept from an
        // earlier gift is left as it is.
        editingRecipient = giftMode && recipient.isEmpty();
        quantity = product.step;
        quote = null;
        notice = null;
        methodMenuOpen = false;
        quoteDueAt = System.currentTimeMillis();
    }

    /**
     * When buying for oneself an empty recipient is sent and compared, even if a name was typed
     * earlier and is still stored.
     */
    private String recipient() {
        return giftMode ? recipient : "";
    }

    private boolean isRecipientValid() {
        // The self-purchase mode is always valid. Gift mode needs 3–16 letters, digits or
        // underscores.
        return !giftMode || recipient.matches("[A-Za-z0-9_]{3,16}");
    }

    private void setGiftMode(boolean gift) {
        // Ignores requests that change nothing, and for owned products ignores switching back to
        // self.
        if (gift == giftMode || owned && !gift) {
            return;
        }
        playClickSound();
        giftMode = gift;
        editingRecipient = giftMode && recipient.isEmpty();
        quote = null;
        notice = null;
        quoteDueAt = System.currentTimeMillis();
    }

    /**
     * Each edit pushes the quote request 400 ms into the future, so typing a name sends one quote
     * request after the pause rather than one per key.
     */
    private void setRecipient(String value) {
        if (value.equals(recipient)) {
            return;
        }
        recipient = value;
        quote = null;
        notice = null;
        quoteDueAt = System.currentTimeMillis() + 400L;
    }

    /**
     * Suggests up to three names from the entries of field_22787.method_1562(). It skips the
     * player's own name and the name already typed, and keeps names that start with the typed text
     * ignoring case. An empty field matches every name, so the first three alphabetically are
     * offered. With no client or no entry source the list is empty.
     */
    private List<String> suggestRecipients() {
        List<String> matches = new ArrayList<>();
        if (field_22787 == null || field_22787.method_1562() == null) {
            return matches;
        }
        String self = field_22787.method_1548().method_1676();
        String typed = recipient.toLowerCase(Locale.ROOT);
        for (class_640 info : field_22787.method_1562().method_2880()) {
            String name = info.method_2966().name();
            if (name != null && !name.equalsIgnoreCase(self) && !name.equalsIgnoreCase(recipient)
                    && name.matches("[A-Za-z0-9_]{1,16}") && name.toLowerCase(Locale.ROOT).startsWith(typed)) {
                matches.add(name);
            }
        }
        // Sorting happens before the cut, so the three suggestions shown are the alphabetically
        // first matches.
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return matches.size() > 3 ? matches.subList(0, 3) : matches;
    }

    /**
     * Used by the top-up button. It moves to tab 0, selects the "coins" product, scrolls its row
     * to the top and opens checkout, the same sequence loadState uses for a focus id.
     */
    private void selectCoinsProduct() {
        if (coinsProductId.isEmpty()) {
            return;
        }
        tabIndex = 0;
        scrollTarget = 0;
        scrollOffset = 0;
        selectProduct(coinsProductId);
        List<Product> visible = visibleProducts();
        int index = 0;
        for (int found = 0; found < visible.size(); found++) {
            if (visible.get(found).id.equals(coinsProductId)) {
                index = found;
            }
        }
        scrollTarget = LayoutMath.clampToSpan(index / COLUMNS * ROW_PITCH, rowCount(), ROW_PITCH, GRID_VIEW_HEIGHT);
        startPurchase();
    }

    /**
     * Snaps the value to the nearest multiple of step, then clamps it. With step 100 and max 1000:
     * 149 gives 100, 150 gives 200, 0 gives 100, and 1250 gives 1000. When max is not a multiple,
     * the clamp can give max itself, so with max 950 the value 1000 gives 950.
     */
    private void setQuantity(int value) {
        Product product = selectedProduct();
        if (product == null) {
            return;
        }
        long rounded = Math.round((double) value / product.step) * product.step;
        // The rounding is done in long so a large value times step cannot overflow before the
        // clamp brings it back into int range.
        int snapped = Math.clamp(rounded, product.step, product.maxQuantity);
        if (snapped != quantity) {
            quantity = snapped;
            quote = null;
            // Only a real change clears the quote. The 250 ms delay merges fast slider drags and
            // button clicks into one quote request.
            quoteDueAt = System.currentTimeMillis() + 250L;
        }
    }

    /**
     * Sends at most one action per 100 ms and reports whether it went out. A quote request refused
     * here is retried on the next frame because quoteDueAt stays set. A refused payment leaves
     * nothing pending, so the user can simply click again.
     */
    private boolean sendAction(String kind, String data) {
        long now = System.currentTimeMillis();
        if (now - lastRequestAt < 100L) {
            return false;
        }
        lastRequestAt = now;
        ActionSender.send(kind, data);
        return true;
    }

    private void requestPaymentLink(String method) {
        Product product = selectedProduct();
        // Requires a selected product, no payment already pending, and a quote that has arrived
        // without an error.
        if (product == null || paymentPending || quote == null || !quote.error.isEmpty()) {
            return;
        }
        playClickSound();
        if (!isRecipientValid()) {
            return;
        }
        // The request data is product id, quantity, method id and recipient joined by "|". The
        // recipient is empty for a purchase for oneself.
        if (sendAction("link", product.id + "|" + quantity + "|" + method + "|" + recipient())) {
            // Pending is set only when the request really went out. While pending, most checkout
            // controls draw as disabled until a link or error message arrives.
            paymentPending = true;
            notice = new Notice(true, "Создаю ссылку на оплату…", "", System.currentTimeMillis());
        }
    }

    private void requestCoinPayment() {
        Product product = selectedProduct();
        // Needs a positive coin price in the quote. That price is sent along with the product id,
        // quantity and recipient.
        if (product == null || paymentPending || quote == null || quote.coins <= 0) {
            return;
        }
        playClickSound();
        if (!isRecipientValid()) {
            return;
        }
        if (sendAction("coins", product.id + "|" + quantity + "|" + quote.coins + "|" + recipient())) {
            paymentPending = true;
            notice = new Notice(true, "Оплачиваю монетами…", "", System.currentTimeMillis());
        }
    }

    /**
     * Plays the workshop47:menu_button_1 sound event. Nothing plays when field_22787 is null.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(
                    class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")),
                    1.0F, 0.5F));
        }
    }

    /**
     * Moves the stored value toward 1 or 0 by a share that depends on elapsed time, so the speed
     * does not depend on frame rate. At delta 0.016 the share is 1 − e^(−0.224) ≈ 0.20, so from 0
     * it reaches about 0.20, and after about a third of a second it is near 0.99.
     */
    private float animate(String key, boolean active, double delta) {
        float current = animations.getOrDefault(key, 0F);
        float next = current + (float) (((active ? 1 : 0) - current) * (1 - Math.exp(-14 * delta)));
        animations.put(key, next);
        return next;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it. For example, alpha 0xFF times
     * 0.5 rounds to 128 (0x80), and the RGB bits are kept unchanged.
     */
    private static int withAlpha(int color, double alpha) {
        int source = color >>> 24 & 0xFF;
        int mixed = (int) Math.round(source * Math.clamp(alpha, 0, 1));
        return mixed << 24 | color & 0xFFFFFF;
    }

    /**
     * Interpolates alpha here and takes RGB from LayoutMath.blendColor. For example, alpha 0 to
     * 255 at t = 0.5 gives 128.
     */
    private static int lerpColor(int from, int to, double t) {
        int alpha = (int) Math.round((from >>> 24 & 0xFF) + ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)) * Math.clamp(t, 0, 1));
        return alpha << 24 | LayoutMath.blendColor(from, to, t) & 0xFFFFFF;
    }

    /**
     * Fills the rectangle and then draws a one-unit border. The side strips stop short of the top
     * and bottom rows so translucent border corners are not painted twice.
     */
    private static void drawFrame(class_332 graphics, int x, int y, int width, int height,
                                  int fill, int border) {
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_25294(x, y, x + width, y + 1, border);
        graphics.method_25294(x, y + height - 1, x + width, y + height, border);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, border);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, border);
    }

    /**
     * Draws L-shaped marks one unit thick, 2 units outside each corner of the rectangle, with size
     * setting how far each arm reaches along the edge.
     */
    private static void drawCorners(class_332 graphics, int x, int y, int width, int height,
                                    int color, int size) {
        graphics.method_25294(x - 2, y - 2, x + size, y - 1, color);
        graphics.method_25294(x - 2, y - 2, x - 1, y + size, color);
        graphics.method_25294(x + width - size, y - 2, x + width + 2, y - 1, color);
        graphics.method_25294(x + width + 1, y - 2, x + width + 2, y + size, color);
        graphics.method_25294(x - 2, y + height + 1, x + size, y + height + 2, color);
        graphics.method_25294(x - 2, y + height - size, x - 1, y + height + 2, color);
        graphics.method_25294(x + width - size, y + height + 1, x + width + 2, y + height + 2, color);
        graphics.method_25294(x + width + 1, y + height - size, x + width + 2, y + height + 2, color);
    }

    /**
     * Colours the text one code point at a time. The coin symbol always stays white so its glyph
     * is not tinted, and the alpha byte of color is dropped.
     */
    private class_2561 coloredText(String text, int color) {
        class_5250 line = class_2561.method_43473();
        for (int codePoint : text.codePoints().toArray()) {
            line.method_10852(class_2561.method_43470(Character.toString(codePoint))
                    .method_54663(Character.toString(codePoint).equals(coinSymbol) ? 0xFFFFFF : color & 0xFFFFFF));
        }
        return line;
    }

    /**
     * align below 0 draws from x, 0 centres on x, and above 0 ends at x. For example, a 40-wide
     * label centred on 100 starts at 80.
     */
    private void drawAligned(class_332 graphics, class_2561 text, double x, double y, int color,
                             int align) {
        int width = field_22793.method_27525(text);
        graphics.method_27535(field_22793, text,
                (int) Math.round(x) + (align < 0 ? 0 : align == 0 ? -width / 2 : -width), (int) Math.round(y), color);
    }

    private void drawWrapped(class_332 graphics, class_5481 line, double x, double y,
                             int color, boolean centered) {
        graphics.method_35720(field_22793, line, (int) Math.round(x) - (centered ? field_22793.method_30880(line) / 2 : 0), (int) Math.round(y), color);
    }

    /**
     * Stacks layers of filled discs whose radius shrinks in equal steps. Every layer uses the same
     * low alpha, 255·strength·0.07, so the centre, covered by all layers, is brightest. Each disc
     * is drawn as one horizontal strip per row, with its half-width from the circle equation. At
     * strength 0.55 the alpha is 10, so the centre of 10 layers receives 10 overlays.
     */
    private static void drawGlow(class_332 graphics, int cx, int cy, int radius, int color,
                                 double strength, int layers) {
        for (int layer = 0; layer < layers; layer++) {
            double layerRadius = (double) radius * (1 - (double) layer / layers);
            int alpha = (int) Math.round(255 * strength * 0.07);
            if (alpha <= 0) {
                continue;
            }
            int tint = alpha << 24 | color & 0xFFFFFF;
            for (int dy = (int) -layerRadius; dy <= layerRadius; dy++) {
                int dx = (int) Math.round(Math.sqrt(layerRadius * layerRadius - dy * dy));
                if (dx > 0) {
                    graphics.method_25294(cx - dx, cy + dy, cx + dx, cy + dy + 1, tint);
                }
            }
        }
    }

    /**
     * Draws the product image when one is named and CognitionTextures.drawTexture reports success.
     * Otherwise it draws a tinted box with the first code point of the name in upper case, or "?"
     * for an empty name.
     */
    private void drawCover(class_332 graphics, Product product, int x, int y, int size) {
        if (!product.image.isEmpty() && CognitionTextures.drawTexture(graphics, product.image, x, y, size, size)) {
            return;
        }
        drawFrame(graphics, x, y, size, size, withAlpha(theme.glowColor(), 0.12), withAlpha(theme.glowColor(), 0.5));
        drawAligned(graphics, class_2561.method_43470(product.name.isEmpty() ? "?"
                : product.name.substring(0, product.name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT)),
                x + size / 2D, y + size / 2D - 4, theme.glowColor(), 0);
    }

    /**
     * Icon sizes are in canvas units. drawIcon centres each icon vertically on the y value it is
     * given.
     */
    private record PayIcon(String path, int width, int height) {
    }

    private static final PayIcon visaIcon = new PayIcon("pay/visa.png", 25, 8);
    private static final PayIcon mastercardIcon = new PayIcon("pay/mastercard.png", 13, 8);
    private static final PayIcon mirIcon = new PayIcon("pay/mir.png", 25, 7);
    private static final PayIcon sbpIcon = new PayIcon("pay/sbp.png", 9, 11);
    private static final PayIcon sberpayIcon = new PayIcon("pay/sberpay.png", 21, 10);

    /**
     * Returns the width drawn, or 0 if the texture failed. Current callers ignore the result and
     * step left by the full icon width either way.
     */
    private int drawIcon(class_332 graphics, PayIcon icon, int x, int centerY) {
        if (CognitionTextures.drawTexture(graphics, icon.path, x, centerY - icon.height / 2, icon.width, icon.height)) {
            return icon.width;
        }
        return 0;
    }

    /**
     * Runs once per frame. It updates timing and the canvas transform, clears the per-frame hit
     * areas, draws every part in order (which also registers their click areas), and then handles
     * quote scheduling.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // Capping delta at 0.1 s keeps animations and scroll easing from jumping after a stall.
        double delta = Math.min(0.1, (now - lastFrameNanos) / 1e9);
        lastFrameNanos = now;
        long nowMillis = System.currentTimeMillis();
        // Picks the largest uniform scale at which the whole canvas fits and centres it. For a
        // 1280×800 window the scale is min(2, 2.22) = 2, offsetX is 0 and offsetY is (800 − 720) /
        // 2 = 40.
        scale = Math.min(field_22789 / (double) CANVAS_WIDTH, field_22790 / (double) CANVAS_HEIGHT);
        offsetX = (field_22789 - CANVAS_WIDTH * scale) / 2;
        offsetY = (field_22790 - CANVAS_HEIGHT * scale) / 2;
        // Clearing these before drawing guarantees that clicks only reach controls drawn in the
        // latest frame.
        hitAreas.clear();
        methodMenuArea = null;
        sliderArea = null;

        LeaderboardScreen.drawBackground(graphics, theme, field_22789, field_22790, nowMillis);
        // A 220 ms cubic ease-out slides the canvas up from 10 units down. At 110 ms, elapsed is
        // 0.5, ease is 0.875, and the offset is 1.25.
        double elapsed = Math.min(1, (nowMillis - openedAt) / 220D);
        double ease = 1 - Math.pow(1 - elapsed, 3);
        canvasOffset = (1 - ease) * 10;
        // The pointer is mapped into canvas units, and the slide-in offset is subtracted so hover
        // tests line up with what is drawn.
        double canvasX = (mouseX - offsetX) / scale;
        double canvasY = (mouseY - offsetY) / scale - canvasOffset;
        // The slider follows the pointer every frame during a drag, even when no drag event
        // arrives.
        if (sliderDragging) {
            setSliderValue(canvasX);
        }

        Matrix3x2fStack stack = graphics.method_51448();
        stack.pushMatrix();
        // Translating before scaling means a canvas point p lands at the offset plus p times scale
        // on the screen. That is the inverse of toCanvasX and toCanvasY.
        stack.translate((float) offsetX, (float) (offsetY + canvasOffset * scale));
        stack.scale((float) scale, (float) scale);

        drawButton(graphics, "close", MARGIN, TOP + 2, 90, HEADER_HEIGHT - 2,
                class_2561.method_43470("‹ Закрыть"), true, 0, canvasX, canvasY, delta, () -> {
                    playClickSound();
                    method_25419();
                });
        graphics.method_51448().pushMatrix();
        // The title is drawn 1.5 times larger, centred on x 320 (the canvas midline), by
        // translating first and then offsetting by half its width.
        graphics.method_51448().translate(320, 22);
        graphics.method_51448().scale(1.5F, 1.5F);
        class_2561 title = class_2561.method_43470("МАГАЗИН");
        graphics.method_27535(field_22793, title, -field_22793.method_27525(title) / 2, 0, theme.textColor());
        graphics.method_51448().popMatrix();
        // A thin divider under the title with a small accent tick at its centre.
        graphics.method_25294(260, 38, 380, 39, theme.borderColor());
        graphics.method_25294(318, 37, 322, 40, theme.accentColor());

        // Sections are drawn in this order, so the right panel's hit areas come last and win over
        // anything they overlap.
        drawBalanceBar(graphics, canvasX, canvasY, delta);
        drawTabs(graphics, canvasX, canvasY, delta);
        drawGrid(graphics, canvasX, canvasY, delta);
        drawRightPanel(graphics, canvasX, canvasY, delta, nowMillis);

        drawAligned(graphics, class_2561.method_43470("Колёсико — прокрутка · Esc — закрыть"),
                CANVAS_WIDTH / 2D, CANVAS_HEIGHT - 18, withAlpha(theme.mutedColor(), 0.7), 0);

        stack.popMatrix();

        // Ask for a price quote once the debounce delay has passed; re-arm after three seconds without an answer.
        Product selected = selectedProduct();
        // A request goes out only once the debounce time set by setQuantity, setRecipient or
        // setGiftMode has passed, and only for a valid recipient. Setting quoteDueAt to 0 marks it
        // as sent.
        if (checkoutOpen && selected != null && quote == null && quoteDueAt > 0 && nowMillis >= quoteDueAt && isRecipientValid()) {
            if (sendAction("quote", selected.id + "|" + quantity + "|" + recipient())) {
                quoteDueAt = 0;
            }
        }
        // Re-arms the request when no answer has come 3 s after the last sent action. This covers
        // answers that onPaymentResult dropped as stale.
        if (checkoutOpen && quote == null && quoteDueAt == 0 && nowMillis - lastRequestAt > 3000 && isRecipientValid()) {
            quoteDueAt = nowMillis;
        }
    }

    /**
     * Right-aligns the balance box against the top-up button, or against the margin when there is
     * no "coins" product. For example, text 40 wide gives a box 56 wide, placed at 640 − 20 − 78 −
     * 56 − 4 = 482.
     */
    private void drawBalanceBar(class_332 graphics, double mouseX, double mouseY, double delta) {
        class_2561 balanceLine = class_2561.method_43470(LayoutMath.groupDigits(balance) + " ")
                .method_54663(0xFFFFFF).method_10852(class_2561.method_43470(coinSymbol).method_54663(0xFFFFFF));
        int topupWidth = coinsProductId.isEmpty() ? 0 : 78;
        int barX = (int) (CANVAS_WIDTH - MARGIN - topupWidth - (field_22793.method_27525(balanceLine) + 16) - (topupWidth > 0 ? 4 : 0));
        int barY = TOP;
        int barWidth = field_22793.method_27525(balanceLine) + 16;
        drawFrame(graphics, barX, barY, barWidth, HEADER_HEIGHT, theme.cardTop(), theme.borderColor());
        drawAligned(graphics, balanceLine, barX + barWidth / 2D, barY + HEADER_HEIGHT / 2D - 4, 0xFFFFFFFF, 0);
        if (topupWidth > 0) {
            drawButton(graphics, "topup", CANVAS_WIDTH - MARGIN - topupWidth, barY, topupWidth, HEADER_HEIGHT,
                    class_2561.method_43470("+ Пополнить"), true, 1, mouseX, mouseY, delta, () -> {
                        playClickSound();
                        selectCoinsProduct();
                    });
        }
    }

    /**
     * Tabs sit at x 20, 130 and 240. Each label shows how many products of the full list match
     * that tab, whatever tab is selected.
     */
    private void drawTabs(class_332 graphics, double mouseX, double mouseY, double delta) {
        for (int index = 0; index < TABS.length; index++) {
            int x = MARGIN + index * (TAB_WIDTH + TAB_GAP);
            int y = TAB_Y;
            boolean selected = index == tabIndex;
            boolean hover = mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= y && mouseY < y + TAB_HEIGHT;
            float anim = animate("tab:" + index, hover || selected, delta);
            drawFrame(graphics, x, y, TAB_WIDTH, TAB_HEIGHT, lerpColor(theme.buttonColor(), theme.buttonHoverColor(), anim),
                    selected ? theme.activeBorderColor() : LayoutMath.blendColor(theme.borderColor(), theme.mutedColor(), anim));
            if (selected) {
                graphics.method_25294(x + 1, y + TAB_HEIGHT - 2, x + TAB_WIDTH - 1, y + TAB_HEIGHT - 1, theme.accentColor());
            }
            int count = 0;
            for (Product product : products) {
                if (matchesTab(product, index)) {
                    count++;
                }
            }
            class_2561 tabLabel = class_2561.method_43470(TABS[index] + " ")
                    .method_10852(class_2561.method_43470(String.valueOf(count))
                            .method_54663((selected ? theme.glowColor() : theme.mutedColor()) & 0xFFFFFF));
            drawAligned(graphics, tabLabel, x + TAB_WIDTH / 2D, y + TAB_HEIGHT / 2D - 4,
                    selected ? 0xFFFFFFFF : theme.textColor(), 0);
            final int tab = index;
            // index is copied into a final local so each lambda selects its own tab.
            hitAreas.add(new ClickArea(x, y, TAB_WIDTH, TAB_HEIGHT, () -> selectTab(tab)));
        }
    }

    /**
     * Eases the grid scroll toward its target (paused while the scrollbar is dragged), draws the
     * visible rows of cards clipped to the grid, registers a click area for each card, and draws
     * the scrollbar when the rows overflow the viewport.
     */
    private void drawGrid(class_332 graphics, double mouseX, double mouseY, double delta) {
        List<Product> visible = visibleProducts();
        int rows = rowCount();
        if (!scrolling) {
            scrollOffset += (scrollTarget - scrollOffset) * (1 - Math.exp(-18 * delta));
        }
        // Both values are clamped every frame because the row count can change with a reload or a
        // tab switch.
        scrollOffset = LayoutMath.clampToSpan(scrollOffset, rows, ROW_PITCH, GRID_VIEW_HEIGHT);
        scrollTarget = LayoutMath.clampToSpan(scrollTarget, rows, ROW_PITCH, GRID_VIEW_HEIGHT);

        if (visible.isEmpty()) {
            drawAligned(graphics, class_2561.method_43470("Здесь пока пусто"), MARGIN + GRID_AREA_WIDTH / 2D,
                    (GRID_TOP + GRID_BOTTOM) / 2D - 4, theme.mutedColor(), 0);
            return;
        }
        // Card hover is turned off while dragging the scrollbar, so cards passing under the
        // pointer do not light up.
        boolean gridHovered = mouseX >= MARGIN && mouseX < MARGIN + GRID_AREA_WIDTH
                && mouseY >= GRID_TOP && mouseY < GRID_BOTTOM && !scrolling;

        // The clip rectangle reaches 3 units past the grid sides and bottom and 4 above, so the
        // corner marks drawn 2 units outside a card remain visible.
        graphics.method_44379(MARGIN - 3, GRID_TOP - 4, MARGIN + GRID_AREA_WIDTH + 3, GRID_BOTTOM + 3);
        int firstRow = LayoutMath.indexAt(scrollOffset, ROW_PITCH);
        for (int row = firstRow; row <= LayoutMath.lastIndexAt(scrollOffset, ROW_PITCH, GRID_VIEW_HEIGHT, rows); row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // The last row may be partly filled, and the break stops at the first empty slot.
                int index = row * COLUMNS + column;
                if (index >= visible.size()) {
                    break;
                }
                Product product = visible.get(index);
                int x = MARGIN + column * (CARD_WIDTH + COLUMN_GAP);
                // For example, row 2 with scrollOffset 100 is drawn at 76 + 256 − 100 = 232.
                int y = (int) Math.round(GRID_TOP + row * ROW_PITCH - scrollOffset);
                boolean selected = product.id.equals(selectedProductId);
                boolean hover = gridHovered && mouseX >= x && mouseX < x + CARD_WIDTH
                        && mouseY >= y && mouseY < y + CARD_HEIGHT;
                float hoverAnim = animate("card:" + product.id, hover || selected, delta);
                // Only real hover lifts a card by up to 2 units. Selection alone tints the card
                // without moving it.
                float lift = -2 * animate("lift:" + product.id, hover, delta);
                int liftedY = y + Math.round(lift);
                drawFrame(graphics, x, liftedY, CARD_WIDTH, CARD_HEIGHT,
                        lerpColor(theme.cardTop(), theme.cardBottom(), hoverAnim),
                        selected ? theme.activeBorderColor() : LayoutMath.blendColor(theme.borderColor(), theme.mutedColor(), hoverAnim));
                if (selected) {
                    drawCorners(graphics, x, liftedY, CARD_WIDTH, CARD_HEIGHT, theme.accentColor(), CORNER);
                }
                graphics.method_25296(x + 1, liftedY + 1, x + CARD_WIDTH - 1, liftedY + 60,
                        withAlpha(theme.glowColor(), 0.10 + 0.12 * hoverAnim), 0);
                drawCover(graphics, product, x + (CARD_WIDTH - COVER) / 2, liftedY + 5, COVER);

                List<String> nameLines = wrapText(product.name, CARD_WIDTH - 6);
                // Two-line names start 5 units higher, so both one and two lines stay centred in
                // the same band.
                int textY = nameLines.size() > 1 ? liftedY + 82 : liftedY + 87;
                for (int line = 0; line < nameLines.size(); line++) {
                    drawAligned(graphics, class_2561.method_43470(nameLines.get(line)),
                            x + CARD_WIDTH / 2D, textY + line * 10, selected ? 0xFFFFFFFF : theme.textColor(), 0);
                }
                // Owned products show a green "bought" label and "soon" products a muted one. Any
                // other state shows the price string in the glow colour.
                class_2561 priceLine = product.state.equals("owned")
                        ? class_2561.method_43470("✔ Куплено").method_54663(0x73E6B1) : product.state.equals("soon")
                        ? class_2561.method_43470("Скоро").method_54663(theme.mutedColor() & 0xFFFFFF) : coloredText(product.price, theme.glowColor());
                drawAligned(graphics, priceLine, x + CARD_WIDTH / 2D, liftedY + CARD_HEIGHT - 13, 0xFFFFFFFF, 0);

                // The click area is cut to the part of the card inside the grid viewport. Cards
                // scrolled partly out of view cannot be clicked outside the clip, and fully hidden
                // ones register nothing.
                int visibleTop = Math.max(liftedY, GRID_TOP);
                int visibleBottom = Math.min(liftedY + CARD_HEIGHT, GRID_BOTTOM);
                String productId = product.id;
                if (visibleBottom > visibleTop) {
                    hitAreas.add(new ClickArea(x, visibleTop, CARD_WIDTH, visibleBottom - visibleTop, () -> {
                        // The sound plays only when the selection really changes.
                        if (!productId.equals(selectedProductId)) {
                            playClickSound();
                        }
                        selectProduct(productId);
                    }));
                }
            }
        }
        graphics.method_44380();

        // The scrollbar and its thumb are drawn only when LayoutMath.spanLength reports a positive
        // scroll span. The same test enables dragging in the press handler.
        if (LayoutMath.spanLength(rows, ROW_PITCH, GRID_VIEW_HEIGHT) > 0) {
            int thumbHeight = LayoutMath.thumbSize(rows, ROW_PITCH, GRID_VIEW_HEIGHT);
            int thumbY = GRID_TOP + LayoutMath.scrollPosition(scrollOffset, rows, ROW_PITCH, GRID_VIEW_HEIGHT);
            boolean barHot = scrolling || mouseX >= SCROLLBAR_X - 3 && mouseX < SCROLLBAR_X + 6
                    && mouseY >= GRID_TOP && mouseY < GRID_BOTTOM;
            graphics.method_25294(SCROLLBAR_X, GRID_TOP, SCROLLBAR_X + 3, GRID_BOTTOM, 0x30FFFFFF);
            graphics.method_25294(SCROLLBAR_X, thumbY, SCROLLBAR_X + 3, thumbY + thumbHeight,
                    barHot ? 0xFFFFFFFF : theme.activeBorderColor());
        }
    }

    // Splits a name into at most two lines; the second one is cut with an ellipsis when it overflows.
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        String[] words = text.split(" ");
        int wordIndex;
        // The first word is always taken, even if it is wider than maxWidth. At the first word
        // that no longer fits, the text so far becomes line one, current restarts with that word,
        // and the loop stops.
        for (wordIndex = 0; wordIndex < words.length; wordIndex++) {
            String next = current.isEmpty() ? words[wordIndex] : current + " " + words[wordIndex];
            if (field_22793.method_1727(next) > maxWidth && !current.isEmpty()) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(words[wordIndex]);
                // At this point lines always holds exactly one entry, so the loop ends on the
                // first overflow.
                if (lines.size() == 1 && wordIndex < words.length) {
                    break;
                }
            } else {
                current.setLength(0);
                current.append(next);
            }
        }
        // Reached when every word fit, and also for a single word that is too wide, which comes
        // back untrimmed as one line.
        if (lines.isEmpty()) {
            lines.add(current.toString());
            return lines;
        }
        // The second line is the overflowing word plus every remaining word. For example, with "A
        // B" fitting and "C" overflowing in "A B C D", the lines become "A B" and "C D".
        StringBuilder rest = new StringBuilder(current);
        for (int index = wordIndex + 1; index < words.length; index++) {
            rest.append(' ').append(words[index]);
        }
        String last = rest.toString();
        if (field_22793.method_1727(last) > maxWidth) {
            // Characters are dropped from the end until the trimmed text plus "…" fits. If nothing
            // fits, the line becomes just "…".
            while (!last.isEmpty() && field_22793.method_1727(last.stripTrailing() + "…") > maxWidth) {
                last = last.substring(0, last.length() - 1);
            }
            last = last.stripTrailing() + "…";
        }
        lines.add(last);
        return lines;
    }

    private List<class_5481> cachedWrapped = List.of();

    /**
     * Wraps the selected product's description to the panel width (172 units). Entries with empty
     * text become one blank line, so paragraph gaps survive wrapping.
     */
    private List<class_5481> wrappedDescription(Product product) {
        List<class_2561> source = textCache.getOrDefault(product.id, List.of());
        // The wrapped lines are reused for as long as the same source list is shown.
        if (source == cachedSource) {
            return cachedWrapped;
        }
        List<class_5481> rendered = new ArrayList<>();
        for (class_2561 line : source) {
            if (line.getString().isEmpty()) {
                rendered.add(class_5481.field_26385);
            } else {
                rendered.addAll(field_22793.method_1728(line, PANEL_WIDTH - 22));
            }
        }
        cachedSource = source;
        cachedWrapped = rendered;
        return rendered;
    }

    /**
     * The panel has three modes: a placeholder when nothing is selected, the checkout form when
     * checkoutOpen is set, and otherwise the product details with the cover, name, scrollable
     * description and one action button.
     */
    private void drawRightPanel(class_332 graphics, double mouseX, double mouseY, double delta, long nowMillis) {
        int x = PANEL_LEFT;
        int y = PANEL_TOP;
        int width = PANEL_WIDTH;
        drawFrame(graphics, x, y, width, PANEL_HEIGHT, theme.panelTop(), theme.borderColor());
        drawCorners(graphics, x, y, width, PANEL_HEIGHT, theme.activeBorderColor(), 10);
        Product product = selectedProduct();
        if (product == null) {
            drawAligned(graphics, class_2561.method_43470("Выберите товар"), x + width / 2D, y + PANEL_HEIGHT / 2D - 4, theme.mutedColor(), 0);
            return;
        }
        if (checkoutOpen) {
            drawCheckout(graphics, product, mouseX, mouseY, delta, nowMillis);
            return;
        }

        // pulse swings between 0 and 1 over about 5.65 s (2π × 900 ms). It grows the glow radius
        // from 62 to 66 and its strength from 0.55 to 0.8.
        double pulse = 0.5 + 0.5 * Math.sin(nowMillis / 900D);
        graphics.method_44379(x + 1, y + 1, x + width - 1, y + PANEL_HEIGHT - 1);
        drawGlow(graphics, x + width / 2, y + 64, 62 + (int) Math.round(pulse * 4), theme.glowColor(), 0.55 + 0.25 * pulse, 10);
        graphics.method_44380();
        drawCover(graphics, product, x + (width - 112) / 2, y + 8, 112);

        List<class_5481> nameLines = field_22793.method_1728(class_2561.method_43470(product.name), width - 16);
        // Names longer than two wrapped lines are cut off, because the description divider starts
        // right below.
        for (int line = 0; line < Math.min(2, nameLines.size()); line++) {
            drawWrapped(graphics, nameLines.get(line), x + width / 2D, y + 126 + line * 10, 0xFFFFFFFF, true);
        }
        graphics.method_25294(x + 8, LIST_TOP - 5, x + width - 8, LIST_TOP - 4, theme.borderColor());

        // For owned products the list is 18 units shorter, making room for the "already purchased"
        // label drawn 12 units above the button.
        int listHeight = product.state.equals("owned") ? LIST_HEIGHT - 18 : LIST_HEIGHT;
        List<class_5481> lines = wrappedDescription(product);
        int contentHeight = lines.size() * 10;
        // Each wrapped line is 10 units. For example, 14 lines give 140 units, and with a list
        // height of 96 the most it can scroll is 44.
        int listMax = Math.max(0, contentHeight - listHeight);
        listScroll += (listScrollTarget - listScroll) * (1 - Math.exp(-18 * delta));
        // The target is clamped only after easing, so a wheel turn past either end settles within
        // one frame rather than bouncing back.
        listScrollTarget = Math.clamp(listScrollTarget, 0, (double) listMax);
        listScroll = Math.clamp(listScroll, 0, listMax);

        graphics.method_44379(x + 4, LIST_TOP, x + width - 4, LIST_TOP + listHeight);
        for (int line = 0; line < lines.size(); line++) {
            double lineY = LIST_TOP + line * 10 - listScroll;
            // Lines fully above or below the list are skipped. The clip still trims the partly
            // visible ones.
            if (lineY < LIST_TOP - 10 || lineY > LIST_TOP + listHeight) {
                continue;
            }
            drawWrapped(graphics, lines.get(line), x + 9, lineY, 0xFFCCCCCC, false);
        }
        graphics.method_44380();

        if (listMax > 0) {
            // The thumb is proportional to the visible share and at least 10 units. For example,
            // 96·96/140 = 65, and its top moves across the remaining 31 units as listScroll goes
            // from 0 to 44.
            int thumb = Math.max(10, listHeight * listHeight / contentHeight);
            int thumbY = LIST_TOP + (int) Math.round((listHeight - thumb) * listScroll / listMax);
            graphics.method_25294(x + width - 6, LIST_TOP, x + width - 4, LIST_TOP + listHeight, 0x30FFFFFF);
            graphics.method_25294(x + width - 6, thumbY, x + width - 4, thumbY + thumb, theme.activeBorderColor());
        }

        int barY = y + PANEL_HEIGHT - 30;
        // "buy" opens checkout, "owned" offers a gift checkout, and any other state shows a
        // disabled button with no action.
        switch (product.state) {
            case "buy" -> drawButton(graphics, "buy", x + MODAL_SIDE, barY, width - 20, 22,
                    class_2561.method_43470("Купить").method_10852(product.price.isEmpty() ? class_2561.method_43473()
                            : class_2561.method_43470(" · ").method_10852(coloredText(product.price, 0xFFFFFFFF))),
                    true, 1, mouseX, mouseY, delta, this::startPurchase);
            case "owned" -> {
                drawAligned(graphics, class_2561.method_43470("✔ Уже приобретено").method_54663(0x73E6B1),
                        x + width / 2D, barY - 12, 0xFFFFFFFF, 0);
                drawButton(graphics, "buy", x + MODAL_SIDE, barY, width - 20, 22,
                        class_2561.method_43470("Подарить другу"), true, 1, mouseX, mouseY, delta,
                        () -> startCheckout(true));
            }
            default -> drawButton(graphics, "buy", x + MODAL_SIDE, barY, width - 20, 22,
                    class_2561.method_43470("Скоро в продаже"), false, 0, mouseX, mouseY, delta, null);
        }
    }

    /**
     * Lays out the checkout from top to bottom with cursorY: header and back button, self/gift
     * toggle, recipient field with suggestions, quantity controls, quote status, payment method
     * select, notice, and pay button. The method menu is drawn last so it covers everything and
     * its hit areas win.
     */
    private void drawCheckout(class_332 graphics, Product product, double mouseX, double mouseY,
                              double delta, long nowMillis) {
        int x = PANEL_LEFT;
        int y = PANEL_TOP;
        int width = PANEL_WIDTH;

        int cursorY = y + 8;
        // The back button is disabled while a payment is pending, so the checkout cannot be left
        // mid-request.
        drawButton(graphics, "back", x + 8, cursorY, HEADER_HEIGHT, 18,
                class_2561.method_43470("‹"), !paymentPending, 0, mouseX, mouseY, delta, () -> {
                    playClickSound();
                    checkoutOpen = false;
                    notice = null;
                    methodMenuOpen = false;
                });
        drawCover(graphics, product, x + 36, cursorY - 2, COVER_CHIP);
        List<class_5481> nameLines = field_22793.method_1728(class_2561.method_43470(product.name), width - 82);
        for (int line = 0; line < Math.min(2, nameLines.size()); line++) {
            drawWrapped(graphics, nameLines.get(line), x + 74, cursorY + (nameLines.size() > 1 ? 4 : 9) + line * 10, 0xFFFFFFFF, false);
        }
        cursorY += HEADER_HEIGHT + 14;
        graphics.method_25294(x + 8, cursorY, x + width - 8, cursorY + 1, theme.borderColor());
        cursorY += SPACING - 5;

        // With width 194, each toggle is 85 wide. The second starts at x + 99, which leaves a
        // 4-unit gap.
        int half = (width - 24) / 2;
        // The self option is disabled for owned products, matching setGiftMode, which refuses that
        // switch.
        drawButton(graphics, "self", x + MODAL_SIDE, cursorY, half, 14,
                class_2561.method_43470("Себе"), !paymentPending && !owned,
                giftMode ? 0 : 2, mouseX, mouseY, delta, () -> setGiftMode(false));
        drawButton(graphics, "gift", x + 14 + half, cursorY, half, 14,
                class_2561.method_43470("В подарок"), !paymentPending,
                giftMode ? 2 : 0, mouseX, mouseY, delta, () -> setGiftMode(true));
        cursorY += 14 + SPACING - 6;

        if (giftMode) {
            int fieldX = x + MODAL_SIDE;
            int fieldWidth = width - 20;
            int fieldY = cursorY;
            boolean fieldHover = mouseX >= fieldX && mouseX < fieldX + fieldWidth
                    && mouseY >= fieldY && mouseY < fieldY + 16;
            drawFrame(graphics, fieldX, fieldY, fieldWidth, 16, theme.cardTop(),
                    editingRecipient ? theme.accentColor() : fieldHover ? theme.activeBorderColor() : theme.borderColor());
            if (recipient.isEmpty() && !editingRecipient) {
                drawAligned(graphics, class_2561.method_43470("Ник получателя (в сети)"),
                        fieldX + 6, fieldY + 4, theme.mutedColor(), -1);
            } else {
                drawAligned(graphics, class_2561.method_43470(recipient), fieldX + 6, fieldY + 4, 0xFFFFFFFF, -1);
                // The caret blinks, shown for 500 ms and hidden for 500 ms.
                if (editingRecipient && nowMillis / 500 % 2 == 0) {
                    int caret = fieldX + 6 + field_22793.method_1727(recipient);
                    graphics.method_25294(caret + 1, fieldY + 3, caret + 2, fieldY + 13, 0xFFFFFFFF);
                }
            }
            if (!paymentPending) {
                // Clicking the field only gives it focus. The press handler clears
                // editingRecipient before running any area, so a click anywhere else removes
                // focus.
                hitAreas.add(new ClickArea(fieldX, fieldY, fieldWidth, 16, () -> editingRecipient = true));
            }
            cursorY += 16 + SPACING - 8;

            List<String> suggestions = suggestRecipients();
            // Suggestions show while the typed name is not yet valid, or while the field is being
            // edited.
            if (!suggestions.isEmpty() && !recipient.matches("[A-Za-z0-9_]{3,16}") || editingRecipient && !suggestions.isEmpty()) {
                int chipX = x + MODAL_SIDE;
                for (String name : suggestions) {
                    int chipWidth = field_22793.method_1727(name) + 8;
                    // Chips that would run past the right edge are not drawn, so fewer than three
                    // may appear.
                    if (chipX + chipWidth > x + width - MODAL_SIDE) {
                        break;
                    }
                    drawButton(graphics, "name:" + name, chipX, cursorY, chipWidth, 12,
                            class_2561.method_43470(name), !paymentPending, 0, mouseX, mouseY, delta, () -> {
                                playClickSound();
                                setRecipient(name);
                                editingRecipient = false;
                            });
                    chipX += chipWidth + 4;
                }
                cursorY += 14;
            }
        }

        // Quantity controls appear only when more than one amount is possible.
        if (product.maxQuantity > product.step) {
            drawAligned(graphics, class_2561.method_43470("Количество"), x + MODAL_SIDE, cursorY, theme.mutedColor(), -1);
            drawAligned(graphics,
                    class_2561.method_43470(LayoutMath.groupDigits(quantity) + (product.id.equals(coinsProductId) ? " " + coinSymbol : " шт."))
                            .method_54663(0xFFFFFF),
                    x + width - MODAL_SIDE, cursorY, 0xFFFFFFFF, 1);
            cursorY += 12;
            drawButton(graphics, "minus", x + MODAL_SIDE, cursorY, 18, 16,
                    class_2561.method_43470("−"), !paymentPending && quantity > product.step, 0, mouseX, mouseY, delta, () -> {
                        playClickSound();
                        setQuantity(quantity - stepOf(product));
                    });
            drawButton(graphics, "plus", x + width - MODAL_SIDE - 18, cursorY, 18, 16,
                    class_2561.method_43470("+"), !paymentPending && quantity < product.maxQuantity, 0, mouseX, mouseY, delta, () -> {
                        playClickSound();
                        setQuantity(quantity + stepOf(product));
                    });

            // The slider starts at x + 34 and is 126 wide. setSliderValue computes the same
            // geometry from the constants, so the two must change together.
            int sliderX = x + MODAL_SIDE + 24;
            int sliderWidth = width - 20 - 2 * 24;
            int sliderY = cursorY + 7;
            // For example, with step 100, max 1000 and quantity 550, fraction is 450 / 900 = 0.5
            // and the knob sits 63 units in. Math.max keeps the divisor at least 1.
            double fraction = (double) (quantity - product.step) / Math.max(1, product.maxQuantity - product.step);
            boolean sliderHover = mouseX >= sliderX - 3 && mouseX < sliderX + sliderWidth + 3
                    && mouseY >= cursorY && mouseY < cursorY + 16;
            graphics.method_25294(sliderX, sliderY, sliderX + sliderWidth, sliderY + 2, 0x40FFFFFF);
            graphics.method_25294(sliderX, sliderY, sliderX + (int) Math.round(sliderWidth * fraction), sliderY + 2, theme.accentColor());
            int knob = sliderX + (int) Math.round(sliderWidth * fraction);
            graphics.method_25294(knob - 2, sliderY - 4, knob + 3, sliderY + 6,
                    sliderHover || sliderDragging ? 0xFFFFFFFF : theme.activeBorderColor());
            if (!paymentPending) {
                // Pressing the slider starts a drag and applies the pointer position at once. The
                // mouseX captured is the one from this frame's draw call.
                hitAreas.add(new ClickArea(sliderX - 3, cursorY, sliderWidth + 6, 16,
                        () -> { sliderDragging = true; setSliderValue(mouseX); }));
            }
            // Covers the whole quantity row, so the wheel adjusts the quantity anywhere over the
            // buttons or the slider.
            sliderArea = new ClickArea(x + MODAL_SIDE, cursorY, width - 20, 16, null);
            cursorY += 20;

            int[] presets = presetAmounts(product);
            // Preset buttons share the row with 4-unit gaps. Five presets give (174 − 16) / 5 = 31
            // units each.
            int presetWidth = (width - 20 - (presets.length - 1) * 4) / Math.max(1, presets.length);
            for (int index = 0; index < presets.length; index++) {
                int preset = presets[index];
                drawButton(graphics, "preset:" + index, x + MODAL_SIDE + index * (presetWidth + 4), cursorY,
                        presetWidth, 14, class_2561.method_43470(LayoutMath.groupDigits(preset)),
                        !paymentPending, quantity == preset ? 2 : 0, mouseX, mouseY, delta, () -> {
                            playClickSound();
                            setQuantity(preset);
                        });
            }
            cursorY += 20;
        }

        class_2561 status;
        // Status priority: a missing or invalid recipient first, then the waiting dots, then the
        // quote error, then the prices.
        if (!isRecipientValid()) {
            status = class_2561.method_43470("Введите ник получателя").method_54663(theme.mutedColor() & 0xFFFFFF);
        } else if (quote == null) {
            // The waiting text gains one dot every 400 ms and cycles through zero to three dots.
            status = class_2561.method_43470("Считаю цену" + ".".repeat((int) (nowMillis / 400 % 4)))
                    .method_54663(theme.mutedColor() & 0xFFFFFF);
        } else if (!quote.error.isEmpty()) {
            status = class_2561.method_43470(quote.error).method_54663(0xFF6B6B);
        } else {
            class_5250 prices = class_2561.method_43473();
            if (quote.coins > 0) {
                prices.method_10852(coloredText(quote.coins + " " + coinSymbol, 0xFFFFFFFF));
            }
            if (quote.rubles > 0) {
                if (quote.coins > 0) {
                    prices.method_10852(class_2561.method_43470(" или ").method_54663(theme.mutedColor() & 0xFFFFFF));
                }
                prices.method_10852(class_2561.method_43470(LayoutMath.groupDigits(quote.rubles) + " ₽").method_54663(0xFFFFFF));
            }
            status = class_2561.method_43470("К оплате: ").method_54663(theme.mutedColor() & 0xFFFFFF).method_10852(prices);
        }
        List<class_5481> statusLines = field_22793.method_1728(status, width - 20);
        for (int line = 0; line < Math.min(2, statusLines.size()); line++) {
            drawWrapped(graphics, statusLines.get(line), x + MODAL_SIDE, cursorY + line * 10, 0xFFFFFFFF, false);
        }
        cursorY += Math.min(2, statusLines.size()) * 10 + 6;

        boolean payable = quote != null && quote.error.isEmpty() && !paymentPending && isRecipientValid();
        List<String> methods = paymentMethods(product);
        // A chosen method that is no longer offered is cleared. For example, "coins" goes once a
        // quote arrives with a coin price of 0.
        if (!methods.contains(paymentMethod)) {
            paymentMethod = "";
        }
        drawAligned(graphics, class_2561.method_43470("Способ оплаты"), x + MODAL_SIDE, cursorY, theme.mutedColor(), -1);
        cursorY += 11;
        int selectX = x + MODAL_SIDE;
        int selectWidth = width - 20;
        int selectY = cursorY;
        boolean selectHover = !paymentPending && mouseX >= selectX && mouseX < selectX + selectWidth
                && mouseY >= selectY && mouseY < selectY + 22;
        float selectAnim = animate("select", selectHover || methodMenuOpen, delta);
        drawFrame(graphics, selectX, selectY, selectWidth, 22, lerpColor(theme.buttonColor(), theme.buttonHoverColor(), selectAnim),
                methodMenuOpen ? theme.activeBorderColor() : LayoutMath.blendColor(theme.borderColor(), theme.activeBorderColor(), selectAnim));
        if (paymentMethod.isEmpty()) {
            drawAligned(graphics, class_2561.method_43470("Выберите способ оплаты"), selectX + 8, selectY + 7, theme.mutedColor(), -1);
        } else {
            drawAligned(graphics, methodLabel(paymentMethod), selectX + 8, selectY + 7, 0xFFFFFFFF, -1);
            // Icons are placed from right to left, so the last icon in methodIcons ends up nearest
            // the arrow.
            int iconRight = selectX + selectWidth - 18;
            for (int icon = methodIcons(paymentMethod).size() - 1; icon >= 0; icon--) {
                PayIcon payIcon = methodIcons(paymentMethod).get(icon);
                iconRight -= payIcon.width;
                drawIcon(graphics, payIcon, iconRight, selectY + 11);
                iconRight -= 4;
            }
        }
        drawAligned(graphics, class_2561.method_43470(methodMenuOpen ? "▲" : "▼"), selectX + selectWidth - 8, selectY + 7,
                theme.glowColor(), 0);
        if (!paymentPending) {
            hitAreas.add(new ClickArea(selectX, selectY, selectWidth, 22, () -> {
                playClickSound();
                methodMenuOpen = !methodMenuOpen;
            }));
        }
        cursorY += 22 + SPACING - 4;

        // The extra note about other payment options appears only for the card method, and only
        // while no notice occupies that space.
        if (paymentMethod.equals("card") && notice == null) {
            List<class_5481> sbpNote = field_22793.method_1728(
                    class_2561.method_43470("SberPay, T-Pay и Яндекс Пэй — тоже на странице оплаты"),
                    width - 20 - sberpayIcon.width - 6);
            for (int line = 0; line < Math.min(2, sbpNote.size()); line++) {
                drawWrapped(graphics, sbpNote.get(line), x + MODAL_SIDE, cursorY + line * 10, theme.mutedColor(), false);
            }
            drawIcon(graphics, sberpayIcon, x + width - MODAL_SIDE - sberpayIcon.width, cursorY + 8);
        }

        if (notice != null) {
            List<class_5481> noticeLines = field_22793.method_1728(class_2561.method_43470(notice.text), width - 20);
            int color = notice.ok ? 0xFF73E6B1 : 0xFFFF6B6B;
            for (int line = 0; line < Math.min(3, noticeLines.size()); line++) {
                drawWrapped(graphics, noticeLines.get(line), x + MODAL_SIDE, cursorY + line * 10, color, false);
            }
            cursorY += Math.min(3, noticeLines.size()) * 10 + 2;
            // The reopen and copy buttons appear only if they fit above the pay button. A long
            // notice hides them.
            if (!notice.link.isEmpty() && cursorY + 14 <= y + PANEL_HEIGHT - 32) {
                String url = notice.link;
                drawButton(graphics, "reopen", x + MODAL_SIDE, cursorY, half, 14,
                        class_2561.method_43470("Открыть снова"), true, 0, mouseX, mouseY, delta, () -> {
                            playClickSound();
                            openUrl(url);
                        });
                drawButton(graphics, "copy", x + 14 + half, cursorY, half, 14,
                        class_2561.method_43470("Скопировать"), true, 0, mouseX, mouseY, delta, () -> {
                            playClickSound();
                            if (field_22787 != null) {
                                field_22787.field_1774.method_1455(url);
                            }
                            // The notice keeps the URL, so both buttons stay available after
                            // copying.
                            notice = new Notice(true, "Ссылка на оплату скопирована в буфер обмена", url, System.currentTimeMillis());
                        });
            }
        }

        int payY = y + PANEL_HEIGHT - 30;
        // Only the coins method checks the balance. With coins chosen and no quote yet this is
        // false, so the button shows the "not enough coins" label until the quote arrives.
        boolean payEnough = !paymentMethod.equals("coins") || quote != null && quote.coins <= balance;
        // The pay button is enabled only with a valid quote, no pending payment, a valid
        // recipient, a chosen method and, for coins, enough balance.
        drawButton(graphics, "pay", x + MODAL_SIDE, payY, width - 20, 22,
                paymentMethod.isEmpty() ? class_2561.method_43470("Оплатить")
                        : !payEnough ? class_2561.method_43470("Не хватает монет")
                        : class_2561.method_43470("Оплатить").method_10852(methodAmount(paymentMethod).getString().isEmpty()
                        ? class_2561.method_43473() : class_2561.method_43470(" · ").method_10852(methodAmount(paymentMethod))),
                payable && !paymentMethod.isEmpty() && payEnough, 1, mouseX, mouseY, delta, this::payAction);

        if (methodMenuOpen) {
            graphics.method_71048();
            int menuY = selectY + 23;
            // Each option is 22 units tall plus a 2-unit border. Four options give 90 units.
            int menuHeight = methods.size() * 22 + 2;
            drawFrame(graphics, selectX, menuY, selectWidth, menuHeight,
                    theme == LeaderboardScreen.THEME_V1 ? 0xFA140030 : 0xFA141026, theme.activeBorderColor());
            for (int index = 0; index < methods.size(); index++) {
                String method = methods.get(index);
                int optionY = menuY + 1 + index * 22;
                boolean optionHover = mouseX >= selectX && mouseX < selectX + selectWidth
                        && mouseY >= optionY && mouseY < optionY + 22;
                float optionAnim = animate("opt:" + method, optionHover || method.equals(paymentMethod), delta);
                if (optionAnim > 0.01) {
                    graphics.method_25294(selectX + 1, optionY, selectX + selectWidth - 1, optionY + 22,
                            withAlpha(methodColor(method), 0.55 + 0.45 * optionAnim));
                }
                if (optionHover) {
                    graphics.method_25294(selectX + 1, optionY + 3, selectX + 3, optionY + 19, theme.accentColor());
                }
                // Coins are dimmed when the quoted coin price exceeds the balance, but the option
                // stays clickable. The pay button then stays disabled.
                boolean dimmed = method.equals("coins") && quote != null && quote.coins > balance;
                drawAligned(graphics, methodLabel(method), selectX + 8, optionY + 7,
                        dimmed ? withAlpha(theme.mutedColor(), 0.8) : 0xFFFFFFFF, -1);
                int iconEdge = selectX + selectWidth - 6;
                for (int icon = methodIcons(method).size() - 1; icon >= 0; icon--) {
                    PayIcon payIcon = methodIcons(method).get(icon);
                    iconEdge -= payIcon.width;
                    drawIcon(graphics, payIcon, iconEdge, optionY + 11);
                    iconEdge -= 4;
                }
                if (method.equals("coins") && dimmed) {
                    drawAligned(graphics, class_2561.method_43470("не хватает").method_54663(0xFF9A9A),
                            selectX + selectWidth - 6, optionY + 7, 0xFFFFFFFF, 1);
                }
                // Choosing an option closes the menu and clears any old notice.
                hitAreas.add(new ClickArea(selectX, optionY, selectWidth, 22, () -> {
                    playClickSound();
                    paymentMethod = method;
                    methodMenuOpen = false;
                    notice = null;
                }));
            }
            // Clicks inside this rectangle reach the menu options or the select box. Any click
            // outside it only closes the menu.
            methodMenuArea = new ClickArea(selectX, selectY, selectWidth, menuHeight + 23, null);
        }
    }

    /**
     * Coins are offered for coin-payable products while the quote is pending or its coin price is
     * positive. The other three methods are always offered, in a fixed order.
     */
    private List<String> paymentMethods(Product product) {
        List<String> methods = new ArrayList<>();
        if (product.coinsPayable && (quote == null || quote.coins > 0)) {
            methods.add("coins");
        }
        methods.add("card");
        methods.add("sbp");
        methods.add("foreign");
        return methods;
    }

    private class_2561 methodLabel(String id) {
        return switch (id) {
            case "coins" -> class_2561.method_43470("Монетами");
            case "card" -> class_2561.method_43470("Картой");
            case "sbp" -> class_2561.method_43470("СБП");
            // Used for "foreign" and for any id that is not listed.
            default -> class_2561.method_43470("Зарубежной картой");
        };
    }

    private List<PayIcon> methodIcons(String id) {
        return switch (id) {
            case "card" -> List.of(mirIcon, mastercardIcon, visaIcon);
            case "sbp" -> List.of(sbpIcon);
            case "foreign" -> List.of(mastercardIcon, visaIcon);
            default -> List.of();
        };
    }

    /**
     * Option background tints, drawn with alpha scaled between 0.55 and 1 by the hover animation.
     */
    private static int methodColor(String id) {
        return switch (id) {
            case "coins" -> 0xFF2A1F45;
            case "card" -> 0xFF0B0B12;
            case "sbp" -> 0xFF1E1A4A;
            default -> 0xFF12204A;
        };
    }

    /**
     * Gives the amount shown on the pay button for the chosen method: coins from the coin price,
     * "foreign" from the euro string, and the other methods from rubles. A pending or failed
     * quote, or a zero or empty amount, gives an empty component, and the button then shows no
     * suffix.
     */
    private class_2561 methodAmount(String id) {
        if (quote == null || !quote.error.isEmpty()) {
            return class_2561.method_43473();
        }
        return switch (id) {
            case "coins" -> coloredText(quote.coins + " " + coinSymbol, 0xFFFFFFFF);
            case "foreign" -> class_2561.method_43470(quote.euro.isEmpty() ? "" : quote.euro + " €");
            default -> class_2561.method_43470(quote.rubles > 0 ? LayoutMath.groupDigits(quote.rubles) + " ₽" : "");
        };
    }

    private void payAction() {
        if (paymentMethod.equals("coins")) {
            requestCoinPayment();
        } else {
            requestPaymentLink(paymentMethod);
        }
    }

    private static int stepOf(Product product) {
        return product.step;
    }

    /**
     * Offers 1, 2, 5, 10 and 20 steps that do not exceed the maximum, then appends the maximum
     * when there is room and it is not already listed. For example, step 100 with max 1000 gives
     * 100, 200, 500, 1000. Max 750 gives 100, 200, 500, 750. Step 1 with max 100 gives five
     * presets, so 100 is not added.
     */
    private static int[] presetAmounts(Product product) {
        int[] multipliers = {1, 2, 5, 10, 20};
        List<Integer> presets = new ArrayList<>();
        for (int multiplier : multipliers) {
            // The multiplication is done in long so a large step cannot overflow before it is
            // compared with the maximum.
            long value = (long) product.step * multiplier;
            if (value <= product.maxQuantity) {
                presets.add((int) value);
            }
        }
        if (product.maxQuantity > product.step && !presets.contains(product.maxQuantity) && presets.size() < 5) {
            presets.add(product.maxQuantity);
        }
        while (presets.size() > 5) {
            presets.removeFirst();
        }
        return presets.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Maps a canvas x to a quantity along the slider and lets setQuantity snap it. For example,
     * step 100 and max 1000 with the pointer 63 units in gives fraction 0.5, then 550, which snaps
     * to 600.
     */
    private void setSliderValue(double mouseX) {
        Product product = selectedProduct();
        if (product == null || product.maxQuantity <= product.step) {
            return;
        }
        int sliderX = PANEL_LEFT + MODAL_SIDE + 24;
        int sliderWidth = PANEL_WIDTH - 20 - 48;
        double fraction = Math.clamp((mouseX - sliderX) / sliderWidth, 0, 1);
        setQuantity((int) Math.round(product.step + fraction * (product.maxQuantity - product.step)));
    }

    /**
     * Draws a button in style 0 (plain), 1 (accent) or 2 (selected) and registers its action.
     * Disabled buttons ignore hover and register nothing, so they cannot be clicked. Hover
     * animation is keyed by key, so buttons drawn under the same key share one animation value.
     */
    private void drawButton(class_332 graphics, String key, int x, int y, int width, int height,
                            class_2561 label, boolean enabled, int style, double mouseX, double mouseY,
                            double delta, Runnable action) {
        boolean hover = enabled && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        float anim = animate("btn:" + key, hover, delta);
        if (!enabled) {
            drawFrame(graphics, x, y, width, height, withAlpha(theme.buttonColor(), 0.7), withAlpha(theme.borderColor(), 0.7));
            drawAligned(graphics, label, x + width / 2D, y + (height - 8) / 2D, withAlpha(theme.mutedColor(), 0.8), 0);
            return;
        }
        if (style == 1) {
            drawFrame(graphics, x, y, width, height,
                    lerpColor(withAlpha(theme.accentColor(), 0.35), withAlpha(theme.accentColor(), 0.60), anim),
                    LayoutMath.blendColor(theme.accentColor(), -1, anim * 0.6));
            graphics.method_25296(x + 1, y + 1, x + width - 1, y + height / 2, 0x30FFFFFF, 0x00FFFFFF);
        } else if (style == 2) {
            drawFrame(graphics, x, y, width, height, lerpColor(theme.buttonHoverColor(), theme.cardBottom(), anim), theme.accentColor());
        } else {
            drawFrame(graphics, x, y, width, height, lerpColor(theme.buttonColor(), theme.buttonHoverColor(), anim),
                    LayoutMath.blendColor(theme.borderColor(), theme.activeBorderColor(), anim));
        }
        // Styles 1 and 2 always use white text. Plain buttons fade toward white as hover rises.
        int color = LayoutMath.blendColor(theme.textColor(), 0xFFFFFF, style > 0 ? 1 : anim);
        drawAligned(graphics, label, x + width / 2D, y + (height - 8) / 2D, color, 0);
        if (action != null) {
            hitAreas.add(new ClickArea(x, y, width, height, action));
        }
    }

    /**
     * The inverse of the draw transform, slide-in offset included, which is zero once the 220 ms
     * animation has ended.
     */
    private double toCanvasX(double screenX) {
        return (screenX - offsetX) / scale;
    }

    private double toCanvasY(double screenY) {
        return (screenY - offsetY) / scale - canvasOffset;
    }

    /**
     * Sets both target and offset, so the grid follows the thumb without easing. dragOffset keeps
     * the grab point under the pointer.
     */
    private void scrollTo(double canvasY) {
        scrollTarget = scrollOffset = LayoutMath.scrollOffset(canvasY - dragOffset - GRID_TOP, rowCount(), ROW_PITCH, GRID_VIEW_HEIGHT);
    }

    /**
     * Only button 0 does anything, but every press is consumed. The order is: scrollbar drag
     * first, then closing an open method menu, then removing focus from the name field, then the
     * topmost hit area from the last frame.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double mouseX = toCanvasX(event.comp_4798());
        double mouseY = toCanvasY(event.comp_4799());
        if (event.method_74245() != 0) {
            return true;
        }
        int rows = rowCount();
        if (LayoutMath.spanLength(rows, ROW_PITCH, GRID_VIEW_HEIGHT) > 0 && mouseX >= SCROLLBAR_X - 3 && mouseX < SCROLLBAR_X + 6
                && mouseY >= GRID_TOP && mouseY < GRID_BOTTOM) {
            int thumbHeight = LayoutMath.thumbSize(rows, ROW_PITCH, GRID_VIEW_HEIGHT);
            int thumbY = GRID_TOP + LayoutMath.scrollPosition(scrollOffset, rows, ROW_PITCH, GRID_VIEW_HEIGHT);
            // A grab inside the thumb keeps its relative position. A click on the track centres
            // the thumb on the pointer.
            dragOffset = mouseY >= thumbY && mouseY < thumbY + thumbHeight ? mouseY - thumbY : thumbHeight / 2D;
            scrolling = true;
            scrollTo(mouseY);
            return true;
        }
        // While the method menu is open, a click outside it only closes the menu, so it cannot
        // also trigger the control underneath.
        if (methodMenuOpen && (methodMenuArea == null || !methodMenuArea.contains(mouseX, mouseY))) {
            methodMenuOpen = false;
            return true;
        }
        editingRecipient = false;
        // Scanning from the end runs the control drawn last. That way a menu option wins over the
        // pay button beneath it.
        for (int index = hitAreas.size() - 1; index >= 0; index--) {
            if (hitAreas.get(index).contains(mouseX, mouseY)) {
                hitAreas.get(index).action().run();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        // Drag updates use toCanvasX and toCanvasY with the scale and offsets from the last frame.
        if (scrolling) {
            scrollTo(toCanvasY(event.comp_4799()));
        }
        if (sliderDragging) {
            setSliderValue(toCanvasX(event.comp_4798()));
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Any release ends both drags, even if it happens outside the grid or the slider.
        scrolling = false;
        sliderDragging = false;
        return true;
    }

    /**
     * Over the right panel the wheel either changes the quantity (in checkout, only over the
     * slider row) or scrolls the description by 30 units per notch. Elsewhere it scrolls the grid
     * by half a row per notch, so one notch up moves the target by −64.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        double canvasX = toCanvasX(mouseX);
        if (canvasX >= PANEL_LEFT) {
            Product product = selectedProduct();
            if (checkoutOpen) {
                if (product != null && product.maxQuantity > product.step && !paymentPending
                        && sliderArea != null && sliderArea.contains(canvasX, toCanvasY(mouseY))) {
                    setQuantity(quantity + (scrollY > 0 ? 1 : -1) * stepOf(product));
                }
            } else {
                // Left unclamped here. drawRightPanel clamps the target on the next frame.
                listScrollTarget -= scrollY * 10 * 3;
            }
            return true;
        }
        scrollTarget = LayoutMath.clampToSpan(scrollTarget - scrollY * ROW_PITCH / 2, rowCount(), ROW_PITCH, GRID_VIEW_HEIGHT);
        return true;
    }

    /**
     * While the name field has focus, typed text is captured. Only a single letter, digit or
     * underscore is accepted, and the name is limited to 16 characters. Other characters are
     * consumed without effect.
     */
    @Override
    public boolean method_25400(class_11905 event) {
        if (editingRecipient && checkoutOpen && giftMode) {
            String typed = event.method_74226();
            if (typed.matches("[A-Za-z0-9_]") && recipient.length() < 16) {
                setRecipient(recipient + typed);
            }
            return true;
        }
        return super.method_25400(event);
    }

    /**
     * Keys go to the name field first while it has focus. Escape then closes the method menu, then
     * the checkout (not while a payment is pending), and otherwise falls through. E closes the
     * screen. The arrow and page keys scroll the grid by one row or one viewport.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (editingRecipient && checkoutOpen && giftMode) {
            if (key == GLFW.GLFW_KEY_BACKSPACE && !recipient.isEmpty()) {
                setRecipient(recipient.substring(0, recipient.length() - 1));
            } else if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER
                    || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_TAB) {
                editingRecipient = false;
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && methodMenuOpen) {
            methodMenuOpen = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && checkoutOpen && !paymentPending) {
            checkoutOpen = false;
            notice = null;
            return true;
        }
        if (key == GLFW.GLFW_KEY_E) {
            method_25419();
            return true;
        }
        if (key != GLFW.GLFW_KEY_PAGE_DOWN && key != GLFW.GLFW_KEY_DOWN
                && key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_UP) {
            return super.method_25404(event);
        }
        // For example, page-down moves the target by 254 and up moves it by −128, both through
        // clampToSpan.
        scrollTarget = LayoutMath.clampToSpan(scrollTarget + (key == GLFW.GLFW_KEY_DOWN ? ROW_PITCH
                : key == GLFW.GLFW_KEY_PAGE_DOWN ? GRID_VIEW_HEIGHT
                : key == GLFW.GLFW_KEY_UP ? -ROW_PITCH : -GRID_VIEW_HEIGHT), rowCount(), ROW_PITCH, GRID_VIEW_HEIGHT);
        return true;
    }

    @Override
    public void method_25432() {
        // Sent directly through ActionSender rather than sendAction, so the close notice is never
        // blocked by the 100 ms throttle.
        ActionSender.send("close", "");
    }
}
