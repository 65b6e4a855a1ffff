/*
 * Shows a full-screen portal window laid out on a fixed 640×360 grid that is scaled and centred on
 * the screen, where the player types a name or "?" and sends it to the server. load replaces the
 * known names and counters from a server snapshot. updateFromJson applies a reply and clears the
 * sending flag. The draw method reads these fields every frame. Character input, Backspace, Tab
 * completion, paste and Enter all edit or submit the shared typed string. While sending is set,
 * input is ignored until a reply arrives or 32 seconds pass. Mouse positions are mapped back to
 * layout pixels using the same scale, offset and slide as drawing.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Полноэкранное окно межмирового портала, нарисованное из текстур mej_portal/*.png.
 * Телепорт выполняет сервер; клиент рисует присланное состояние и отправляет набранное имя.
 */
public final class PortalScreen extends class_437
{
	private static final int BASE_WIDTH = 640;
	private static final int BASE_HEIGHT = 360;
	private static final int PANEL_X = (BASE_WIDTH - 290) / 2; // 175
	private static final int PANEL_Y = 22;
	private static final int PANEL_WIDTH = 290;
	private static final int PANEL_HEIGHT = 316;
	/**
	 * Content keeps a 28 px margin on each side of the panel.
	 */
	private static final int CONTENT_X = PANEL_X + 28; // 203
	private static final int CONTENT_WIDTH = PANEL_WIDTH - 56; // 234
	private static final int FIELD_Y = 240;
	private static final int FIELD_HEIGHT = 34;
	private static final int BUTTON_Y = 280;
	private static final int BUTTON_HEIGHT = 43;
	// Ширины цифр в PNG-атласах (крупные и мелкие).
	private static final int[] BIG_DIGIT_WIDTHS = {10, 8, 10, 10, 10, 10, 10, 10, 10, 10};
	private static final int[] SMALL_DIGIT_WIDTHS = {7, 5, 7, 7, 7, 7, 7, 7, 7, 7};
	private static final int TEXT_COLOR = 0xFFA03CD8;
	private static final int HINT_COLOR = 0x806A2C8C;
	private static final int WARNING_COLOR = 0xFFFF6B8A;
	private static final int ACCENT_COLOR = 0xFF6FC8FF;

	/**
	 * load sorts these case-insensitively, so autocomplete picks the alphabetically first longer
	 * match.
	 */
	private final List<String> knownNames = new ArrayList<>();
	/**
	 * Character input and paste keep this empty, exactly "?", or up to 16 letters, digits or
	 * underscores; Tab can also set a full known name.
	 */
	private String typed = "";
	private String statusText = "";
	private int moves;
	private int maxMoves;
	private int maxUnits;
	private boolean helpMode;
	private final List<Integer> units = new ArrayList<>();
	/**
	 * Set by submit and cleared by a server reply, load, or the 32-second timeout in the draw
	 * method; while set, typing and every key except Escape are ignored.
	 */
	private boolean sending;
	/**
	 * Start of the 220 ms fade and slide; load resets it.
	 */
	private long openedAt = System.currentTimeMillis();
	private long sentAt;
	/**
	 * Recomputed every frame and reused by toLocalX/Y, so clicks are mapped with the layout that
	 * was last drawn.
	 */
	private double scale = 1.0;
	private double offsetX;
	private double offsetY;

	public PortalScreen()
	{
		super(class_2561.method_43470("Межмировой портал"));
	}

	/** Экран не ставит игру на паузу. */
	@Override
	public boolean method_25421()
	{
		return false;
	}

	@Override
	public void method_25420(class_332 g, int mouseX, int mouseY, float delta)
	{
	}

	@Override
	protected void method_57734(class_332 g)
	{
	}

	/** Полный снимок состояния портала: известные имена и текущие счётчики. */
	public void load(JsonObject json)
	{
		// A missing names array leaves the list empty.
		knownNames.clear();
		if(json.has("names"))
			for(JsonElement e : json.getAsJsonArray("names")) knownNames.add(e.getAsString());
		knownNames.sort(String.CASE_INSENSITIVE_ORDER);
		readState(json);
		// Clears any pending send and restarts the opening animation.
		sending = false;
		statusText = "";
		openedAt = System.currentTimeMillis();
	}

	/** Ответ сервера на отправку: обновлённое состояние и текст статуса. */
	public void updateFromJson(JsonObject json)
	{
		readState(json);
		sending = false;
		// A reply without text clears the previous status.
		statusText = json.has("text") ? json.get("text").getAsString() : "";
	}

