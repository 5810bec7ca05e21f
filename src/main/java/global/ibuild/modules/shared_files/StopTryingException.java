package global.ibuild.modules.shared_files;

/**
 * A marker exception for exception handlers to stop trying to handle an exception.
 */
public class StopTryingException extends RuntimeException {
    /**
     * Wraps the cause so that handlers can still reach the original exception.
     */
    public StopTryingException(Exception e) {
        super(e);
    }
    public StopTryingException() {
        super();
    }
}
