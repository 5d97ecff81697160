package unnamed;

public class Checks {
    /**
     * Always throws IllegalArgumentException with the message.
     */
    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }
}
