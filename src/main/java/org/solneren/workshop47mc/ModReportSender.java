/*
 * Builds a list of installed mods in answer to a server request and hands it back as a queue of
 * JSON messages, one per sendNext call. queueModReport checks the request id and replaces any
 * earlier queue. It then sorts and filters the mods, caps each text field with sanitize, packs the
 * records into arrays of about 1400 characters, and wraps each array in an envelope with the
 * request's challenge, id and part numbering. sendNext drains that queue front to back and drops
 * all of it once sending is no longer possible. The two-argument constructor lets the send check
 * and the transport be replaced.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_310;

public final class ModReportSender
{
    /**
     * Only queueModReport fills this queue and only sendNext takes from it, so parts leave in
     * index order.
     */
    private final Deque<String> pendingMessages = new ArrayDeque<>();
    private final BooleanSupplier canSend;
    private final Consumer<String> sender;

    public ModReportSender()
    {
        // Sending is allowed while the client can send on WorkshopPayloads.ClientPayload.ID, and each
        // message goes out through ChannelRegistry.sendPayload.
        this(() -> ClientPlayNetworking.canSend(WorkshopPayloads.ClientPayload.ID), message -> ChannelRegistry.sendPayload(new WorkshopPayloads.ClientPayload(message)));
    }

    public ModReportSender(BooleanSupplier canSend, Consumer<String> sender)
    {
        this.canSend = canSend;
        this.sender = sender;
    }

    public void clearPending()
    {
        pendingMessages.clear();
    }

    // Drops control, format and section-sign characters, trims and cuts to maxLength without splitting a surrogate pair.
    private static String sanitize(String value, int maxLength, String fallback)
    {
        StringBuilder visible = new StringBuilder();
        value.codePoints()
                .filter(codePoint -> !Character.isISOControl(codePoint) && Character.getType(codePoint) != Character.FORMAT && codePoint != '§')
                .forEach(visible::appendCodePoint);
        String clean = visible.toString().strip();
        if (clean.length() > maxLength)
        {
            clean = clean.substring(0, maxLength);
            if (Character.isHighSurrogate(clean.charAt(clean.length() - 1)))
                clean = clean.substring(0, clean.length() - 1);
        }
        // The fallback applies when nothing visible remains; a name made only of control
        // characters, for example, becomes the mod id.
        return clean.isBlank() ? fallback : clean;
    }

    public void queueModReport(JsonObject request)
    {
        // The parse only validates the id. A malformed id throws IllegalArgumentException before
        // the old queue is touched, and a missing "request" field makes get return null and throw.
        UUID.fromString(request.get("request").getAsString());
        // A new request discards every unsent part of the previous report.
        pendingMessages.clear();
        // The sort puts the three listed ids first (key 0) and everything else after (key 1), each
        // group ordered by id, giving e.g. fabricloader, minecraft, workshop47mc, then the rest.
        List<ModContainer> mods = FabricLoader.getInstance().getAllMods().stream()
                .sorted(Comparator.comparingInt((ModContainer mod) -> Set.of("workshop47mc", "minecraft", "fabricloader").contains(mod.getMetadata().getId()) ? 0 : 1)
                        .thenComparing(mod -> mod.getMetadata().getId()))
                .toList();

        List<JsonObject> records = new ArrayList<>();
        for (ModContainer container : mods)
        {
            // The cap is 1024 records; "total" still reports how many mods were installed.
            if (records.size() >= 1024)
                break;
            ModMetadata metadata = container.getMetadata();
            String modId = metadata.getId();
            // Ids that do not start with a lowercase letter or exceed 64 characters are skipped
            // and do not count toward the cap.
            if (!modId.matches("[a-z][a-z0-9_-]{0,63}"))
                continue;
            JsonObject record = new JsonObject();
            record.addProperty("id", modId);
            record.addProperty("name", sanitize(metadata.getName(), 96, modId));
            record.addProperty("version", sanitize(metadata.getVersion().getFriendlyString(), 64, "неизвестно"));
            records.add(record);
        }

        // Split the records into JSON arrays of roughly 1400 characters each.
        List<JsonArray> chunks = new ArrayList<>();
        JsonArray chunk = new JsonArray();
        // The count starts at 2 for the array brackets, and each record adds its JSON length plus
        // 1 for a separating comma.
        int chunkChars = 2;
        for (JsonObject record : records)
        {
            int recordChars = record.toString().length() + 1;
            // A new chunk starts only when the current one is non-empty, so a single record over
            // 1400 characters still goes out alone. For example, a chunk at 1300 plus a
            // 150-character record gives 1451, so the record opens a new chunk at 152.
            if (chunkChars + recordChars > 1400 && !chunk.isEmpty())
            {
                chunks.add(chunk);
                chunk = new JsonArray();
                chunkChars = 2;
            }
            chunk.add(record);
            chunkChars += recordChars;
        }
        // The last chunk is always added, so an empty list still yields one part whose data is
        // "[]".
        chunks.add(chunk);

        for (int index = 0; index < chunks.size(); index++)
        {
            JsonObject part = new JsonObject();
            part.addProperty("v", 1);
            part.addProperty("op", "mod_report");
            part.addProperty("challenge", request.get("challenge").getAsString());
            part.addProperty("request", request.get("request").getAsString());
            part.addProperty("part", index);
            part.addProperty("parts", chunks.size());
            // "count" is the number of records actually sent, while "total" is the number of
            // installed mods capped at 65535.
            part.addProperty("count", records.size());
            part.addProperty("total", Math.min(65535, mods.size()));
            // The chunk is embedded as a JSON string, not as a nested array.
            part.addProperty("data", chunks.get(index).toString());
            pendingMessages.addLast(part.toString());
        }
    }

    public void sendNext()
    {
        if (pendingMessages.isEmpty())
            return;
        // With no connection (method_1562 returns null) or no permission to send, the whole queue
        // is dropped rather than kept for later.
        if (class_310.method_1551().method_1562() == null || !canSend.getAsBoolean())
        {
            clearPending();
            return;
        }
        sender.accept(pendingMessages.removeFirst());
    }
}
