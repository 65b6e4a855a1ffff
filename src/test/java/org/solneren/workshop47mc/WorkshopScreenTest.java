/*
 * Tests WorkshopScreen, the panel the server describes in a p_doc on tn:state. The document opens
 * the screen, and its button and field send p_act, p_set or p_text ops on tn:command. p_patch
 * messages change nodes by id, and p_chunk parts join into one message. Image nodes ask once per
 * key with p_need, then take p_asset parts or a failure. Clicks go through TestHost.clickCanvas in
 * the panel's own coordinates, and sent ops are read back with TestHost.menuOps after a mark.
 */
package org.solneren.workshop47mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The server-described workshop panel (p_doc and the p_* updates on tn:state, p_* actions on tn:command). */
class WorkshopScreenTest {
    /**
     * A 640x360 panel holding a Save button at (20, 20), a name field holding "old" at (20, 60)
     * with max 1000, and a label reading Before at (20, 100).
     */
    private static final String DOC = "{\"type\":\"p_doc\",\"root\":{\"t\":\"panel\",\"x\":0,\"y\":0,\"w\":640,\"h\":360,\"kids\":["
            + "{\"t\":\"button\",\"id\":\"save\",\"text\":\"Save\",\"x\":20,\"y\":20,\"w\":100,\"h\":20},"
            + "{\"t\":\"field\",\"id\":\"name\",\"text\":\"old\",\"max\":1000,\"x\":20,\"y\":60,\"w\":200,\"h\":20},"
            + "{\"t\":\"label\",\"id\":\"lbl\",\"text\":\"Before\",\"x\":20,\"y\":100,\"w\":200,\"h\":12}]}}";

    @Test
    void documentOpensButtonAndFieldSendTheirActions() throws InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        host.recv("tn:state", DOC);
        assertInstanceOf(WorkshopScreen.class, host.client.field_1755);
        Thread.sleep(250);
        assertTrue(host.render().containsAll(List.of("text: Save", "text: Before")));
        int mark = TestHost.sent("tn:command").size();
        // The point (70, 30) lies inside the Save button's box of x 20..120 and y 20..40.
        TestHost.clickCanvas(70, 30);
        assertEquals(List.of("p_act save"), TestHost.menuOps(mark));

