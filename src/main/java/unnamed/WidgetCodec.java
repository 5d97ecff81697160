/*
 * Groups several unrelated duties: choosing metadata decoders by MIME type, JSON coding of
 * messages, method calls and reply envelopes as UTF-8 byte buffers, finding native library entries
 * inside the app's APK files, converting typed preferences to and from a proto, and drawing
 * home-screen widgets. The widget path starts in refreshWidgets. It finds styles that have placed
 * widgets, loads art for the stored track id into the static cachedArt/cachedId pair, derives a
 * background and a palette colour from that art, then calls buildWidget once per style.
 * buildWidget reads cachedArt and uses centerCropPaint and setActionClick, so it draws the
 * current art only after refreshWidgets has filled the cache. Instances differ only by kind, and
 * the VARIANT fields are the shared instances.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RemoteViews;

import com.sabo.lmusic.MainActivity;
import com.sabo.lmusic.R;
import com.sabo.lmusic.WidgetAction;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WidgetCodec implements MetadataDecoderProvider, JsonMessageCoder, IncomingCallHandler, JsonMethodCoder,
        EnvelopeCoder, TimeAdjuster, IncomingMessageHandler {

    /**
     * Art for the track id held in cachedId. refreshWidgets writes it and buildWidget reads it;
     * when it is null, buildWidget paints a placeholder instead.
     */
    public static Bitmap cachedArt;
    /**
     * -2 marks "nothing loaded" and is distinct from the -1 that preferences return when no track
     * is stored. A stored -1 therefore differs on every refresh, which only sets the art to null
     * again. A failed load also stores -2, so the next refresh retries it.
     */
    public static long cachedId = -2L;
    /**
     * Each shared instance carries a fixed kind. VARIANT_5 and VARIANT_5B both have kind 5 but are
     * separate objects, so only an identity comparison tells them apart.
     */
    public static final WidgetCodec VARIANT_0 = new WidgetCodec(0);
    public static final WidgetCodec VARIANT_1 = new WidgetCodec(1);
    public static final WidgetCodec VARIANT_2 = new WidgetCodec(2);
    public static final WidgetCodec VARIANT_3 = new WidgetCodec(3);
    public static final WidgetCodec VARIANT_4 = new WidgetCodec(4);
    public static final WidgetCodec VARIANT_5 = new WidgetCodec(5);
    public static final WidgetCodec VARIANT_5B = new WidgetCodec(5);
    public static final WidgetCodec VARIANT_6 = new WidgetCodec(6);
    public static final WidgetCodec VARIANT_7 = new WidgetCodec(7);
    public static final WidgetCodec VARIANT_8 = new WidgetCodec(8);
    public static final WidgetCodec VARIANT_9 = new WidgetCodec(9);
    public static final WidgetCodec VARIANT_10 = new WidgetCodec(10);
    public static final WidgetCodec VARIANT_11 = new WidgetCodec(11);
    public static final WidgetCodec VARIANT_13 = new WidgetCodec(13);
    public static final WidgetCodec VARIANT_14 = new WidgetCodec(14);
    public static final WidgetCodec VARIANT_15 = new WidgetCodec(15);
    public static final WidgetCodec VARIANT_16 = new WidgetCodec(16);
    /**
     * Set once in a constructor; none of the methods here branch on it.
     */
    public final int kind;

    /**
     * Ignores the tag and always sets kind to 29.
     */
    public WidgetCodec(ConstructorTag tag) {
        this.kind = 29;
    }

    public WidgetCodec(int type) {
        this.kind = type;
    }

    /**
     * Leaves both the node info and the compat wrapper unchanged.
     */
    public void populateNodeInfo(AccessibilityNodeInfo info, NodeInfoCompat compat) {
    }

    /**
     * Picks a decoder from the format's MIME type. Two of the types share TableDecoder and differ
     * only in its constructor argument, 0 or 1. A null MIME type skips the switch and goes to the
     * reject call; if that call returns, the caller receives null.
     */
    public MetaDecoder createDecoder(TrackFormat format) {
        String mimeType = format.mimeType;
        if (mimeType != null) {
            switch (mimeType) {
                case "application/vnd.dvb.ait":
                    return new TableDecoder(0);
                case "application/x-scte35":
                    return new SpliceMetaDecoder();
                case "application/x-emsg":
                    return new TableDecoder(1);
                case "application/x-icy":
                    return new IcyMetaDecoder();
                case "application/id3":
                    return new Id3MetaDecoder(null);
            }
        }
        Checks.reject(MiscUtil.concat("Attempted to create decoder for unsupported MIME type: ", mimeType));
        return null;
    }

    /**
     * Accepts exactly the five types createDecoder handles, so both lists must change together.
     * Comparing from the literal side makes a null MIME type return false instead of throwing.
     */
    public boolean supportsMime(TrackFormat format) {
        String mimeType = format.mimeType;
        return "application/id3".equals(mimeType) || "application/x-emsg".equals(mimeType) || "application/x-scte35".equals(mimeType) || "application/x-icy".equals(mimeType) || "application/vnd.dvb.ait".equals(mimeType);
    }

    /**
     * Each button broadcasts to WidgetAction with its action name appended to the package prefix;
     * "toggle" becomes "com.sabo.lmusic.toggle". Every button uses request code 0, so the distinct
     * action strings are what keep their PendingIntents separate.
     */
    public static void setActionClick(Context context, RemoteViews remoteViews, int viewId, String action) {
        remoteViews.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetAction.class).setAction("com.sabo.lmusic.".concat(action)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Null is skipped and an IOException from close is swallowed, so callers can use this in
     * cleanup paths without handling errors.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Converts each item to a Bundle through MappingFunction(10) and stores the list under "c" and
     * the long under "d". It then flattens the whole bundle with a Parcel. The cast throws
     * ClassCastException if the mapper returns anything other than a Bundle.
     */
    public static byte[] encodeBundle(ItemList items, long value) {
        MappingFunction mapper = new MappingFunction(10);
        ArrayList<Bundle> bundles = new ArrayList<>(items.size());
        int size = items.size();
        int i = 0;
        while (i < size) {
            Object item = items.get(i);
            i++;
            bundles.add((Bundle) mapper.apply(item));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("c", bundles);
        bundle.putLong("d", value);
        // The Parcel is recycled only after marshall has produced its byte array, so the returned
        // bytes stay valid after this method returns.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] marshalled = parcel.marshall();
        parcel.recycle();
        return marshalled;
    }

    /**
     * Walks the base APK and then the split APKs. For each one it tries up to five opens, then
     * looks for lib/<abi>/<name> in the order of the abis array, so earlier ABIs take priority. On
     * a hit it returns the ZipFile still open together with the entry, and the caller must close
     * it. If no APK has the entry it returns null.
     */
    public static TaggedPair findLibraryEntry(Context context, String[] abis, String libraryName, LibLogger logger) {
        for (String apkPath : apkPaths(context)) {
            ZipFile zipFile = null;
            // up to five attempts to open the APK
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {
                }
            }
            if (zipFile != null) {
                for (int pass = 0; pass < 5; pass++) {
                    for (String abi : abis) {
                        // For example, abi "arm64-v8a" and library "libx.so" give the entry path
                        // "lib/arm64-v8a/libx.so".
                        String entryPath = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                        logger.log("Looking for %s in APK %s...", new Object[]{entryPath, apkPath});
                        ZipEntry entry = zipFile.getEntry(entryPath);
                        if (entry != null) {
                            // The result pairs the open ZipFile, in first, with the matching
                            // ZipEntry, in second.
                            TaggedPair found = new TaggedPair(0, '\0');
                            found.first = zipFile;
                            found.second = entry;
                            return found;
                        }
                    }
                }
                // An APK without the entry is closed before the next one is opened; a failure
                // during close is ignored.
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * The highest bit rate of an encoded audio format, in bytes per second. E-AC-3 and E-AC-3 JOC
     * share 768000, and DTS-HD and DTS UHD P2 share 2250000. Any other encoding, such as IEC 61937
     * or Dolby MAT, throws IllegalArgumentException.
     */
    public static int maxEncodedBytesPerSecond(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_AC3:
                return 80000;
            case AudioFormat.ENCODING_DTS:
                return 192000;
            case AudioFormat.ENCODING_DTS_HD:
                return 2250000;
            case AudioFormat.ENCODING_MP3:
                return 40000;
            case AudioFormat.ENCODING_AAC_LC:
                return 100000;
            case AudioFormat.ENCODING_AAC_HE_V1:
                return 16000;
            case AudioFormat.ENCODING_AAC_HE_V2:
                return 7000;
            case AudioFormat.ENCODING_DOLBY_TRUEHD:
                return 3062500;
            case AudioFormat.ENCODING_AAC_ELD:
                return 8000;
            case AudioFormat.ENCODING_AAC_XHE:
                return 256000;
            case AudioFormat.ENCODING_AC4:
                return 336000;
            case AudioFormat.ENCODING_E_AC3:
            case AudioFormat.ENCODING_E_AC3_JOC:
                return 768000;
            case AudioFormat.ENCODING_OPUS:
                return 63750;
            case AudioFormat.ENCODING_DTS_UHD_P2:
                return 2250000;
            default:
                throw new IllegalArgumentException();
        }
    }

    public static String[] findAbiNames(Context context, String libraryName) {
        // The capture group matches one path segment without separators. So "lib/x86/libx.so"
        // yields "x86", while a deeper path such as "lib/a/b/libx.so" does not match.
        Pattern pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName);
        // The set removes duplicate ABI names found across the base and split APKs; the order of
        // the returned array is unspecified.
        HashSet<String> abiNames = new HashSet<>();
        for (String apkPath : apkPaths(context)) {
            try (ZipFile zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    Matcher matcher = pattern.matcher(entries.nextElement().getName());
                    if (matcher.matches()) {
                        abiNames.add(matcher.group(1));
                    }
                }
            } catch (IOException e) {
            }
        }
        return abiNames.toArray(new String[abiNames.size()]);
    }

    /**
     * Parses the preferences proto and turns each stored entry into a typed value under a PrefKey
     * of the same name. A parse failure, an unset value case, or the explicit "not set" case all
     * raise CorruptPrefsException. The returned MutablePrefs wraps a LinkedHashMap copy of the
     * entries and is built with flag true, whereas the working instance was built with false.
     * writePreferences performs the reverse conversion.
     */
    public static MutablePrefs readPreferences(FileInputStream fileInputStream) {
        try {
            PrefsProto prefsProto;
            try {
                prefsProto = PrefsProto.parseFrom(fileInputStream);
            } catch (ProtoParseException e) {
                throw new CorruptPrefsException("Unable to parse preferences proto.", e);
            }
            MutablePrefs prefs = new MutablePrefs(false);
            prefs.checkMutable();
            for (Map.Entry<String, PrefValue> entry : prefsProto.getPreferencesMap().entrySet()) {
                String key = entry.getKey();
                PrefValue value = entry.getValue();
                int valueCase = value.getValueCase();
                // A raw value case of 0 becomes -1 and means corrupt data; every other case is
                // mapped through the caseIndex table to a branch below.
                switch (valueCase == 0 ? -1 : ValueCaseSwitch.caseIndex[MiscUtil.caseOrdinal(valueCase)]) {
                    case -1:
                        throw new CorruptPrefsException("Value case is null.", null);
                    case 1:
                        prefs.set(new PrefKey(key), value.getBoolean());
                        break;
                    case 2:
                        prefs.set(new PrefKey(key), value.getFloat());
                        break;
                    case 3:
                        prefs.set(new PrefKey(key), value.getDouble());
                        break;
                    case 4:
                        prefs.set(new PrefKey(key), value.getInteger());
                        break;
                    case 5:
                        prefs.set(new PrefKey(key), value.getLong());
                        break;
                    case 6:
                        prefs.set(new PrefKey(key), value.getString());
                        break;
                    case 7: {
                        PrefKey setKey = new PrefKey(key);
                        // A string set is rebuilt as a Java Set, so the element order from the
                        // proto is not guaranteed to survive.
                        StringList strings = value.getStringSet().getStrings();
                        prefs.set(setKey, CollectionUtil.toSet(strings));
                        break;
                    }
                    case 8: {
                        PrefKey bytesKey = new PrefKey(key);
                        ByteChunk chunk = value.getBytes();
                        int size = chunk.size();
                        byte[] bytes;
                        // An empty byte value shares one constant array instead of allocating a
                        // new zero-length array each time.
                        if (size == 0) {
                            bytes = ProtoConstants.emptyBytes;
                        } else {
                            bytes = new byte[size];
                            chunk.copyTo(bytes, size);
                        }
                        prefs.set(bytesKey, bytes);
                        break;
                    }
                    case 9:
                        throw new CorruptPrefsException("Value not set.", null);
                    default:
                        throw new UnreachableBranchError(0);
                }
            }
            return new MutablePrefs(new LinkedHashMap<>(prefs.asMap()), true);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a center-crop shader. The scale is the larger of the two ratios, so the shorter side
     * fills outputSize and the longer side overflows equally on both ends. For example, 200x100
     * art with outputSize 360 gives max(1.8, 3.6) = 3.6, drawn at 720x360 and shifted by (360 -
     * 720) / 2 = -180 in x and 0 in y, plus offset. The paint only supplies pixels; the caller's
     * draw call decides the shape.
     */
    public static Paint centerCropPaint(Bitmap art, float offset, float outputSize) {
        // A hardware bitmap cannot back a shader drawn on a software Canvas, so it is copied to
        // ARGB_8888 first.
        if (art.getConfig() == Bitmap.Config.HARDWARE) {
            art = art.copy(Bitmap.Config.ARGB_8888, false);
        }
        float max = Math.max(outputSize / art.getWidth(), outputSize / art.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(max, max);
        matrix.postTranslate(offset + ((outputSize - (art.getWidth() * max)) / 2.0f), offset + ((outputSize - (art.getHeight() * max)) / 2.0f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // CLAMP repeats the edge pixels for any area the scaled art leaves uncovered.
        BitmapShader bitmapShader = new BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
        return paint;
    }

    /**
     * The base APK always comes first. With split directories ["a", "b"] the result is [sourceDir,
     * "a", "b"], and with no splits it is a one-element array.
     */
    public static String[] apkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitDirs = applicationInfo.splitSourceDirs;
        if (splitDirs == null || splitDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        }
        String[] paths = new String[splitDirs.length + 1];
        paths[0] = applicationInfo.sourceDir;
        System.arraycopy(splitDirs, 0, paths, 1, splitDirs.length);
        return paths;
    }

    /**
     * Builds the RemoteViews for one style from the "widget" preferences and cachedArt. bgColor
     * and paletteColor come from refreshWidgets. Every style gets the art, the play toggle and a
     * tap-to-open action; the other parts are added per style below.
     */
    public static RemoteViews buildWidget(Context context, WidgetStyle style, int bgColor, int paletteColor) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        boolean playing = sharedPreferences.getBoolean("playing", false);
        Bitmap art = cachedArt;
        // With no cached art, a 360x360 placeholder is painted in the palette colour, so the art
        // view is never empty.
        if (art == null) {
            PlaceholderPainter placeholder = new PlaceholderPainter(paletteColor);
            art = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
            placeholder.draw(new Canvas(art));
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), style.layoutId);
        // A tap anywhere on the widget opens MainActivity as a launcher-style main entry.
        remoteViews.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The disc style repaints the art into a 420x420 frame. The cover style keeps the art
        // unchanged. Every other style gets a 360x360 center-cropped copy with rounded corners of
        // radius 43.2, which is 12% of 360.
        if (style == WidgetStyle.disc) {
            FramedArtPainter framePainter = new FramedArtPainter(3, art);
            art = Bitmap.createBitmap(420, 420, Bitmap.Config.ARGB_8888);
            framePainter.draw(new Canvas(art));
        } else if (style != WidgetStyle.cover) {
            Bitmap roundedArt = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
            new Canvas(roundedArt).drawRoundRect(new RectF(0.0f, 0.0f, 360.0f, 360.0f), 43.2f, 43.2f, centerCropPaint(art, 0.0f, 360.0f));
            art = roundedArt;
        }
        remoteViews.setImageViewBitmap(R.id.art, art);
        // The stored "playing" flag chooses both the icon and the spoken description, so the two
        // always describe the same state.
        remoteViews.setImageViewResource(R.id.play, playing ? R.drawable.w_pause : R.drawable.w_play);
        remoteViews.setContentDescription(R.id.play, playing ? "Pausar" : "Tocar");
        remoteViews.setInt(R.id.playbg, "setColorFilter", paletteColor);
        remoteViews.setInt(R.id.play, "setColorFilter", -15593200);
        setActionClick(context, remoteViews, R.id.play, "toggle");
        // The disc style has no text views. Other styles fall back to fixed default text when no
        // title or artist is stored.
        if (style != WidgetStyle.disc) {
            String title = sharedPreferences.getString("title", null);
            remoteViews.setTextViewText(R.id.title, title != null ? title : "LMusic");
            String artist = sharedPreferences.getString("artist", null);
            remoteViews.setTextViewText(R.id.artist, artist != null ? artist : "Toca para começar");
        }
        // Only bar and card have a tinted background and previous/next buttons.
        if (style == WidgetStyle.bar || style == WidgetStyle.card) {
            remoteViews.setInt(R.id.bg, "setColorFilter", bgColor);
            remoteViews.setInt(R.id.next, "setColorFilter", Color.WHITE);
            setActionClick(context, remoteViews, R.id.next, "next");
            remoteViews.setInt(R.id.prev, "setColorFilter", Color.WHITE);
            setActionClick(context, remoteViews, R.id.prev, "prev");
        }
        // Only card shows the favourite button; it is tinted with the palette colour when the
        // stored "fav" flag is set and white otherwise.
        if (style == WidgetStyle.card) {
            boolean favorite = sharedPreferences.getBoolean("fav", false);
            remoteViews.setImageViewResource(R.id.fav, favorite ? R.drawable.w_fav : R.drawable.w_fav_off);
            remoteViews.setInt(R.id.fav, "setColorFilter", favorite ? paletteColor : Color.WHITE);
            setActionClick(context, remoteViews, R.id.fav, "fav");
            // hidden while no track id is stored
            remoteViews.setViewVisibility(R.id.fav, sharedPreferences.getLong("id", -1L) < 0L ? View.INVISIBLE : View.VISIBLE);
        }
        return remoteViews;
    }

    /**
     * Reverses readPreferences: each value is wrapped in the PrefValue case that matches its Java
     * type and put into the map under the key's name. A type outside the supported set goes to
     * MappingFunction.fail, which throws IllegalStateException. Each builder's copyOnWrite is called
     * before its instance is mutated, so a message already built is never changed.
     */
    public static Unit writePreferences(Object preferencesState, ByteSink sink) {
        Map<PrefKey, Object> preferences = ((MutablePrefs) preferencesState).asMap();
        ProtoBuilder mapBuilder = PrefsProto.newBuilder();
        for (Map.Entry<PrefKey, Object> entry : preferences.entrySet()) {
            PrefKey key = entry.getKey();
            Object value = entry.getValue();
            String name = key.name;
            PrefValue protoValue;
            if (value instanceof Boolean) {
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                boolean booleanValue = ((Boolean) value).booleanValue();
                valueBuilder.copyOnWrite();
                PrefValue.setBoolean((PrefValue) valueBuilder.instance, booleanValue);
                protoValue = (PrefValue) valueBuilder.build();
            } else if (value instanceof Float) {
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                float floatValue = ((Number) value).floatValue();
                valueBuilder.copyOnWrite();
                PrefValue.setFloat((PrefValue) valueBuilder.instance, floatValue);
                protoValue = (PrefValue) valueBuilder.build();
            } else if (value instanceof Double) {
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                double doubleValue = ((Number) value).doubleValue();
                valueBuilder.copyOnWrite();
                PrefValue.setDouble((PrefValue) valueBuilder.instance, doubleValue);
                protoValue = (PrefValue) valueBuilder.build();
            } else if (value instanceof Integer) {
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                int intValue = ((Number) value).intValue();
                valueBuilder.copyOnWrite();
                PrefValue.setInteger((PrefValue) valueBuilder.instance, intValue);
                protoValue = (PrefValue) valueBuilder.build();
            } else if (value instanceof Long) {
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                long longValue = ((Number) value).longValue();
                valueBuilder.copyOnWrite();
                PrefValue.setLong((PrefValue) valueBuilder.instance, longValue);
                protoValue = (PrefValue) valueBuilder.build();
            } else if (value instanceof String) {
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                String stringValue = (String) value;
                valueBuilder.copyOnWrite();
                PrefValue.setString((PrefValue) valueBuilder.instance, stringValue);
                protoValue = (PrefValue) valueBuilder.build();
            } else if (value instanceof Set) {
                // The set's elements are copied into a nested string-set message, which then
                // becomes the value.
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                ProtoBuilder setBuilder = StringSetProto.newBuilder();
                Set set = (Set) value;
                setBuilder.copyOnWrite();
                StringSetProto.addAllStrings((StringSetProto) setBuilder.instance, set);
                valueBuilder.copyOnWrite();
                PrefValue.setStringSet((PrefValue) valueBuilder.instance, (StringSetProto) setBuilder.build());
                protoValue = (PrefValue) valueBuilder.build();
            } else {
                if (!(value instanceof byte[])) {
                    MappingFunction.fail("PreferencesSerializer does not support type: ".concat(value.getClass().getName()));
                    return null;
                }
                ProtoBuilder valueBuilder = PrefValue.newBuilder();
                byte[] bytes = (byte[]) value;
                ByteChunk chunk = ByteChunk.copyFrom(bytes, 0, bytes.length);
                valueBuilder.copyOnWrite();
                PrefValue.setBytes((PrefValue) valueBuilder.instance, chunk);
                protoValue = (PrefValue) valueBuilder.build();
            }
            mapBuilder.copyOnWrite();
            PrefsProto.mutablePreferencesMap((PrefsProto) mapBuilder.instance).put(name, protoValue);
        }
        // The message is complete here; sizing and writing happen only after every entry has been
        // added.
        ProtoMessage message = mapBuilder.build();
        int serializedSize = message.getSerializedSize(null);
        // The output buffer is the message size capped at 4096. A 100-byte message uses a 100-byte
        // buffer, and a 10,000-byte message uses 4096 and is written in several chunks.
        int bufferSize = serializedSize > 4096 ? 4096 : serializedSize;
        CodedOutput output = new CodedOutput(sink, bufferSize);
        message.writeTo(output);
        // Bytes still held in the buffer are flushed to the sink; an empty buffer skips the flush.
        if (output.position > 0) {
            output.flush();
        }
        return Unit.INSTANCE;
    }

    /**
     * A null message gives a null buffer. A wrapped String is quoted so the bytes form valid JSON,
     * so hi becomes "hi" with the quotes. Other values use their JSON toString.
     */
    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object wrapped = JsonWrapper.wrap(message);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    /**
     * A success reply is a one-element array, so a result of 5 encodes as [5]. decodeEnvelope
     * treats length 1 as success.
     */
    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        JSONArray envelope = new JSONArray().put(JsonWrapper.wrap(result));
        if (envelope == null) {
            return null;
        }
        Object wrapped = JsonWrapper.wrap(envelope);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    /**
     * Produces four elements: "error", the message, JSON null, and the stacktrace. decodeEnvelope
     * accepts only lengths 1 and 3, so it answers this form with "Invalid envelope".
     */
    @Override
    public ByteBuffer encodeErrorWithStacktrace(String message, String stacktrace) {
        JSONArray envelope = new JSONArray().put("error").put(JsonWrapper.wrap(message)).put(JSONObject.NULL).put(JsonWrapper.wrap(stacktrace));
        if (envelope == null) {
            return null;
        }
        Object wrapped = JsonWrapper.wrap(envelope);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    /**
     * Produces [code, message, details], the three-element form that decodeEnvelope turns into a
     * ChannelError.
     */
    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        JSONArray envelope = new JSONArray().put(code).put(JsonWrapper.wrap(message)).put(JsonWrapper.wrap(details));
        if (envelope == null) {
            return null;
        }
        Object wrapped = JsonWrapper.wrap(envelope);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    /**
     * Returns its input unchanged.
     */
    @Override
    public long adjust(long value) {
        return value;
    }

    /**
     * The whole buffer must hold exactly one JSON value; trailing content such as "1 2" is
     * rejected. A JSON null decodes to JSONObject.NULL here, unlike in the method-call and
     * envelope decoders, which map it to Java null.
     */
    @Override
    public Object decodeMessage(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(Utf8Codec.decode(byteBuffer));
            Object decoded = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return decoded;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Encodes {"method": name, "args": wrapped args}. first must be a String, otherwise the cast
     * throws ClassCastException.
     */
    @Override
    public ByteBuffer encodeMethodCall(TaggedPair methodCall) {
        try {
            JSONObject call = new JSONObject();
            call.put("method", (String) methodCall.first);
            call.put("args", JsonWrapper.wrap(methodCall.second));
            Object wrapped = JsonWrapper.wrap(call);
            if (wrapped instanceof String) {
                return Utf8Codec.encode(JSONObject.quote((String) wrapped));
            }
            return Utf8Codec.encode(wrapped.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * A null buffer decodes to null and is then rejected as an invalid method call. A missing
     * "method" key throws JSONException from get and is reported as invalid JSON. Missing or null
     * "args" become null, and a method value that is not a String is rejected.
     */
    @Override
    public TaggedPair decodeMethodCall(ByteBuffer byteBuffer) {
        Object decoded;
        if (byteBuffer == null) {
            decoded = null;
        } else {
            try {
                JSONTokener tokener = new JSONTokener(Utf8Codec.decode(byteBuffer));
                decoded = tokener.nextValue();
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON", e);
            }
        }
        try {
            if (decoded instanceof JSONObject) {
                JSONObject call = (JSONObject) decoded;
                Object method = call.get("method");
                Object args = call.opt("args");
                if (args == JSONObject.NULL) {
                    args = null;
                }
                if (method instanceof String) {
                    // Tag 27 with the method name first and the args second, matching the fields
                    // encodeMethodCall reads.
                    return new TaggedPair(27, (String) method, args);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + decoded);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Length 1 returns the result, with JSON null mapped to null. Length 3 with a String code and
     * a null or String message is thrown as a ChannelError, so ["E","bad",null] raises
     * ChannelError("E", "bad", null). Every other shape is an invalid envelope.
     */
    @Override
    public Object decodeEnvelope(ByteBuffer byteBuffer) {
        Object decoded;
        try {
            JSONTokener tokener = new JSONTokener(Utf8Codec.decode(byteBuffer));
            decoded = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
        try {
            if (decoded instanceof JSONArray) {
                JSONArray envelope = (JSONArray) decoded;
                if (envelope.length() == 1) {
                    Object result = envelope.opt(0);
                    return result == JSONObject.NULL ? null : result;
                }
                if (envelope.length() == 3) {
                    Object code = envelope.get(0);
                    Object message = envelope.opt(1);
                    if (message == JSONObject.NULL) {
                        message = null;
                    }
                    Object detailsValue = envelope.opt(2);
                    Object details = detailsValue != JSONObject.NULL ? detailsValue : null;
                    if ((code instanceof String) && (message == null || (message instanceof String))) {
                        throw new ChannelError((String) code, (String) message, details);
                    }
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + decoded);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public void onMethodCall(TaggedPair methodCall, CallResult result) {
        // Answers every call with a null success without looking at the method or its args.
        result.success(null);
    }

    @Override
    public void onMessage(ByteBuffer byteBuffer, ReplyCallback reply) {
        Utf8Codec.decode(byteBuffer);
    }

    /**
     * The lock is this instance, so calls through different WidgetCodec objects are not serialized
     * with each other even though cachedArt and cachedId are static. Refreshing runs in order:
     * collect the styles that have widgets, reload art only when the stored id changed, derive the
     * colours, then push one RemoteViews per style.
     */
    public synchronized void refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        EntryList styles = WidgetStyle.entries;
        ArrayList<WidgetStyle> activeStyles = new ArrayList<>();
        EntryIterator iterator = new EntryIterator(0, styles);
        while (iterator.hasNext()) {
            WidgetStyle style = (WidgetStyle) iterator.next();
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, style.providerClass));
            if (appWidgetIds.length == 0) {
                continue;
            }
            activeStyles.add(style);
        }
        // With no placed widgets it returns before reading preferences or loading art, leaving the
        // cache untouched.
        if (activeStyles.isEmpty()) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        long id = sharedPreferences.getLong("id", -1L);
        // Art is reloaded only when the stored id differs from cachedId; a negative id means no
        // track and clears the art.
        if (id != cachedId) {
            Bitmap loadedArt;
            if (id < 0L) {
                loadedArt = null;
            } else {
                loadedArt = ArtLoader.loadArt(context, id, 420);
            }
            cachedArt = loadedArt;
            cachedId = loadedArt == null ? -2L : id;
        }
        int accent = sharedPreferences.getInt("accent", -19912);
        float[] hsv = new float[3];
        Bitmap art = cachedArt;
        int rgb;
        if (art != null) {
            if (art.getConfig() == Bitmap.Config.HARDWARE) {
                art = art.copy(Bitmap.Config.ARGB_8888, false);
            }
            // Scaling to 16x16 gives 256 samples, which keeps the colour average cheap.
            Bitmap scaledArt = Bitmap.createScaledBitmap(art, 16, 16, true);
            float[] pixelHsv = new float[3];
            float red = 0.0f;
            float totalWeight = 0.0f;
            float green = 0.0f;
            float blue = 0.0f;
            // average colour, weighted towards saturated and bright pixels
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    int pixel = scaledArt.getPixel(x, y);
                    Color.colorToHSV(pixel, pixelHsv);
                    // Weight is saturation times value plus 0.05. A grey pixel weighs 0.05 and a
                    // pure red one weighs 1.05, so vivid colours count 21 times more.
                    float weight = (pixelHsv[1] * pixelHsv[2]) + 0.05f;
                    red += Color.red(pixel) * weight;
                    green += Color.green(pixel) * weight;
                    blue += Color.blue(pixel) * weight;
                    totalWeight += weight;
                }
            }
            // The division cannot be by zero, because totalWeight is at least 256 × 0.05 = 12.8.
            rgb = Color.rgb((int) (red / totalWeight), (int) (green / totalWeight), (int) (blue / totalWeight));
        } else {
            rgb = accent;
        }
        Color.colorToHSV(rgb, hsv);
        // The background keeps the hue, with saturation 0.9 × s capped at 0.6 and value fixed at
        // 0.22, which gives a dark tone. For example, s = 0.8 gives min(0.72, 0.6) = 0.6.
        int bgColor = Color.HSVToColor(new float[]{hsv[0], Math.min(0.9f * hsv[1], 0.6f), 0.22f});
        // With art present, the palette colour keeps the hue, with saturation 0.8 × s capped at
        // 0.5 and value 0.97. Without art it is the accent colour as stored, while the background
        // is still derived from the accent's hue.
        int paletteColor = cachedArt != null ? Color.HSVToColor(new float[]{hsv[0], Math.min(hsv[1] * 0.8f, 0.5f), 0.97f}) : accent;
        int size = activeStyles.size();
        int index = 0;
        while (index < size) {
            WidgetStyle style = activeStyles.get(index);
            index++;
            // Updating by ComponentName applies the same RemoteViews to every placed widget of
            // that style.
            appWidgetManager.updateAppWidget(new ComponentName(context, style.providerClass), buildWidget(context, style, bgColor, paletteColor));
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so checked throwables pass through
        // undeclared. The method never returns normally; its RuntimeException return type lets
        // callers write "throw sneakyThrow(t)" so the compiler knows control ends there.
        throw (T) thrown;
    }
}
