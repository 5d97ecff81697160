package unnamed;

/**
 * A branch that the data should never reach was reached.
 */
public class UnreachableBranchError extends RuntimeException {
    public UnreachableBranchError(int branch) {
        super("Unreachable branch " + branch);
    }
}
