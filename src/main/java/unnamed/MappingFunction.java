package unnamed;

import android.os.Bundle;

/**
 * A function chosen by kind. Kind 10 turns a cue's text into a Bundle that holds it.
 */
public class MappingFunction {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    public Object apply(Object item) {
        if (kind != 10) {
            fail("No mapping of kind " + kind);
        }
        Bundle bundle = new Bundle();
        bundle.putCharSequence("text", (CharSequence) item);
        return bundle;
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
