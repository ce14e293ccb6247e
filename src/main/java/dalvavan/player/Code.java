package dalvavan.player;

/**
 * A block of bytecode (function, execution block or event handler) and the application variables
 * it uses: nargs arguments followed by nvars locals, starting at a first variable index.
 * Code objects are compared by identity.
 */
public final class Code {
    private final int _offset;
    private final int _firstVarIndex;
    private final int _nargs;
    private final int _nvars;

    private Code(int offset, int firstVarIndex, int nargs, int nvars) {
        _offset = offset;
        _firstVarIndex = firstVarIndex;
        _nargs = nargs;
        _nvars = nvars;
    }

    /**
     * An anonymous expression block, with no arguments and no locals.
     */
    static Code createCode(int offset) {
        return new Code(offset, 0, 0, 0);
    }

    static Code createCode(int offset, int firstVarIndex, int nargs, int nvars) {
        return new Code(offset, firstVarIndex, nargs, nvars);
    }

    /**
     * A new Code for the same block, so that each owner can be told apart.
     */
    Code duplicate() {
        return new Code(_offset, _firstVarIndex, _nargs, _nvars);
    }

    /**
     * The offset of the block in the application's bytecode.
     */
    int getOffset() {
        return _offset;
    }

    int getArgCount() {
        return _nargs;
    }

    /**
     * Binds the arguments from the eval stack; argument 0 is on top.
     */
    void popArguments(Player player, Application app, Player stack) {
        app.setParametersFromStackPop(player, _firstVarIndex, _nargs, stack);
    }

    /**
     * Binds one argument: an Integer, char[], Boolean or InterfaceReference.
     */
    void setParameter(Player player, Application app, int index, Object argument) {
        app.setParameter(player, _firstVarIndex + index, argument);
    }

    /**
     * Clears the arguments and locals once the block has run.
     */
    void cleanup(Player player, Application app, Player cgcScheduler) {
        app.clearTemporaryVariables(player, _firstVarIndex, _nargs + _nvars, cgcScheduler);
    }
}