	private void readState(JsonObject json)
	{
		// Missing fields fall back to 0 or false, so a partial payload resets counters instead of
		// keeping stale values.
		moves = json.has("moves") ? json.get("moves").getAsInt() : 0;
		maxMoves = json.has("max") ? json.get("max").getAsInt() : 0;
		helpMode = json.has("helpMode") && json.get("helpMode").getAsBoolean();
		maxUnits = json.has("unitsMax") ? json.get("unitsMax").getAsInt() : 0;
		units.clear();
		if(json.has("units"))
			for(JsonElement e : json.getAsJsonArray("units")) units.add(e.getAsInt());
	}

	private String autocomplete()
	{
		// Offers no suggestion for empty input or for the "?" request.
		if(typed.isEmpty() || typed.equals("?")) return "";
		String lowered = typed.toLowerCase(Locale.ROOT);
		for(String name : knownNames)
			if(name.length() > typed.length() && name.toLowerCase(Locale.ROOT).startsWith(lowered)) return name;
		return "";
	}

	private boolean canSubmit()
	{
		// Refuses while a request is pending, when no moves remain, or when nothing is typed.
		if(sending || moves <= 0 || typed.isEmpty()) return false;
		// Apart from "?", names must be 1–16 letters, digits or underscores, so a completed name
		// with other characters cannot be sent.
		return typed.equals("?") || typed.matches("[A-Za-z0-9_]{1,16}");
	}

