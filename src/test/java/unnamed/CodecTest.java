/*
 * Tests WidgetCodec.VARIANT_0 and its static helpers under Robolectric. It covers choosing a
 * metadata decoder by MIME type, round trips of JSON messages, method calls and envelopes, the
 * error messages for bad input, the pass-through handlers, bundle encoding, native library lookup
 * in the base and split APKs, and closeQuietly. The library test writes small zip files into a
 * temporary folder and points the application's source dirs at them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards; the fake APKs
     * are written there.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final WidgetCodec codec = WidgetCodec.VARIANT_0;

    @Test
    public void createDecoderChoosesByMimeType() {
        assertEquals(0, ((TableDecoder) codec.createDecoder(new TrackFormat("application/vnd.dvb.ait"))).kind);
        assertTrue(codec.createDecoder(new TrackFormat("application/x-scte35")) instanceof SpliceMetaDecoder);
        assertEquals(1, ((TableDecoder) codec.createDecoder(new TrackFormat("application/x-emsg"))).kind);
        assertTrue(codec.createDecoder(new TrackFormat("application/x-icy")) instanceof IcyMetaDecoder);
        assertTrue(codec.createDecoder(new TrackFormat("application/id3")) instanceof Id3MetaDecoder);
        // supportsMime is checked against the same five types that createDecoder accepts above.
        for (String mimeType : new String[]{"application/vnd.dvb.ait", "application/x-scte35", "application/x-emsg", "application/x-icy", "application/id3"}) {
            assertTrue(codec.supportsMime(new TrackFormat(mimeType)));
        }
    }

    @Test
    public void createDecoderRejectsOtherTypes() {
        // A null MIME type must fail the same way, with "null" placed into the message by string
        // concatenation.
        for (String mimeType : new String[]{"text/plain", null}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> codec.createDecoder(new TrackFormat(mimeType)));
            assertEquals("Attempted to create decoder for unsupported MIME type: " + mimeType, e.getMessage());
            assertFalse(codec.supportsMime(new TrackFormat(mimeType)));
        }
    }

    @Test
    public void messagesRoundTrip() throws Exception {
        // The list holds an int, a string and a null, so the round trip shows that numbers,
        // strings and JSON null keep their form.
        Map<String, Object> message = Collections.singletonMap("a", Arrays.asList(1, "x", null));
        JSONObject decoded = (JSONObject) codec.decodeMessage(codec.encodeMessage(message));
        assertEquals("[1,\"x\",null]", decoded.getJSONArray("a").toString());
        assertEquals("\"hi\"", Utf8Codec.decode(codec.encodeMessage("hi")));
        assertEquals("hi", codec.decodeMessage(codec.encodeMessage("hi")));
        // A null message encodes to a null buffer, not to the text null.
        assertNull(codec.encodeMessage(null));
    }

    @Test
    public void methodCallsRoundTrip() {
        List<Object> args = Arrays.asList("song", 3);
        TaggedPair call = codec.decodeMethodCall(codec.encodeMethodCall(new TaggedPair(0, "play", args)));
        assertEquals("play", call.first);
        // The args come back as a JSON array and are compared through its text.
        assertEquals("[\"song\",3]", call.second.toString());
    }

    @Test
    public void envelopesDecodeToResultOrError() {
        assertEquals(5, codec.decodeEnvelope(codec.encodeSuccessEnvelope(5)));
        // An error envelope makes decodeEnvelope throw ChannelError, with the code, the message
        // and the details decoded as a JSONObject.
        ChannelError error = assertThrows(ChannelError.class,
                () -> codec.decodeEnvelope(codec.encodeErrorEnvelope("E", "bad", Collections.singletonMap("k", 1))));
        assertEquals("E", error.code);
        assertEquals("bad", error.getMessage());
        assertEquals(1, ((JSONObject) error.details).opt("k"));
    }

    @Test
    public void malformedJsonIsRejected() {
        // Two values in a row are not one JSON document.
        assertEquals("Invalid JSON", assertThrows(IllegalArgumentException.class, () -> codec.decodeMessage(Utf8Codec.encode("1 2"))).getMessage());
        // A method call must be a JSON object, and the next line requires its method to be a
        // string.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> codec.decodeMethodCall(Utf8Codec.encode("[1]"))).getMessage().startsWith("Invalid method call"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> codec.decodeMethodCall(Utf8Codec.encode("{\"method\": 3}"))).getMessage().startsWith("Invalid method call"));
        // decodeEnvelope does not accept what encodeErrorWithStacktrace produces; the test pins
        // that as an Invalid envelope error.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> codec.decodeEnvelope(codec.encodeErrorWithStacktrace("bad", "at x"))).getMessage().startsWith("Invalid envelope"));
    }

    @Test
    public void handlersAnswerAndPassThrough() {
        List<Object> answers = new ArrayList<>();
        // The call is answered with a single null result, which the CallResult lambda records.
        codec.onMethodCall(new TaggedPair(0, "play", null), answers::add);
        assertEquals(Collections.singletonList(null), answers);
        ByteBuffer message = Utf8Codec.encode("{}");
        codec.onMessage(message, null);
        // onMessage must leave the buffer's position at 0, so the same bytes can still be read
        // afterwards.
        assertEquals(0, message.position());
        assertEquals(42L, codec.adjust(42L));
    }

    @Test
    public void encodeBundleHoldsItemsAndValue() {
        ItemList items = new ItemList();
        items.add("first cue");
        items.add("second cue");
        // The bytes are a marshalled Parcel that holds a Bundle. Each item becomes a Bundle with
        // its text in list "c", and the value is stored as long "d".
        byte[] bytes = WidgetCodec.encodeBundle(items, 7);
        Parcel parcel = Parcel.obtain();
        // unmarshall leaves the position at the end, so it is reset to 0 before readBundle.
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());
        ArrayList<Bundle> cues = bundle.getParcelableArrayList("c");
        assertEquals("first cue", cues.get(0).getCharSequence("text").toString());
        assertEquals("second cue", cues.get(1).getCharSequence("text").toString());
        assertEquals(7, bundle.getLong("d"));
    }

    /**
     * Writes a zip of empty entries with the given names; only the names matter for the lookup.
     */
    private String zip(String name, String... entries) throws IOException {
        File file = folder.newFile(name);
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                output.putNextEntry(new ZipEntry(entry));
                output.closeEntry();
            }
        }
        return file.getPath();
    }

    @Test
    public void nativeLibrariesAreFoundInTheApks() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The base APK holds x86 and armeabi-v7a copies of libx.so and the split holds arm64-v8a
        // ones, so search order across ABIs and APKs can be checked.
        info.sourceDir = zip("base.apk", "lib/x86/libx.so", "lib/armeabi-v7a/libx.so");
        info.splitSourceDirs = new String[]{zip("split.apk", "lib/arm64-v8a/libx.so", "lib/arm64-v8a/liby.so")};
        List<String> lines = new ArrayList<>();
        // The first listed ABI that has the file wins, so armeabi-v7a is found in the base APK
        // before x86. The caller owns the returned ZipFile and closes it.
        TaggedPair found = WidgetCodec.findLibraryEntry(RuntimeEnvironment.getApplication(),
                new String[]{"armeabi-v7a", "x86"}, "libx.so", (format, args) -> lines.add(String.format(format, args)));
        assertEquals(info.sourceDir, ((ZipFile) found.first).getName());
        assertEquals("lib/armeabi-v7a/libx.so", ((ZipEntry) found.second).getName());
        ((ZipFile) found.first).close();
        assertEquals("Looking for lib/armeabi-v7a/libx.so in APK " + info.sourceDir + "...", lines.get(0));
        // liby.so exists only in the split APK, so the search must go on past the base APK.
        found = WidgetCodec.findLibraryEntry(RuntimeEnvironment.getApplication(), new String[]{"arm64-v8a"}, "liby.so", (format, args) -> { });
        assertEquals(info.splitSourceDirs[0], ((ZipFile) found.first).getName());
        ((ZipFile) found.first).close();
        // A library missing from every APK gives null, not an exception.
        assertNull(WidgetCodec.findLibraryEntry(RuntimeEnvironment.getApplication(), new String[]{"x86"}, "libz.so", (format, args) -> { }));
        // findAbiNames collects the ABI folders that hold the file across both APKs; the result is
        // sorted so the comparison does not depend on its order.
        String[] abis = WidgetCodec.findAbiNames(RuntimeEnvironment.getApplication(), "libx.so");
        Arrays.sort(abis);
        assertArrayEquals(new String[]{"arm64-v8a", "armeabi-v7a", "x86"}, abis);
        // Every open file descriptor is checked, so a ZipFile left open by the lookups would show
        // up as a link to one of the APKs.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = fd.getCanonicalPath();
            assertFalse(target, target.equals(info.sourceDir) || target.equals(info.splitSourceDirs[0]));
        }
    }

    @Test
    public void maxEncodedBytesPerSecondMapsListedEncodingsOnly() {
        assertEquals(80000, WidgetCodec.maxEncodedBytesPerSecond(AudioFormat.ENCODING_AC3));
        // An encoding outside the mapping, here IEC61937, throws instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> WidgetCodec.maxEncodedBytesPerSecond(AudioFormat.ENCODING_IEC61937));
    }

    @Test
    public void closeQuietlyClosesAndIgnoresFailures() {
        boolean[] closed = {false};
        // The lambda is the Closeable, and closeQuietly must call close on it.
        WidgetCodec.closeQuietly(() -> closed[0] = true);
        assertTrue(closed[0]);
        // null is accepted and does nothing.
        WidgetCodec.closeQuietly(null);
        // An IOException from close is swallowed; the test fails if it escapes.
        WidgetCodec.closeQuietly((Closeable) () -> {
            throw new IOException("broken");
        });
    }
}
