/*
 * Checks that WidgetCodec writes a MutablePrefs and reads it back unchanged for each value type
 * the tests use, and that corrupt input and unsupported types fail with fixed messages. The
 * helpers go through a real file in a JUnit TemporaryFolder, so every test gets a fresh file that
 * is removed after the test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class PreferencesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private Map<PrefKey, Object> writeAndRead(MutablePrefs prefs) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            WidgetCodec.writePreferences(prefs, output::write);
        }
        try (FileInputStream input = new FileInputStream(file)) {
            return WidgetCodec.readPreferences(input).asMap();
        }
    }

    @Test
    public void everyTypeRoundTrips() throws IOException {
        MutablePrefs prefs = new MutablePrefs(false);
        prefs.set(new PrefKey("boolean"), true);
        prefs.set(new PrefKey("float"), 1.5f);
        prefs.set(new PrefKey("double"), -2.25);
        prefs.set(new PrefKey("int"), -7);
        prefs.set(new PrefKey("long"), 1L << 40);
        prefs.set(new PrefKey("string"), "olá");
        prefs.set(new PrefKey("set"), new HashSet<>(Arrays.asList("a", "b")));
        prefs.set(new PrefKey("bytes"), new byte[]{1, 2, 3});
        // The empty set and the zero-length array check that empty values are kept rather than
        // dropped: the size check below expects all 10 keys.
        prefs.set(new PrefKey("empty set"), Collections.emptySet());
        prefs.set(new PrefKey("no bytes"), new byte[0]);
        Map<PrefKey, Object> read = writeAndRead(prefs);
        assertEquals(10, read.size());
        for (Map.Entry<PrefKey, Object> entry : prefs.asMap().entrySet()) {
            // assertEquals on arrays compares references, so byte arrays are compared by content
            // with assertArrayEquals instead.
            if (entry.getValue() instanceof byte[]) {
                assertArrayEquals((byte[]) entry.getValue(), (byte[]) read.get(entry.getKey()));
            } else {
                assertEquals(entry.getValue(), read.get(entry.getKey()));
            }
        }
    }

    @Test
    public void largeFileIsWrittenInChunks() throws IOException {
        MutablePrefs prefs = new MutablePrefs(false);
        // A 10000-character value, about 10 KB, is much larger than any other value in these
        // tests; only its full return is checked, not how many writes were made.
        char[] text = new char[10000];
        Arrays.fill(text, 'x');
        prefs.set(new PrefKey("long text"), new String(text));
        assertEquals(new String(text), writeAndRead(prefs).get(new PrefKey("long text")));
    }

    /**
     * The bytes are written raw, bypassing the codec. The exception must be CorruptPrefsException
     * and its message must match exactly.
     */
    private void assertCorrupt(String message, byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        try (FileInputStream input = new FileInputStream(file)) {
            assertEquals(message, assertThrows(CorruptPrefsException.class, () -> WidgetCodec.readPreferences(input)).getMessage());
        }
    }

    @Test
    public void corruptFilesAreRejected() throws IOException {
        assertCorrupt("Unable to parse preferences proto.", "not a proto".getBytes());
        assertCorrupt("Unable to parse preferences proto.", new byte[]{10, 20, 10});
        // one entry, key "k", that has no value
        assertCorrupt("Value not set.", new byte[]{10, 3, 10, 1, 'k'});
    }

    @Test
    public void unsupportedTypeFails() {
        MutablePrefs prefs = new MutablePrefs(false);
        prefs.set(new PrefKey("list"), Arrays.asList(1));
        // The sink ignores its bytes, because only the thrown exception matters. The message names
        // the runtime class: Arrays.asList returns the nested Arrays$ArrayList, not
        // java.util.ArrayList.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> WidgetCodec.writePreferences(prefs, (bytes, offset, length) -> { }));
        assertEquals("PreferencesSerializer does not support type: java.util.Arrays$ArrayList", e.getMessage());
    }
}
