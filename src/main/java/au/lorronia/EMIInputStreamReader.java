package au.lorronia;

import java.io.InputStream;

/**
 * Reads a response body into the request's raw result type.
 */
public interface EMIInputStreamReader<T> {
    T _Read(InputStream stream, int contentLength, String contentType) throws Exception;
}
