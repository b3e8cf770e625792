package au.lorronia;

import au.debug.EMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request whose raw response is the whole body read into memory as bytes.
 */
public class EMFileDownloader<ResultT> extends EMDataRequest<ResultT, ByteArrayOutputStream> {
    public EMFileDownloader(String requestUrl) {
        super(requestUrl);

        // The reader is set in the constructor, so GetData always has one.
        _SetResponseReader(this::Read);
    }

    @Deprecated
    public EMFileDownloader(String requestUrl, boolean async) {
        super(requestUrl, async);

        // Información del tipo de contenido a enviar en los requests
        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");

        _SetResponseReader(this::Read);
    }

    /**
     * Lee un streaming y devuelve su contenido en memoria.
     *
     * @param inputStream   Flujo de información a leer.
     * @param contentLength Longitud del archivo a procesar.
     * @return Contenido leído, o null si se cancela o falla la lectura (error 9).
     */
    protected ByteArrayOutputStream ReadRequestStream(InputStream inputStream, int contentLength) {
        byte[] buffer = new byte[4096];

        int n;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        long totalBytesRead = 0;

        try {
            // Leer cada bloque del archivo
            while ((n = inputStream.read(buffer)) != -1) {
                // Checked after each read. A cancelled task returns null, and ParseDidEnd then
                // falls back to the default result.
                if (isCancelled()) {
                    inputStream.close();

                    return null;
                }

                // Progress is only sent when the length is positive. Multiplying in long avoids
                // int overflow: 2048 of 4096 bytes gives 50.
                totalBytesRead += n;

                // Cuando presenta la suma total
                if (contentLength > 0)
                    publishProgress((int) ((totalBytesRead * 100) / contentLength));

                // Escribir el bloque en memoria
                outputStream.write(buffer, 0, n);
            }

            outputStream.close();

            return outputStream;
        } catch (IOException e) {
            e.printStackTrace();
            // Reported like any read failure, so the caller can tell it from a cancellation.
            SaveError(new EMException(9, e.getMessage(), e.getCause()));

            return null;
        }
    }


    /**
     * Método usado para leer el contenido de una respuesta.
     *
     * @param inputStream   Flujo de información.
     * @param contentLength Longitud deseada de la información a procesar.
     * @return Información procesada a devolver.
     * @throws Exception Si ocurre un error al procesar el flujo de información.
     */
    private ByteArrayOutputStream Read(InputStream inputStream, int contentLength, String contentType) throws Exception {
        return ReadRequestStream(inputStream, contentLength);
    }
}
