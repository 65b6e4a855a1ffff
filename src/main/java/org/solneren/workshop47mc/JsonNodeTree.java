/*
 * Flattens a JSON node tree into a pre-order list of its object nodes and patches nodes by id in
 * place. load must run first, because applyPatches searches the list from that load. The list
 * holds the same JsonObject instances, so patches also show up in the loaded JSON.
 */
package org.solneren.workshop47mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class JsonNodeTree {
    private List<JsonObject> nodes = List.of();

    void load(JsonObject object) {
        var flattened = new ArrayList<JsonObject>();
        flatten(object.getAsJsonObject("root"), flattened, 0);
        nodes = List.copyOf(flattened);
    }

    private static void flatten(JsonObject object, List<JsonObject> target, int depth) {
        // Depth is capped at 20 levels below the root and the list at 2048 nodes; non-object
        // entries in kids are skipped.
        if (depth > 20 || target.size() >= 2048) {
            return;
        }
        target.add(object);
        if (object.get("kids") instanceof JsonArray children) {
            for (var value : children) {
                if (value instanceof JsonObject child) {
                    flatten(child, target, depth + 1);
                }
            }
        }
    }

    List<JsonObject> getNodes() {
        return nodes;
    }

    void applyPatches(JsonArray patches) {
        for (var value : patches) {
            // A patch without a string id matches the first node whose id is also missing or not a
            // string, since both read as empty. Only the first match is changed, and the id, t and
            // kids keys are never overwritten.
            if (!(value instanceof JsonObject patch) || !(patch.get("set") instanceof JsonObject values)) {
                continue;
            }
            var id = getString(patch, "id");
            for (var node : nodes) {
                if (!id.equals(getString(node, "id"))) {
                    continue;
                }
                values.entrySet().forEach(entry -> {
                    if (!List.of("id", "t", "kids").contains(entry.getKey())) {
                        node.add(entry.getKey(), entry.getValue());
                    }
                });
                break;
            }
        }
    }

    static String getString(JsonObject object, String field) {
        return object.get(field) instanceof JsonPrimitive primitive && primitive.isString()
                ? primitive.getAsString()
                : "";
    }

    static int getInt(JsonObject object, String field) {
        return object.get(field) instanceof JsonPrimitive primitive && primitive.isNumber()
                ? primitive.getAsInt()
                : 0;
    }
}
