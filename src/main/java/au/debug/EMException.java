package au.debug;

/**
 * Request error with a numeric code: 1 bad URL, 2 open, 3 method, 4 output, 6 write, 8 close,
 * 9 read, 14 status or listener.
 */
public class EMException extends Exception {

    public final int _code;

    public EMException(int code, String message) {
        super(message);
        _code = code;
    }

    public EMException(int code, String message, Throwable cause) {
        super(message, cause);
        _code = code;
    }
}