	private void playClickSound()
	{
		if(field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60655("workshop47", "menu_button_1")), 1.0F, 0.5F));
	}

	private void submit()
	{
		// sending is set right away, so a second Enter or click is refused by canSubmit. sentAt
		// starts the 32-second timeout.
		if(!canSubmit()) return;
		playClickSound();
		sending = true;
		sentAt = System.currentTimeMillis();
		statusText = "";
		ActionSender.send("mp_tp", typed);
	}

	/** Кубическое замедление для анимации появления, t ограничивается отрезком [0, 1]. */
	private static double easeOut(double t)
	{
		// Example: t = 0.5 gives 1 − 0.125 = 0.875, so most of the motion happens early.
		return 1 - Math.pow(1 - Math.clamp(t, 0, 1), 3);
	}

	private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height)
	{
		// Half-open bounds: the right and bottom edges count as outside.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	/** Смещение панели вниз в пикселях макета, плавно гаснущее к нулю за 220мс. */
	private double slideOffset()
	{
		double progress = easeOut((System.currentTimeMillis() - openedAt) / 220.0);
		// Starts at 10 layout pixels and reaches 0 at 220 ms; at 110 ms, progress 0.875 leaves
		// 1.25 px.
		return (1 - progress) * 10;
	}

	/** Экранные координаты → пиксели макета. */
	private double toLocalX(double mouseX)
	{
		return (mouseX - offsetX) / scale;
	}

	private double toLocalY(double mouseY)
	{
		// Inverts the draw method's translate and scale; subtracting the slide makes hit tests
		// follow the moving panel.
		return (mouseY - offsetY) / scale - slideOffset();
	}

	/** Рисует число атласом цифр, возвращает правый край следующей позиции. */
	private static int drawNumber(class_332 g, String atlas, int[] widths, int advance, int atlasHeight, int value, int x, int y)
	{
		// Negative values draw as 0. Each digit is cut from the atlas at digit × advance and
		// followed by a 1 px gap: 12 in the big atlas advances 9 and then 11, returning x + 20.
		String text = Integer.toString(Math.max(0, value));
		for(int i = 0; i < text.length(); ++i)
		{
			int digit = text.charAt(i) - '0';
			CognitionTextures.drawTextureRegion(g, atlas, x, y, widths[digit], atlasHeight, digit * advance, 0, widths[digit], atlasHeight, -1);
			x += widths[digit] + 1;
		}
		return x;
	}

	/** Картинка макета из mej_portal/ на своё место. */
	private void drawImage(class_332 g, String texture, int x, int y, int width, int height)
	{
		CognitionTextures.drawTexture(g, "mej_portal/" + texture, x, y, width, height);
	}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float delta)
	{
		long now = System.currentTimeMillis();
		// If no reply arrives within 32 seconds, input is unlocked and a status message explains
		// why.
		if(sending && now - sentAt > 32_000)
		{
			sending = false;
			statusText = "Портал не ответил, попробуйте ещё раз";
		}

		// Масштаб макета под экран; смещение округляется до целых физических пикселей.
		scale = Math.min(field_22789 / (double)BASE_WIDTH, field_22790 / (double)BASE_HEIGHT);
		double screenScale = field_22787 == null ? 1.0 : field_22787.method_22683().method_4495();
		// Example: an offset of 40.25 at factor 2 becomes 80.5, rounds to 81, and ends as 40.5.
		offsetX = Math.round((field_22789 - BASE_WIDTH * scale) / 2.0 * screenScale) / screenScale;
		offsetY = Math.round((field_22790 - BASE_HEIGHT * scale) / 2.0 * screenScale) / screenScale;

		double backgroundAlpha = easeOut((now - openedAt) / 220.0);
		// Alpha ramps from 0 to 144 over the same 220 ms as the slide; the colour bits are zero,
		// so the dim is black.
		g.method_25294(0, 0, field_22789, field_22790, ((int)Math.round(144.0 * backgroundAlpha) << 24));

		double localX = toLocalX(mouseX);
		double localY = toLocalY(mouseY);
		Matrix3x2fStack pose = g.method_51448();
		// Matched by the pop at the end of the method.
		pose.pushMatrix();
		// Дальше всё рисуется в координатах макета 640×360.
		pose.translate((float)offsetX, (float)(offsetY + slideOffset() * scale));
		pose.scale((float)scale, (float)scale);

		// === Панель-подложка и слой надписей ===
		drawImage(g, "background.png", PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
		drawImage(g, "text_moves.png", 198, 50, 230, 21);
		// The number starts just after the 230 px label, at x 432.
		drawNumber(g, "mej_portal/digits_big.png", BIG_DIGIT_WIDTHS, 10, 21, moves, 432, 50);
		drawImage(g, "text_units.png", 205, 81, 124, 13);
		// Shows the number of units received, not maxUnits.
		drawNumber(g, "mej_portal/digits_small.png", SMALL_DIGIT_WIDTHS, 7, 14, units.size(), 332, 81);

		// === Коробка юнитов: сетка по 9 в строку ===
		drawImage(g, "units_box.png", CONTENT_X, 98, CONTENT_WIDTH, 113);
		if(units.isEmpty())
		{
			// Пустой список — подсказка, что делать, в зависимости от режима.
			String primary = helpMode ? "Заведите юнитов в зону у портала" : "Выберите режим «Помощь игрокам»";
			String secondary = helpMode ? "С вами смогут переместиться до " + maxUnits : "в меню постройки в RTS";
			g.method_25303(field_22793, primary, BASE_WIDTH / 2 - field_22793.method_1727(primary) / 2, 144, 0xFF8F86C8);
			g.method_25303(field_22793, secondary, BASE_WIDTH / 2 - field_22793.method_1727(secondary) / 2, 156, 0xFF8F86C8);
		}
		else
		{
			// Центрируем строку из 9 слотов.
			int columns = 9;
			int cellSize = 22;
			// Nine 22 px cells span 198 px, centred in 234 px: 203 + 18 + 3 = 224.
			int gridX = CONTENT_X + (CONTENT_WIDTH - columns * cellSize) / 2 + 3;
			int gridY = 106;
			for(int i = 0; i < units.size(); ++i)
			{
				// Unit i goes to column i % 9 and row i / 9; unit 10 lands in row 1, column 1.
				int cellX = gridX + i % columns * cellSize;
				int cellY = gridY + i / columns * cellSize;
				// Two fills give each 16 px icon a 20 px outer frame and an 18 px inner frame.
				g.method_25294(cellX - 2, cellY - 2, cellX + 18, cellY + 18, 1614011902);
				g.method_25294(cellX - 1, cellY - 1, cellX + 17, cellY + 17, -536475628);
				g.method_51427(RadioScreen.iconFor(units.get(i)), cellX, cellY);
			}
			String total = "С вами телепортируются: " + units.size() + " из " + maxUnits;
			g.method_25303(field_22793, total, BASE_WIDTH / 2 - field_22793.method_1727(total) / 2, 195, 0xFF8F86C8);
		}

		// === Подпись и поле набора имени ===
		drawImage(g, "text_code.png", 269, 215, 101, 21);
		drawImage(g, "field.png", CONTENT_X, FIELD_Y, CONTENT_WIDTH, FIELD_HEIGHT);
		pose.pushMatrix();
		pose.translate(CONTENT_X + 9, FIELD_Y + 9);
		// Field text is drawn at double size, so the caret and suggestion offsets below are
		// unscaled font widths.
		pose.scale(2, 2);
		if(typed.isEmpty())
		{
			g.method_51433(field_22793, "Ник или ?", 0, 0, HINT_COLOR, false);
		}
		else
		{
			g.method_51433(field_22793, typed, 0, 0, TEXT_COLOR, false);
			String suggestion = autocomplete();
			// Only the untyped tail of the suggestion is drawn, placed right after the typed text.
			if(!suggestion.isEmpty()) g.method_51433(field_22793, suggestion.substring(typed.length()), field_22793.method_1727(typed), 0, HINT_COLOR, false);
		}
		// Мигающая каретка.
		if(!sending && now / 500 % 2 == 0)
		{
			int caret = field_22793.method_1727(typed);
			g.method_25294(caret, -1, caret + 1, 9, -6275880);
		}
		pose.popMatrix();

		// === Кнопка ===
		{
			boolean clickable = canSubmit();
			boolean hovered = isInside(localX, localY, CONTENT_X, BUTTON_Y, CONTENT_WIDTH, BUTTON_HEIGHT);
			drawImage(g, !clickable ? "button_off.png" : hovered ? "button_hover.png" : "button.png", CONTENT_X, BUTTON_Y, CONTENT_WIDTH, BUTTON_HEIGHT);
		}

		// === Строка статуса внизу ===
		String summary = sending ? "Открываем портал…" : !statusText.isEmpty() ? statusText
			: maxMoves <= 0 ? "Нужен межмировой портал"
			: moves <= 0 ? "Перемещения восстановятся с началом нового игрового дня." : "";
		if(!summary.isEmpty())
		{
			int summaryColor = sending ? ACCENT_COLOR : WARNING_COLOR;
			// Bar width is the text width plus 16, capped at 620.
			int barWidth = Math.min(BASE_WIDTH - 20, field_22793.method_1727(summary) + 16);
			g.method_25294(BASE_WIDTH / 2 - barWidth / 2, 343, BASE_WIDTH / 2 + barWidth / 2, 357, -1073215724);
			String wrapped = field_22793.method_27523(summary, BASE_WIDTH - 36);
			g.method_25303(field_22793, wrapped, BASE_WIDTH / 2 - field_22793.method_1727(wrapped) / 2, 346, summaryColor);
		}
		pose.popMatrix();
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubleClick)
	{
		// Only button 0 inside the button area submits; every click is reported as handled.
		if(click.method_74245() == 0 && isInside(toLocalX(click.comp_4798()), toLocalY(click.comp_4799()), CONTENT_X, BUTTON_Y, CONTENT_WIDTH, BUTTON_HEIGHT)) submit();
		return true;
	}

	@Override
	public boolean method_25400(class_11905 input)
	{
		String ch = input.method_74226();
		// Ignored while sending and for input that is not a single character.
		if(sending || ch.length() != 1) return true;
		if(ch.equals("?"))
		{
			// "?" replaces the whole input instead of appending.
			typed = "?";
			statusText = "";
		}
		else if(ch.matches("[A-Za-z0-9_]") && typed.length() < 16)
		{
			// A name character typed after "?" starts a fresh name.
			if(typed.equals("?")) typed = "";
			typed += ch;
			statusText = "";
		}
		return true;
	}

	@Override
	public boolean method_25404(class_11908 event)
	{
		int key = event.comp_4795();
		if(key == GLFW.GLFW_KEY_ESCAPE)
		{
			// Escape is checked before sending, so it works even while a request is pending.
			method_25419();
			return true;
		}
		if(sending) return true;
		if(key == GLFW.GLFW_KEY_BACKSPACE && !typed.isEmpty())
		{
			// Ctrl+Backspace clears the field; plain Backspace removes the last character.
			typed = (event.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0 ? "" : typed.substring(0, typed.length() - 1);
			statusText = "";
		}
		else if(key == GLFW.GLFW_KEY_TAB)
		{
			String suggestion = autocomplete();
			// Tab replaces the input with the full known name, taking on its casing.
			if(!suggestion.isEmpty()) typed = suggestion;
		}
		else if(key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) submit();
		else if(key == GLFW.GLFW_KEY_V && (event.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0 && field_22787 != null)
		{
			// Pasted text is trimmed and accepted only as a whole when it already fits the input
			// rules; otherwise the field stays unchanged.
			String clip = field_22787.field_1774.method_1460().trim();
			if(clip.equals("?") || clip.matches("[A-Za-z0-9_]{1,16}"))
			{
				typed = clip;
				statusText = "";
			}
		}
		return true;
	}

	@Override
	public void method_25432()
	{
		// Sends the close action with an empty payload; submissions use the mp_tp action instead.
		ActionSender.send("close", "");
	}
}
