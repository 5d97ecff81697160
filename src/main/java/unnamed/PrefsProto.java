/*
 * Holds a preferences map from string key to PrefValue, in the order keys were first read or
 * added. Each entry is written as its own nested message in field 1, with the key in field 1 and
 * the encoded value in field 2. Reading parses each such message back into a key and a value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The message PreferenceMap { map<string, Value> preferences = 1 }. Each map entry is a nested
 * message { string key = 1; Value value = 2 }.
 */
public class PrefsProto extends ProtoMessage {
    private final Map<String, PrefValue> preferences = new LinkedHashMap<>();

    public static PrefsProto parseFrom(InputStream input) throws IOException {
        PrefsProto message = new PrefsProto();
        message.mergeFrom(ByteBuffer.wrap(input.readAllBytes()));
        return message;
    }

    public Map<String, PrefValue> getPreferencesMap() {
        return Collections.unmodifiableMap(preferences);
    }

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(PrefsProto::new);
    }

    /**
     * Unlike getPreferencesMap, hands out the live map, so a caller can fill a message that is
     * being built.
     */
    public static Map<String, PrefValue> mutablePreferencesMap(PrefsProto message) {
        return message.preferences;
    }

    @Override
    public void writeTo(CodedOutput output) {
        for (Map.Entry<String, PrefValue> entry : preferences.entrySet()) {
            output.writeBytes(1, encode(entryOutput -> {
                entryOutput.writeBytes(1, entry.getKey().getBytes(StandardCharsets.UTF_8));
                entryOutput.writeBytes(2, entry.getValue().toByteArray());
            }));
        }
    }

    @Override
    void setField(int number, Object value) throws ProtoParseException {
        if (number == 1) {
            // The key starts as the empty string and sits in an array so the lambda can assign it;
            // an entry with no field 1 is stored under that default.
            String[] key = {""};
            PrefValue entryValue = new PrefValue();
            readFields((ByteBuffer) value, (entryNumber, entryField) -> {
                if (entryNumber == 1) {
                    key[0] = Utf8Codec.decode((ByteBuffer) entryField);
                } else if (entryNumber == 2) {
                    entryValue.mergeFrom((ByteBuffer) entryField);
                }
            });
            // A repeated key replaces the earlier value but keeps its first position in the
            // LinkedHashMap.
            preferences.put(key[0], entryValue);
        }
    }
}
