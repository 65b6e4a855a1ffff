/*
 * Keeps per-weapon sensitivity multipliers in a JSON file in the Fabric config directory and
 * offers them as game option sliders. The file is read once, when the class loads, into one shared
 * JsonObject. getSensitivity reads from that object, falling back to a default and clamping the
 * value. Each slider's change callback goes through setSensitivity, which updates the object and
 * rewrites the whole file.
 */
package org.solneren.workshop47mc;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_7172;

import org.slf4j.LoggerFactory;

public final class WeaponSensitivity {
    /**
     * These ids set the order of the sliders from createSettings, and each one is both a JSON key
     * and part of a slider's translation key.
     */
    private static final String[] weaponIds = {"stevepistol7", "p320", "vector", "shotgun", "noisy_cricket", "de_duster"};
    private static final Path configPath = FabricLoader.getInstance().getConfigDir().resolve("workshop47mc-sensitivity.json");
    /**
     * Static fields initialise in textual order, so configPath must stay above this line;
     * otherwise loadConfig would run while configPath is still null.
     */
    private static final JsonObject sensitivityConfig = loadConfig();

    private WeaponSensitivity() {
    }

    /**
     * Returns an empty object when the file is absent, unreadable or not a JSON object
     * (getAsJsonObject then throws a RuntimeException), so lookups fall back to defaults instead
     * of failing.
     */
    private static JsonObject loadConfig() {
        if (Files.exists(configPath)) {
            try (BufferedReader reader = Files.newBufferedReader(configPath)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                LoggerFactory.getLogger("Workshop47MC").warn("Cannot read weapon sensitivity", e);
            }
        }
        return new JsonObject();
    }

    /**
     * Example: a stored 3.0 is clamped to 2.0, and a stored 0.01 rises to 0.05; a missing
     * "de_duster" gives 0.5 and any other missing id gives 1.0. A non-numeric entry makes
     * getAsDouble throw, and NaN or infinity fails isFinite, so both return the default.
     */
    public static double getSensitivity(String weaponId) {
        double defaultValue = weaponId.equals("de_duster")
                ? 0.5
                : 1.0;
        try {
            double value = sensitivityConfig.has(weaponId)
                    ? sensitivityConfig.get(weaponId).getAsDouble()
                    : defaultValue;
            return Double.isFinite(value)
                    ? Math.clamp(
                    value,
                    0.05,
                    2.0
            )
                    : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * The in-memory value changes even if the write fails, so later reads in this session see the
     * new value; a failed write is only logged.
     */
    private static void setSensitivity(String weaponId, double value) {
        sensitivityConfig.addProperty(weaponId, value);
        try {
            Files.createDirectories(configPath.getParent());
            Files.writeString(
                    configPath,
                    new GsonBuilder().setPrettyPrinting().create().toJson(sensitivityConfig)
            );
        } catch (IOException e) {
            LoggerFactory.getLogger("Workshop47MC").warn("Cannot save weapon sensitivity", e);
        }
    }

    /**
     * Each slider maps its ratio 0..1 linearly to 0.05..2.0 and back, so 1.0 sits at ratio
     * 0.95/1.95 ≈ 0.487. The label shows a percentage, for example 0.5 as "50%". The starting
     * value is read when the slider is created, so later edits to the file do not reach existing
     * sliders.
     */
    public static class_7172<?>[] createSettings() {
        class_7172<?>[] settings = new class_7172[weaponIds.length];
        for (int i = 0; i < weaponIds.length; i++) {
            String weaponId = weaponIds[i];
            settings[i] = new class_7172<Double>(
                    "workshop47mc.sensitivity." + weaponId,
                    class_7172.method_42717(class_2561.method_43471("workshop47mc.sensitivity.tooltip")),
                    (title, value) -> class_2561.method_43470(
                            title.getString() + ": " + Math.round(value * 100) + "%"
                    ),
                    class_7172.class_7177.field_37875.method_42420(
                            ratio -> 0.05 + ratio * 1.95,
                            value -> (value - 0.05) / 1.95
                    ),
                    getSensitivity(weaponId),
                    value -> setSensitivity(weaponId, value)
            );
        }
        return settings;
    }
}
