/*
 * Checks Store's data rules and Schema loading without driving any screen. The cases are
 * completion scoring against the schema file, deep copying, the fallback for the current résumé
 * after a delete, and a schema loaded once still loading after the server stops. The last test
 * clears Schema's private static cache by reflection. It restarts the shared server in finally so
 * later tests can still reach it.
 */
package tech.mirivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.ResumeServer;
import tech.mirivik.app.data.Schema;
import tech.mirivik.app.data.Store;

public class DataTest extends AppTestBase {

    @Test public void completionCountsFilledFieldsAndListSubFieldsAgainstTheSchema() throws Exception {
        // The path is resolved against the working directory the tests run in.
        Schema schema = Schema.parse(new String(Files.readAllBytes(Paths.get("stubs/schema.json")), StandardCharsets.UTF_8));
        JSONObject p = Store.newProfile(1);
        // name counts, while phone, made of spaces, does not. Across the two education entries,
        // school and degree count once each, so 3 fields are filled.
        Store.fieldsOf(p).put("name", "张三").put("phone", "  ").put("education", new JSONArray()
                .put(new JSONObject().put("school", "一中")).put(new JSONObject().put("school", "二中").put("degree", "本科")));
        assertEquals(0, Store.completion(p, null));
        assertEquals(17, schema.totalFields());
        // 3 * 100 / 17 rounds down to 17, the same integer division completion uses.
        assertEquals(3 * 100 / 17, Store.completion(p, schema));
    }

    @Test public void duplicateIsADeepCopyAndRemovingTheCurrentOneMakesTheFirstCurrent() throws Exception {
        JSONObject first = Store.newProfile(1);
        Store.fieldsOf(first).put("name", "张三");
        Store.add(first);
        JSONObject copy = Store.duplicate(first, 2);
        Store.add(copy);
        // The copy is renamed after duplicating, so the assertion below shows its fields object is
        // not shared with first.
        Store.fieldsOf(copy).put("name", "李四");
        assertEquals("张三", Store.fieldsOf(first).getString("name"));
        assertNotEquals(first.getString("id"), copy.getString("id"));
        Store.setCurrent(first.getString("id"));
        // first is made current before removal, so remove must move activeId to the copy that is
        // left.
        Store.remove(first);
        assertEquals(copy.getString("id"), Store.current().getString("id"));
    }

    private static Schema loaded;

    @Test public void aLoadedSchemaStillServesALaterStartWhileTheServerIsDown() throws Exception {
        Field cached = Schema.class.getDeclaredField("cached");
        cached.setAccessible(true);
        // Clearing the private static field makes the first load go to the server.
        cached.set(null, null);
        loadSchema();
        // stop(0) closes the server at once. The cache is then cleared again, so the second load
        // must succeed without the server or that in-memory field.
        server.stop(0);
        try {
            cached.set(null, null);
            loadSchema();
            assertEquals(17, loaded.totalFields());
        } finally {
            server = ResumeServer.start(port());
        }
    }

    private static void loadSchema() {
        // loaded is reset so until waits for this call's own result.
        loaded = null;
        Schema.load(context(), new Schema.Cb() {
            @Override public void ready(Schema s) { loaded = s; }
            @Override public void fail(String msg) { throw new AssertionError(msg); }
        });
        until(() -> loaded != null);
    }
}
