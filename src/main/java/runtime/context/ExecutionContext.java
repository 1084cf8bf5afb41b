package runtime.context;

/**
 * The context a block is dispatched in. The dispatchers here do not read it.
 */
public interface ExecutionContext {
}
