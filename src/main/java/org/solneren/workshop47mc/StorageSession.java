/*
 * Keeps the client-side state of one remote storage view. open sends a storage_open request
 * stamped with a fresh request id, and handleResponse collects the reply parts into the pending
 * arrays. Only when the last part arrives are those arrays swapped into slots and slotLore, which
 * StorageWidget draws. Replies are filtered by request id, key and nonce, and checkTimeout closes
 * a view whose first load takes longer than 15 s. requestDelete sends deletes tagged with the
 * nonce of the shown snapshot, and close or reset return every field to its empty state.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Remote storage view. Answers arrive as nonce-stamped parts of a 6x9 slot grid;
 * parts are buffered until all of them are in, then shown at once.
 */
public final class StorageSession {
	private final Workshop47Client client;
	public boolean open;
	public boolean waiting;
	public String key = "";
	public String nonce = "";
	public String requestId = "";
	/**
	 * All four arrays hold 54 entries, one per cell of the 9-wide, 6-high grid; slots and slotLore
	 * are what is drawn, and the pending pair is the buffer being filled.
	 */
	public class_1799[] slots = newItemSlots();
	public class_1799[] pendingSlots = newItemSlots();
	public java.util.List<String>[] slotLore = newLoreSlots();
	public java.util.List<String>[] pendingLore = newLoreSlots();
	/**
	 * Earliest time in ms at which requestDelete sends again; zero means no wait.
	 */
	public long nextDeleteTime;
	private long timeoutTime;
	private String pendingNonce = "";
	private int expectedPart;
	private int partCount;

	StorageSession(Workshop47Client client) {
		this.client = client;
	}

	private static class_1799[] newItemSlots() {
		class_1799[] slots = new class_1799[54];
		java.util.Arrays.fill(slots, class_1799.field_8037);
		return slots;
	}

	@SuppressWarnings("unchecked")
	private static java.util.List<String>[] newLoreSlots() {
		java.util.List<String>[] slots = new java.util.List[54];
		java.util.Arrays.fill(slots, java.util.List.of());
		return slots;
	}

	public void open(String storageKey) {
		reset();
		key = storageKey;
		// Each open gets a new random request id, so handleResponse drops late replies meant for
		// an earlier open.
		requestId = UUID.randomUUID().toString();
		open = true;
		waiting = true;
		timeoutTime = System.currentTimeMillis() + 15000L;
		client.storageRequest("storage_open", json -> {
			json.addProperty("key", storageKey);
			json.addProperty("request", requestId);
		});
	}

	public void checkTimeout(long now) {
		// Only open sets waiting, and the first complete reply clears it, so later incomplete
		// refreshes never time the view out.
		if (!open || !waiting || now < timeoutTime) {
			return;
		}
		close();
		client.note("Склад не ответил. Попробуйте открыть его заново.");
	}

	public void close() {
		if (open) {
			client.storageRequest("storage_close", json -> {});
		}
		reset();
	}

	public void reset() {
		open = false;
		waiting = false;
		key = "";
		nonce = "";
		requestId = "";
		nextDeleteTime = 0L;
		timeoutTime = 0L;
		slots = newItemSlots();
		pendingSlots = newItemSlots();
		slotLore = newLoreSlots();
		pendingLore = newLoreSlots();
		pendingNonce = "";
		expectedPart = 0;
	}

	public void handleResponse(JsonObject json, class_310 minecraft) {
		if (!open
			|| !requestId.equals(json.get("request").getAsString())
			|| !key.equals(json.get("key").getAsString())) {
			return;
		}
		int part = json.get("part").getAsInt();
		int parts = json.get("parts").getAsInt();
		if (parts < 1 || parts > 54 || part < 0 || part >= parts) {
			return;
		}
		String responseNonce = json.get("nonce").getAsString();
		// Part 0 always restarts the buffer, even in the middle of another reply, and fixes the
		// nonce and part count that the following parts must match.
		if (part == 0) {
			pendingSlots = newItemSlots();
			pendingLore = newLoreSlots();
			pendingNonce = responseNonce;
			expectedPart = 0;
			partCount = parts;
		}
		// Parts must arrive strictly in order. With parts = 3, part 0 moves expectedPart to 1,
		// part 1 moves it to 2 and part 2 moves it to 3, which completes the reply. A part 2
		// arriving before part 1 is dropped, and the reply stays incomplete until a new part 0.
		if (part != expectedPart || partCount != parts || !pendingNonce.equals(responseNonce)) {
			return;
		}
		for (JsonElement element : json.getAsJsonArray("slots")) {
			JsonObject entry = element.getAsJsonObject();
			int index = entry.get("slot").getAsInt();
			if (index < 0 || index >= 54) {
				continue;
			}
			class_1799 stack = new class_1799(
				class_7923.field_41178.method_63535(class_2960.method_60654(entry.get("item").getAsString())));
			int customModelData = entry.get("cmd").getAsInt();
			if (customModelData > 0) {
				stack.method_57379(
					class_9334.field_49637,
					new class_9280(java.util.List.of(Float.valueOf(customModelData)),
						java.util.List.of(), java.util.List.of(), java.util.List.of()));
			}
			if (entry.has("model")) {
				stack.method_57379(class_9334.field_54199, class_2960.method_60654(entry.get("model").getAsString()));
			}
			if (entry.has("nbt")) {
				try {
					byte[] nbt = Base64.getDecoder().decode(entry.get("nbt").getAsString());
					// Encoded data over 8192 bytes is ignored. Smaller data is read with a
					// 1048576-byte limit and parsed with the world's registries, and any failure
					// keeps the plain stack built above.
					if (nbt.length <= 8192) {
						class_2487 tag = class_2507.method_10629(
							new ByteArrayInputStream(nbt), class_2505.method_53899(1048576L));
						stack = class_1799.field_24671
							.parse(minecraft.field_1687.method_30349().method_57093(class_2509.field_11560),
								tag)
							.result()
							.orElse(stack);
					}
				} catch (Exception ignored) {
				}
			}
			// The count from the entry is applied last, so it overrides any count carried in the
			// NBT.
			stack.method_7939(entry.get("count").getAsInt());
			pendingSlots[index] = stack;
			java.util.List<String> lore = new java.util.ArrayList<>();
			String customName = entry.get("name").getAsString();
			// The first tooltip line is the custom name, or the stack's own name when the custom
			// name is blank.
			lore.add(customName.isBlank() ? stack.method_7964().getString() : customName);
			for (JsonElement line : entry.getAsJsonArray("lore")) {
				lore.add(line.getAsString());
			}
			pendingLore[index] = java.util.List.copyOf(lore);
		}
		expectedPart++;
		if (expectedPart == partCount) {
			// The buffers are handed over without copying; the next part 0 allocates fresh ones,
			// so the shown arrays are not written again.
			slots = pendingSlots;
			slotLore = pendingLore;
			nonce = responseNonce;
			waiting = false;
			nextDeleteTime = 0L;
		}
	}

	public void requestDelete(int index) {
		// A delete is refused while loading, before any snapshot, on an empty slot, and within 850
		// ms of the previous delete.
		if (!open || index < 0 || index >= slots.length || waiting
			|| nonce.isEmpty() || slots[index].method_7960()
			|| System.currentTimeMillis() < nextDeleteTime) {
			return;
		}
		nextDeleteTime = System.currentTimeMillis() + 850L;
		client.storageRequest("storage_delete", json -> {
			json.addProperty("key", key);
			// The nonce sent is the one from the last complete snapshot, tying the delete to the
			// grid on screen.
			json.addProperty("nonce", nonce);
			json.addProperty("slot", index);
		});
	}
}
