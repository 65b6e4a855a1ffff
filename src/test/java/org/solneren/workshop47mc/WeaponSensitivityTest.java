/*
 * Checks that the six weapon sensitivity sliders persist their values and that aiming takes its
 * factor from the right one. The first test gives every slider a distinct value and reads them
 * back three ways: from the JSON file under the game's config directory, from a second copy of
 * WeaponSensitivity defined by its own class loader so its static state is built anew, and from
 * newly created sliders. The second test arms a pistol session through
 * WeaponSessionTest.armWeapon, then compares aimFactor with the use input released and held.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_7172;

import org.junit.jupiter.api.Test;

/** The six weapon sensitivity sliders, their file, and the factor aiming uses. */
class WeaponSensitivityTest {
    /**
     * The order matters: slider i from createSettings is checked against WEAPONS[i], both in the
     * file and in the fresh copy.
     */
    private static final String[] WEAPONS = {"stevepistol7", "p320", "vector", "shotgun", "noisy_cricket", "de_duster"};

    @Test
    void theSixSlidersSaveToTheFileAndAFreshStartReadsThemBack() throws Exception {
        class_7172<?>[] sliders = WeaponSensitivity.createSettings();
        assertEquals(WEAPONS.length, sliders.length);
        // The values are distinct, 0.3 apart, so a value stored under the wrong weapon key fails
        // its own assertion.
        double[] values = {0.3, 0.6, 0.9, 1.2, 1.5, 1.8};
        for (int i = 0; i < sliders.length; i++) slider(sliders[i]).method_41748(values[i]);

        // The path is built here rather than taken from WeaponSensitivity, so a change to the
        // file's name or folder fails this test.
        Path file = FabricLoader.getInstance().getGameDir().resolve("config").resolve("workshop47mc-sensitivity.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The copy is made after the values are written, so its static set-up reads the file as it
        // now stands.
        Class<?> fresh = freshCopy();
        for (int i = 0; i < WEAPONS.length; i++) {
            assertEquals(values[i], saved.get(WEAPONS[i]).getAsDouble(), 1e-9, WEAPONS[i]);
            // Reflection is needed because the fresh copy is a different Class from
            // WeaponSensitivity and can't be called directly.
            assertEquals(values[i], (double) fresh.getMethod("getSensitivity", String.class).invoke(null, WEAPONS[i]), 1e-9, WEAPONS[i]);
        }
        // New sliders start at the saved values.
        assertEquals(values[4], (double) slider(WeaponSensitivity.createSettings()[4]).method_41753(), 1e-9);
    }

    @Test
    void aimingUsesTheWeaponsValue() {
        TestHost.host().reconnect();
        // Neighbouring sliders get different values: 0.4 is expected, and 1.7 would mean the p320
        // slider had been picked.
        slider(WeaponSensitivity.createSettings()[0]).method_41748(0.4);
        slider(WeaponSensitivity.createSettings()[1]).method_41748(1.7);
        // The server's "pistol" is the stevepistol7 slider.
        WeaponSessionTest.armWeapon("aim", "pistol");
        assertFalse(WeaponSession.isUseHeld());
        // With nothing held the factor stays 1.0, whatever the slider holds.
        assertEquals(1.0, aimFactor(), 1e-9);
        class_3675.class_306 use = class_3675.class_307.field_1672.method_1447(1);
        class_304.method_1416(use, true);
        try {
            assertEquals(0.4, aimFactor(), 1e-9);
        } finally {
            class_304.method_1416(use, false);
        }
    }

    /** The factor WeaponMouseMixin puts on the mouse turn. */
    private static double aimFactor() {
        return WeaponSession.isUseHeld() ? WeaponSensitivity.getSensitivity(WeaponSession.getWeaponName()) : 1.0;
    }

    @SuppressWarnings("unchecked")
    private static class_7172<Double> slider(class_7172<?> option) {
        // The cast is unchecked, so a slider of another value type would only fail when it is
        // used.
        return (class_7172<Double>) option;
    }

    /** WeaponSensitivity as a fresh game start loads it: a new copy of the class, which reads the file. */
    private static Class<?> freshCopy() throws IOException, ClassNotFoundException {
        String name = WeaponSensitivity.class.getName();
        byte[] bytes;
        try (InputStream in = WeaponSensitivity.class.getResourceAsStream("WeaponSensitivity.class")) {
            bytes = in.readAllBytes();
        }
        // Every class except WeaponSensitivity goes to the parent loader, so the copy shares the
        // game and library classes and only its own static fields are new.
        ClassLoader loader = new ClassLoader(WeaponSensitivity.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) return super.loadClass(className, resolve);
                // Taking the lock and checking findLoadedClass keeps a second request for the same
                // name from defining the class twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    return loaded != null ? loaded : defineClass(className, bytes, 0, bytes.length);
                }
            }
        };
        // Passing true initialises the class at once, which runs the static code that reads the
        // file.
        return Class.forName(name, true, loader);
    }
}
