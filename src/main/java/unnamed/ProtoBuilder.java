package unnamed;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/**
 * Builds a message in place. Once build() has handed out the instance, copyOnWrite() swaps in a
 * copy, so a built message never changes.
 */
public class ProtoBuilder {
    public ProtoMessage instance;
    private final Supplier<ProtoMessage> factory;
    private boolean built;

    ProtoBuilder(Supplier<ProtoMessage> factory) {
        this.factory = factory;
        this.instance = factory.get();
    }

    public void copyOnWrite() {
        if (built) {
            ProtoMessage copy = factory.get();
            try {
                copy.mergeFrom(ByteBuffer.wrap(instance.toByteArray()));
            } catch (ProtoParseException e) {
                throw new IllegalStateException(e);
            }
            instance = copy;
            built = false;
        }
    }

    public ProtoMessage build() {
        built = true;
        return instance;
    }
}