        // Field at (20, 60, 200x20): focus, type, Enter keeps the edit pending, ✔ at (184, 63, 16x14) sends it.
        editAndCommit("X");
        // The typed X is appended to the existing "old", and the whole value goes out as one
        // p_set.
        assertEquals(List.of("p_act save", "p_set name|oldX"), TestHost.menuOps(mark));
        // 404 Cyrillic chars are 808 UTF-8 bytes, past the 700-byte p_set limit: p_text pieces of 300 chars.
        String cyrillic = "я".repeat(400);
        editAndCommit(cyrillic);
        List<String> sent = TestHost.menuOps(mark);
        assertEquals(4, sent.size(), sent.toString());
        // Traced: the new value is "oldX" plus 400 я, 404 chars in all. The first piece, marked
        // "+", takes 300 chars: the 4 of oldX and 296 я. The last, marked "!", takes the remaining
        // 104.
        assertEquals("p_text name|+oldX" + "я".repeat(296), sent.get(2));
        assertEquals("p_text name|!" + "я".repeat(104), sent.get(3));
        host.client.method_1507(null);
    }

    @Test
    void patchesChangeNodesAndAssetsAreAskedForOnce() throws IOException, InterruptedException {
        var host = TestHost.host();
        host.client.method_1507(null);
        host.recv("tn:state", "{\"type\":\"p_doc\",\"root\":{\"t\":\"panel\",\"x\":0,\"y\":0,\"w\":640,\"h\":360,\"kids\":["
                + "{\"t\":\"label\",\"id\":\"lbl\",\"text\":\"Before\",\"x\":20,\"y\":100,\"w\":200,\"h\":12},"
                + "{\"t\":\"image\",\"id\":\"pic\",\"img\":\"ab12\",\"x\":300,\"y\":20,\"w\":64,\"h\":64},"
                + "{\"t\":\"image\",\"id\":\"bad\",\"img\":\"cd34\",\"x\":400,\"y\":20,\"w\":64,\"h\":64}]}}");
        // The patch sets the label's text and also tries to set its id. The later chunked patch
        // still finds the node as lbl.
        host.recv("tn:state", "{\"type\":\"p_patch\",\"changes\":[{\"id\":\"lbl\",\"set\":{\"text\":\"After\",\"id\":\"other\"}}]}");
        int mark = TestHost.sent("tn:command").size();
        List<String> frame = host.render();
        assertTrue(frame.contains("text: After") && !frame.contains("text: Before"), frame.toString());
        // A second render follows so the check below shows each missing image was asked for only
        // once.
        host.render();
        assertEquals(List.of("p_need ab12", "p_need cd34"), TestHost.menuOps(mark));

        // A p_patch split into two p_chunk parts; the id was not overwritten by the first patch.
        String patch = "{\"type\":\"p_patch\",\"changes\":[{\"id\":\"lbl\",\"set\":{\"text\":\"Joined\"}}]}";
        // The split at char 20 falls inside the JSON, so neither part parses alone. Both parts
        // share chunk id 9 and declare 2 parts.
        host.recv("tn:state", chunk(9, 0, 2, patch.substring(0, 20)));
        host.recv("tn:state", chunk(9, 1, 2, patch.substring(20)));

        // Each part is base64 on its own; gzip covers the joined bytes. Parts may come in any order.
        byte[] asset = gzippedPng();
        int half = asset.length / 2;
        // The second half arrives before the first, so assembly must go by part number.
        host.recv("tn:state", assetPart(1, Arrays.copyOfRange(asset, half, asset.length)));
        host.recv("tn:state", assetPart(0, Arrays.copyOfRange(asset, 0, half)));
        host.recv("tn:state", "{\"type\":\"p_asset\",\"key\":\"cd34\",\"fail\":true}");
        frame = host.render();
        assertTrue(frame.contains("text: Joined"), frame.toString());
        // The loaded image draws instead of its "…" placeholder; only the failed one shows "нет".
        assertFalse(frame.contains("text: …"), frame.toString());
        assertEquals(1, frame.stream().filter("text: нет"::equals).count(), frame.toString());
        // Neither the loaded asset nor the failed one causes another p_need, so the count stays at
        // the two from before.
        assertEquals(2, TestHost.menuOps(mark).size());
        host.client.method_1507(null);
    }

    /**
     * Clicks (120, 70) inside the field at (20, 60, 200x20) to focus it, types, and presses key
     * 257, GLFW's Enter, which only leaves the edit pending. After a render it clicks (192, 70),
     * inside the ✔ box at (184, 63, 16x14), to send it.
     */
    private static void editAndCommit(String typed) {
        var host = TestHost.host();
        host.render();
        TestHost.clickCanvas(120, 70);
        host.type(typed);
        host.key(257);
        host.render();
        TestHost.clickCanvas(192, 70);
    }

    private static String chunk(int id, int part, int parts, String data) {
        // Built with JsonObject so that data taken from the middle of JSON text, quotes included,
        // is escaped correctly.
        JsonObject chunk = new JsonObject();
        chunk.addProperty("type", "p_chunk");
        chunk.addProperty("id", id);
        chunk.addProperty("part", part);
        chunk.addProperty("parts", parts);
        chunk.addProperty("data", data);
        return chunk.toString();
    }

    private static String assetPart(int part, byte[] bytes) {
        // Always for key ab12 in 2 parts; each slice is Base64-encoded on its own.
        return "{\"type\":\"p_asset\",\"key\":\"ab12\",\"part\":" + part + ",\"parts\":2,\"data\":\""
                + Base64.getEncoder().encodeToString(bytes) + "\"}";
    }

    private static byte[] gzippedPng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x2 ARGB PNG, gzipped whole, so only the rejoined bytes decompress, not either
        // half alone.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(png.toByteArray());
        }
        return out.toByteArray();
    }
}
