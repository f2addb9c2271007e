/*
 * Wraps an error in a RuntimeException whose message is the description, a colon and the cause's
 * message, with the cause attached.
 */
package app.text;

public class ExceptionHelper {
    public static RuntimeException newRuntimeException(String description, Throwable sourceError) {
        RuntimeException ret = new RuntimeException(description + ": " + sourceError.getMessage());
        ret.initCause(sourceError);
        return ret;
    }
}
