package infoworks.tools.ExceptionHandling;

/**
 * Stand-in for the platform library (not served by any registry): the unchecked exception the
 * jobs throw.
 */
public class IWException extends RuntimeException {

    public IWException() {
        super();
    }

    public IWException(String message) {
        super(message);
    }

    public IWException(Throwable cause) {
        super(cause);
    }

    public IWException(String message, Throwable cause) {
        super(message, cause);
    }
}
