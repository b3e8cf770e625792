package au.lorronia;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;

import au.debug.EMDebug;
import au.debug.EMException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask that sends one HTTP request and hands the result to a delegate. Parameters go in the
 * query string for GET and as a JSON or multipart body for POST. The reader from
 * _SetResponseReader reads the response, the listener from _DoInBackground may transform it, and a
 * null outcome falls back to the default result. Background runs go through execute, so an
 * instance can run only once that way.
 */
public abstract class EMDataRequest<ResultT, RequestT> extends AsyncTask<Object, Integer, ResultT> {
    /*
     * region Variables
     */
    protected Class<?> _classParser;

    protected boolean __response = false;

    protected final HashMap<String, String> __requestHeaders = new HashMap<String, String>();

    //Parámetros de la request
    public short _requestMethod = _POST;

    protected Object __identifier;

    protected EMIRequestResultHandler<ResultT> __delegate;

    private EMIRequestResultHandler<Integer> __onProgress;

    private EMException __requestError;

    private EMIInputStreamReader<RequestT> __responseReader;

    //*********** Multipart
    private InputStream __inputStream = null;

    /**
     * Multipart lines must end with CRLF.
     */
    private String lineEnd = "\r\n";

    private String twoHyphens = "--";

    /**
     * Boundary shared by the Content-Type header and every part delimiter. Each part starts with
     * "--" + boundary + CRLF, and the body ends with "--" + boundary + "--" + CRLF.
     */
    private String __boundary = "*****";

    private long __totalBytes = 0;

    private String __fileName = null, __fieldName = "file";

    /**
     * Used both as the chunk size for chunked streaming and as the read buffer size in
     * WriteStream.
     */
    private int __maxBufferSize = 1024;
    //***********

    protected ResultT __defaultResult;

    private boolean __isMultipart;

    protected boolean __newData = true;

    private IRequesCompleted<ResultT, RequestT> __extraBackgroundListener;

    protected final HashMap<String, Object> __defaultParams = new HashMap<String, Object>();

    /**
     * Set when _Build receives a List of maps. POST serializes the whole array as a JSON array,
     * while GET only uses the first map.
     */
    private Map[] __paramArray = null;

    private final String requestUrl;

    private boolean __background = true;

    /**
     * Stack of the code that created the request; GetData attaches it to the logged error.
     */
    private final StackTraceElement[] __startStack;

    /*
     * endregion Variables
     */

    /*
     * region Global variables
     */
    public static final short _GET = 0;

    public static final short _POST = 1;
    /*
     * endregion Global variables
     */

    /*
     * region Interfaces & Implements
     */
    /**
     * Interfaz donde se recibira los datos provenientes de la request
     *
     * @param <ResultT> Clase en la que se almacenaran los datos de la respuesta
     */
    public interface EMIRequestResultHandler<ResultT> {
        /**
         * Se llamara este metodo al momento de terminar la proceso de la peticion
         *
         * @param requestIdentifier Identificador asignado a la peticion
         * @param responseData      Datos proveniente de la respuesta
         * @param requestError      Error ocurrido durante la peticion
         */
        void RequestEnd(Object requestIdentifier, ResultT responseData, Object requestError);
    }

    /**
     * Interfaz general para los detalles es segundo plano de las peticiones
     *
     * @param <ResultT>  Tipo final de la respuesta.
     * @param <RequestT> Tipo proveniente de la respuesta.
     * @see #_DoInBackground(IRequesCompletedV2)
     * @see IRequesCompletedOld
     */
    public interface IRequesCompleted<ResultT, RequestT> {
    }

    /**
     * @deprecated Se ha creado una versión con el tipo de contenido del request
     */
    @Deprecated
    public interface IRequesCompletedOld<ResultT, RequestT> extends IRequesCompleted<ResultT, RequestT> {
        /**
         * Se ejecuta una vez que se ha recibido el resultado de la peticion. Devuelve el resultado luego de procesar algún dato.
         *
         * @param result            Resultado de la petición.
         * @param requestIdentifier Identificador del request.
         * @param requestError      Error de la petición.
         * @return Resultado de este método.
         */
        ResultT _DoInBackgroundOld(RequestT result, Object requestIdentifier, EMException requestError) throws Exception;
    }

    /**
     * Interfaz que devuelve un valor procesado luego de procesar los datos provenientes de la petición en segundo plano
     *
     * @param <ResultT>  Tipo final de la clase hija.
     * @param <RequestT> Tipo proveniente de la respuesta.
     * @see #_DoInBackground(IRequesCompletedV2)
     */
    public interface IRequesCompletedV2<ResultT, RequestT> extends IRequesCompleted<ResultT, RequestT> {
        /**
         * Se ejecuta una vez que se ha recibido el resultado de la peticion. Devuelve el resultado luego de procesar algún dato.
         *
         * @param result            Resultado de la petición.
         * @param contentType   Tipo de contenido
         * @param requestIdentifier Identificador del request.
         * @param requestError      Error de la petición.
         * @return Resultado de este método.
         */
        ResultT _DoInBackground(RequestT result, String contentType, Object requestIdentifier, EMException requestError) throws Exception;
    }

    /*
     * endregion Interfaces & Implements
     */

    /**
     * Constructor de la clase.
     *
     * @param requestUrl Dirección a donde se enviara la peticion
     */
    public EMDataRequest(String requestUrl) {
        __startStack = GetInitialStack();

        // Field initializers run before this body, so the switch to GET made by BuildRequestUrl is
        // not overwritten by the POST default.
        this.requestUrl = BuildRequestUrl(requestUrl);
    }

    /**
     * Constructor de la clase.
     *
     * @param requestUrl Dirección a donde se enviara la peticion
     * @param isAsync    Indica si la peticion sera asincrona
     * @see #_SetBackgound(boolean)
     */
    @Deprecated
    public EMDataRequest(String requestUrl, boolean isAsync) {
        __startStack = GetInitialStack();

        this.requestUrl = BuildRequestUrl(requestUrl);

        this.__background = isAsync;
    }

    /**
     * Returns the stack of whoever created the request. Constructor frames ("<init>") are dropped
     * first, then index 0, which is this method's own frame. Example: [GetInitialStack,
     * EMDataRequest.<init>, Sub.<init>, caller] becomes [GetInitialStack, caller], then [caller].
     */
    private StackTraceElement[] GetInitialStack() {
        final List<StackTraceElement> elements = new ArrayList<>();
        final StackTraceElement[] stackTrace = new Exception().getStackTrace();

        for (final StackTraceElement stackElement : stackTrace)
            if (!stackElement.getMethodName().equals("<init>"))
                elements.add(stackElement);

        elements.remove(0);

        return elements.toArray(new StackTraceElement[0]);
    }

    /**
     * Indica si la petición sera asyncrona o sincrona
     * Valor por defecto: true
     *
     * @param isAsync Indica si la peticion se ejecutara en segundo plano
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _SetBackgound(boolean isAsync) {
        // With false, _Build runs GetData on the calling thread and returns its result.
        this.__background = isAsync;

        return this;
    }

    /**
     * Asigna un identificador para este objeto.
     * Este identificador es util cuando se resive datos asíncronos.
     *
     * @param dataIdentifier Identificador del request.
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _SetIdentifier(Object dataIdentifier) {
        this.__identifier = dataIdentifier;

        return this;
    }

    /**
     * Asigna una interfaz para leer la respuesta.
     *
     * @param reader Interfaz del lector.
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _SetResponseReader(EMIInputStreamReader<RequestT> reader) {
        this.__responseReader = reader;

        return this;
    }

    /**
     * Asigna un stream a la petición.
     *
     * @param inputStream Stream a asignar.
     * @param fileName    Nombre del archivo.
     * @param fieldName   Nombre del campo.
     * @param totalBytes  Cantidad de bytes del stream.
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _AddStream(InputStream inputStream, String fileName, String fieldName, long totalBytes) {
        // InputStream a usar
        this.__inputStream = inputStream;

        //Asignar modo multipart
        _MultipartMode();

        //Asignar longitud por bytes
        this.__totalBytes = totalBytes;

        EMDebug._I(getClass().getName(), "size:" + this.__totalBytes);

        //Asignar nombre del archivo
        this.__fileName = fileName;

        // A null or blank file name becomes the text of the current Date.
        if (this.__fileName == null || this.__fileName.trim().length() < 1)
            this.__fileName = new Date() + "";

        //Asigna el nombre del campo
        if (fieldName != null)
            this.__fieldName = fieldName;

        return this;
    }

    /**
     * Cambia el modo del request.
     *
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _MultipartMode() {
        // A partir de ahora el modo sera multiparte
        this.__isMultipart = true;

        // Asignar headers necesarios para enviar stream
        this.__requestHeaders.put("Connection", "Keep-Alive");

        // This boundary must match the delimiters written in BuildBody and WriteStream.
        this.__requestHeaders.put("Content-Type", "multipart/form-data;boundary=" + this.__boundary);

        // Devolver referencia de este mismo objeto
        return this;
    }

    /*
     * region Base
     */

    /**
     * Revisa si la dirección termina con '?'.
     * Si es el caso, quita el signo y asigna {@link #_GET}
     *
     * @param requestUrl Dirección a validar.
     * @return Dirección final a usar.
     */
    private String BuildRequestUrl(String requestUrl) {
        // Revisar el ultimo caracter de la direccion
        if (requestUrl.endsWith("?")) {
            // En este caso el parametro final sera '?'
            requestUrl = requestUrl.substring(0, requestUrl.length() - 1);

            // A trailing '?' marks a GET request. Example: "api/items?" becomes "api/items" with
            // _GET.
            this._requestMethod = _GET;
        }

        // Devolver la direccion final
        return requestUrl;
    }


    /**
     * Copia los datos hacia la colección de headers establecidas en esta petición
     *
     * @param requestHeaders Headers de la petición.
     */
    public final void _SetRequestHeaders(HashMap<String, String> requestHeaders) {
        // Recorrer cada header para añadir
        __requestHeaders.putAll(requestHeaders);
    }

    /*
     * endregion Base.
     */

    /*
     * region Build Request
     */

    /**
     * Construye la peticion.
     *
     * @return Resultado del proceso de la conexion.
     */
    private HttpURLConnection BuildRequest() {
        // Llamar al metodo de inicio del request
        PrepareRequest();

        // El contenido final del body
        final String bodyData = BuildParams();

        // Separador que se usara entre la direccion y los parametros
        final String paramsSeparator = bodyData != null && !bodyData.equals("") ? "?" : "";

        // La dirección final a usar
        final String url = requestUrl + (_requestMethod == _GET ? paramsSeparator + (bodyData == null ? "" : bodyData) : "");

        // Only the base address is logged; GET parameters are not included.
        EMDebug._I("" + requestUrl);

        // Conexion al link del host
        final HttpURLConnection httpConnection;

        // Crear objeto de conexion al host
        try {
            // Inicializar el objeto
            final URL urlObject = new URL(url);

            // Creación de la url
            httpConnection = (HttpURLConnection) urlObject.openConnection();

            // Timeoout hacia el servidor
            httpConnection.setConnectTimeout(3000);

            // El timeout recibido en la aplicación
            if(EMGeneralInfo._REQUEST_TIMEOUT_READ > 0)
                httpConnection.setReadTimeout(EMGeneralInfo._REQUEST_TIMEOUT_READ);
        }
        // Si no es correcta la ruta a pesar de estar bien validada
        catch (MalformedURLException ex) {
            // Guardar error generado al iniciar conexion
            SaveError(new EMException(1, ex.getMessage(), ex.getCause()));

            // A null return means the failure was already saved. GetData then skips reading but
            // still runs ParseDidEnd. Codes 1, 2 and 3 separate a bad URL, a failure to open and a
            // failure to set the method.
            return null;
        }
        // Si no se puede acceder al servidor
        catch (IOException ex) {
            // Guardar error generado al iniciar conexion
            SaveError(new EMException(2, ex.getMessage(), ex.getCause()));

            return null;
        }


        // Asignar tipo de request
        httpConnection.setDoOutput(this._requestMethod == _POST);

        try {
            // Tipo de metodo - POST o GET
            httpConnection.setRequestMethod(this._requestMethod == _GET ? "GET" : "POST");
        } catch (ProtocolException ex) {
            // Guardar protocolo de conexion
            SaveError(new EMException(3, ex.getMessage(), ex.getCause()));

            // Salir del método
            return null;
        }

        // Crea los headers para la conexion
        for (String key : this.__requestHeaders.keySet())
            // Anexar un header de conexion
            httpConnection.setRequestProperty(key, this.__requestHeaders.get(key));

        // GET parameters already went into the URL. For POST, the batch array replaces the default
        // parameters when it is present.
        if(this._requestMethod != _GET)
            // Asignar cuerpo de la peticion
            if (!this.BuildBody(httpConnection, this.__paramArray == null ? this.__defaultParams : this.__paramArray))
                    return null;

        // Devolver la conexion
        return httpConnection;
    }

    /**
     * Construye el cuerpo del mensaje a enviar.
     *
     * @param connection Conexión Http a donde se enviaran los datos
     * @param streamData Datos a enviar.
     * @return Indica si el streaming se envio.
     */
    private boolean BuildBody(HttpURLConnection connection, Object streamData) {
        // Cuerpo de la peticion en caso de ser un solo request
        OutputStream outputStream;

        // Si se envia el stream de forma multiparte
        if (this.__isMultipart) {
            // Enviar el cuerpo por bloques
            connection.setChunkedStreamingMode(this.__maxBufferSize);

            connection.setDoInput(true);
        }

        // Obtener stream de la peticion
        try {
            // Opening the output stream connects, so every header must already be set;
            // BuildRequest sets them before calling this.
            outputStream = connection.getOutputStream();
        } catch (IOException ex) {
            // Establecer error en esta clase
            SaveError(new EMException(4, ex.getMessage(), ex.getCause()));

            // Cancelar operación
            return false;
        }

        // Al enviar modo mutiparte debera, enviar primero los datos
        if (this.__isMultipart) {
            // Form fields are only written when the data is a single Map. A batch array sends no
            // fields in multipart mode.
            if (streamData instanceof Map) {
                // Enviar cada campo
                Map params = (Map) streamData;

                try {
                    for (Object key : params.keySet()) {
                        // Each field becomes one part. Example for key "id" and value 5:
                        // "--*****\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n5\r\n".
                        outputStream.write((this.twoHyphens + this.__boundary + this.lineEnd).getBytes());
                        outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
                        outputStream.write((this.lineEnd + this.lineEnd).getBytes());

                        // Añadir contenido
                        final Object value = params.get(key);

                        final String valueString;

                        // Strings are sent as they are and the four boxed number types through
                        // toString. Anything else, booleans included, is sent as Gson JSON.
                        if (value instanceof String)
                            valueString = (String) value;
                            // Los tipos de número
                        else if (value instanceof Long ||
                                value instanceof Integer ||
                                value instanceof Float ||
                                value instanceof Double)
                            valueString = value + "";
                        else
                            valueString = new Gson().toJson(value);

                        outputStream.write(valueString.getBytes("UTF8"));
                        outputStream.write(this.lineEnd.getBytes());
                    }
                } catch (IOException ex) {
                    // Guardar error generado al escribir datos de la peticion
                    SaveError(new EMException(6, ex.getMessage(), ex.getCause()));

                    return false;
                }
            }
        } else if (streamData != null) {
            // Without multipart, the whole parameter object is sent as JSON. An empty map writes
            // an empty body.
            try {
                outputStream.write(this.StringParams(streamData).getBytes("UTF8"));
            } catch (IOException ex) {
                // Guardar error generado al escribir datos de la peticion
                SaveError(new EMException(6, ex.getMessage(), ex.getCause()));

                return false;
            }
        }

        try {
            // Al enviar modo mutiparte debera, enviar primero los datos
            if (this.__isMultipart) {
                // Si se asignado un stream
                if (this.__inputStream != null)
                // Cargar stream en el envio
                    if (!this.WriteStream(this.__inputStream, outputStream))
                    // Detener método.
                        return false;

                outputStream.write((this.twoHyphens + this.__boundary + this.twoHyphens + this.lineEnd).getBytes());
            }

            // Closing ends the request body. GetData reads the response later through
            // getInputStream.
            outputStream.flush();
            outputStream.close();

            // Todo el envio se completo correctamente
            return true;
        } catch (IOException ex) {
            // Guardar error generado al escribir el stream
            SaveError(new EMException(8, ex.getMessage(), ex.getCause()));

            return false;
        }
    }

    /**
     * Genera y construye el body de la petición
     *
     * @return Cadena final a enviar
     */
    private String BuildParams() {
        // Datos finales a enviar por GET
        if (this._requestMethod == _GET) {
            // With a batch array, a GET request only uses its first map.
            Map parameters = this.__paramArray == null ? this.__defaultParams : this.__paramArray[0];

            // Logica para evitar hacer un 'replace' muy extenso
            // Añadir extenciones con la clase del Builder
            Uri.Builder builder = new Uri.Builder();

            // An empty result makes BuildRequest add no '?' to the URL.
            if(parameters.size() == 0)
                return "";

            // Añadir cada elemento de la colección de parámetros
            for (Object key : parameters.keySet()) {
                // Tomar el valor del key
                String value;

                Object objectParam = parameters.get(key);

                // Arrays and Iterables are joined with commas before encoding, so [1, 2] is sent
                // as the value "1,2". Keys must be Strings because of the cast below.
                if (objectParam instanceof Object[])
                    value = TextUtils.join(",", (Object[]) objectParam);
                else if (objectParam instanceof Iterable)
                    value = TextUtils.join(",", (Iterable) objectParam);
                else
                    value = objectParam + "";

                // Se crea os pares clave/valor a partir del key
                builder.appendQueryParameter((String) key, value);
            }

            // Convertir a una cadena según el Builder
            return builder.build().getEncodedQuery() + "";
        }
        // Datos finales a enviar por POST
        else {
            return this.StringParams(this.__paramArray == null ? this.__defaultParams : this.__paramArray);
        }
    }

    /**
     * Envio de stream.
     *
     * @param inputStream  Stream a enviar por Post.
     * @param outputStream Stream de estructura del Post.
     * @return Indica si todo el contenido del streaming se envio.
     */
    private boolean WriteStream(InputStream inputStream, OutputStream outputStream) {
        // Tamaño del envio
        int bytesRead; //Bytes leidos.

        // Buffer con el contenido a leer.
        byte[] buffer = new byte[this.__maxBufferSize];

        // Iniciar proceso para envio de streaming
        final DataOutputStream dos = new DataOutputStream(outputStream);

        // Starting at -1 lets the first non-negative progress value be published.
        int lastProgress = -1;

        // Bytes transferidos
        long totalCopiedBytes = 0;

        try {
            // Escribir contenido a enviar stream
            dos.writeBytes(this.twoHyphens + this.__boundary + this.lineEnd);

            // Escribir cadena que almacenara el streaming
            dos.writeBytes("Content-Disposition: form-data; name=\"" + this.__fieldName + "\"; filename=\"" + this.__fileName + "\"" + this.lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + this.lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + this.lineEnd);

            dos.writeBytes(this.lineEnd);
        } catch (IOException ex) {
            // Guardar error generado al intentar escribir en el stream
            SaveError(new EMException(0, "Error al escribir stream"));

            return false;
        }

        // Bucle que leera hasta llegar al final del stream.
        try {
            // Each pass reads at most one buffer. The loop stops at the end of the stream, not when
            // available() reports no bytes readable without blocking.
            while ((bytesRead = inputStream.read(buffer, 0, this.__maxBufferSize)) != -1) {
                // Escribir bytes en el stream
                dos.write(buffer, 0, bytesRead);

                totalCopiedBytes += bytesRead;

                if (this.__totalBytes > 0) {
                    // Eviar progreso a través de esta clase
                    int progress = (int) (Math.round((double) totalCopiedBytes / this.__totalBytes * 100)) - 1;

                    // Progress is only published when it grows, which limits the calls to
                    // onProgressUpdate.
                    if (progress > lastProgress) {
                        this.publishProgress(progress);

                        lastProgress = progress;
                    }
                }
            }
        } catch (IOException ex) {
            // Guardar error generado al escribir datos de la peticion
            SaveError(new EMException(6, ex.getMessage(), ex.getCause()));

            return false;
        }

        // The CRLF ends the file part before BuildBody writes the closing delimiter. The stream
        // given to _AddStream is closed here once it has been fully copied.
        try {
            // Final fin del Stream
            dos.writeBytes(lineEnd);

            // Cerrar stream
            this.__inputStream.close();

            return true;
        } catch (IOException ex) {
            // Guardar error generado al cerrar el stream
            SaveError(new EMException(6, ex.getMessage(), ex.getCause()));

            return false;
        }
    }

    /**
     * Llamado cuando se prepara un request. Se usa para cambiar el tipo de request o cambiar data por defecto.
     */
    protected void PrepareRequest() {

    }
    /*
     * endregion Build Request
     */

    /*
     * region Requests responses
     */

    /**
     * Realiza un parse desde un stream donde se detallara el error y convierte a formato excepción.
     *
     * @param jReader Contenido de la respuesta
     * @return Excepción creado.
     * @throws Exception Si hay error al leer información.
     */
    protected Exception BuildJsonError(JsonReader jReader) throws Exception {
        // Si no se encuentra información del error
        String message = "Error recibido desde el servidor";

        // Recorrer cada campo de la información del error
        while (jReader.hasNext())
            if (jReader.nextName().equals("message"))
                message = jReader.nextString();
            else
                jReader.skipValue();

        // Devolver mensaje de la excepción
        return new Exception(message);
    }

    /**
     * Guarda el error generado al ejecutar el request
     *
     * @param requestError Error del request
     */
    protected void SaveError(EMException requestError) {
        // Asignar el error que recibio en la conexion
        this.__requestError = requestError;
    }
    /*
     *
     * endregion Requests responses
     */

    /**
     * Asigna la interfaz que recibira la respuesta
     *
     * @param delegate Interfaz que se usara para recibir los datos
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _SetCallback(EMIRequestResultHandler<ResultT> delegate) {
        // Asignar la delegate
        this.__delegate = delegate;

        return this;
    }

    /**
     * Runs on the worker thread. The parameters are ignored; everything needed was already stored
     * in fields by _Build.
     */
    @Override
    protected ResultT doInBackground(Object... voids) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        return this.GetData();
    }

    /**
     * Runs on the UI thread, so the delegate receives the result there.
     */
    @Override
    protected void onPostExecute(ResultT response) {
        this.RequestDidEnd(response);
    }

    /*
     * region Action
     */
    /**
     * Ejecución del request.
     *
     * @return Datos finales de la ejecución de esta clase.
     */
    protected ResultT GetData() {
        // Construir y enviar la petición
        final HttpURLConnection urlConnection = this.BuildRequest();

        //Tipo de contenido de la respuesta
        String contentType = null;

        // La respuesta final que devolvera la clase
        RequestT response = null;

        // A null connection means BuildRequest already saved an error. The response then stays
        // null and ParseDidEnd still runs.
        if (urlConnection != null) {
            // Flujo de informacion
            final InputStream inputStream = this.GetStreamFromRequest(urlConnection);

            // Solo procesar la informacion con datos validos
            if (inputStream != null) {
                this.ParseBegan();

                try {
                    contentType = urlConnection.getContentType();

                    // If no reader was set, the resulting exception is caught below and saved as
                    // error 9, like any read failure.
                    response = this.__responseReader._Read(inputStream, urlConnection.getContentLength(), contentType);
                } catch (Exception ex) {
                    this.SaveError(new EMException(9, ex.getMessage(), ex.getCause()));
                }
            }
        }

        // La respuesta final es opcional
        final ResultT endResponse = this.ParseDidEnd(response, contentType);

        // Enviar si ocurrio un error.
        if (this.__requestError != null) {
            // The error is logged but not cleared, so RequestDidEnd still passes it to the
            // delegate.
            final Exception exception = new Exception(this.__requestError.getMessage(), this.__requestError);

            // The error is logged with the creation stack instead of the worker thread's stack, so
            // the warning points at the code that built the request.
            exception.setStackTrace(this.__startStack);

            EMDebug._W(exception, null);
        }

        return endResponse;
    }

    /**
     * Se llama al finalizar la ejecucion del GetData.
     *
     * @param response Informacion recibida del request.
     * @return Datos preparados antes de ejecutar el 'RequestEnd'
     */
    protected ResultT ParseDidEnd(RequestT response, String contentType) {
        // Enviar datos a través del delegate
        if (this.__extraBackgroundListener != null) {
            try {
                // The listener type decides the call, and the old form gets no content type. Its
                // result replaces the response. If it throws, the response is cleared and error 14
                // replaces any earlier error. Either way the listener is dropped after one use.
                if(this.__extraBackgroundListener instanceof IRequesCompletedOld)
                    response = (RequestT) ((IRequesCompletedOld<ResultT, RequestT>) this.__extraBackgroundListener)._DoInBackgroundOld(response, this.__identifier, this.GetError());
                else
                    response = (RequestT) ((IRequesCompletedV2<ResultT, RequestT>) this.__extraBackgroundListener)._DoInBackground(response, contentType, this.__identifier, this.GetError());
            }
            // Si ocurre un fallo al ejecutar este evento
            // Ademas deberia notificar mediante el "Request_End" que ahubo un fallo al ejecutar este evento
            catch (Exception e) {
                // Crear excepcion de la conexion.
                this.SaveError(new EMException(14, e.getMessage(), e.getCause()));

                // Limpiar objeto de respuesta.
                response = null;
            }

            // Limpiar listener de eventos
            this.__extraBackgroundListener = null;
        }

        // A null result, whether from a failure or from the listener, yields the default result.
        // The cast is unchecked, so without a listener RequestT must be usable as ResultT.
        return response == null ? this.__defaultResult : (ResultT) response;
    }

    /**
     * Obtener el error producido al generar la conexión
     *
     * @return Error de la conexión
     */
    protected EMException GetError() {
        return this.__requestError;
    }

    /**
     * Se llama al finalizar la ejecucion del GetData.
     *
     * @param responseData Informacion recibida del request.
     */
    protected void RequestDidEnd(ResultT responseData) {
        // Enviar los datos recibidos hacia el delegate
        if (this.__delegate != null) {
            // Llamar el delegate
            this.__delegate.RequestEnd(this.__identifier, responseData, this.__requestError);
        }

        // Limpiar el delegate
        this.__delegate = null;

        // Limpiar el identificador asignado al request
        this.__identifier = null;
    }

    /**
     * Obtiene el objeto que contiene el flujo de información. Si no se puede obtener, guarda el error.
     *
     * @param httpURLConnection Conexión a la cual acceder al flujo de datos.
     * @return Flujo de información que recibió la petición.
     */
    private InputStream GetStreamFromRequest(HttpURLConnection httpURLConnection) {
        // HttpURLConnection reports 404 and 410 responses as FileNotFoundException and other error
        // statuses as IOException. Both are saved as error 9, and null is returned.
        if (httpURLConnection != null)
            try {
                // Obtener el Stream de la instancia
                return httpURLConnection.getInputStream();
            }
            // Error si el link no es valido
            catch (FileNotFoundException ex) {
                // Guardar error al obtener stream from Request
                this.SaveError(new EMException(9, "URL not found", ex.getCause()));
            }
            // Error al generar stream del request
            catch (IOException ex) {
                // Guardar error al obtener stream from Request
                this.SaveError(new EMException(9, ex.getMessage(), ex.getCause()));
            }

        // Devolver valor
        return null;
    }
    /*
     * endregion Action
     */


    public EMDataRequest<ResultT, RequestT> _ParseToClass(Class parserclass) {
        this._classParser = parserclass;

        return this;
    }

    /**
     * Añade los parametros a enviar en una petición GET o POST
     *
     * @param data Colección de datos en forma de clave valor
     * @return Resultado de la petición si es síncrona; null en caso contrario
     */
    @SafeVarargs
    public final ResultT _Build(Object... data) {
        // Revisar si los datos se enviaran por lotes
        if (data.length > 0 && data[0] instanceof List) {
            // A List as the first argument switches to batch mode; its maps are copied into the
            // array.
            this.__paramArray = ((List<Map>) data[0]).toArray(new Map[0]);

            // Background runs use execute, which must be called from the UI thread and only once
            // per instance. Synchronous runs return the result directly and never call the
            // delegate.
            if(this.__background)
                // Generar datos según la data asignada
                this.execute(data);
            else
                return this.GetData();
        }
        // Ejecución normal del request
        else {
            // Otherwise the first argument must be a Map or absent. Its entries are merged into
            // the defaults, and equal keys are overwritten.
            final Map<String, Object> map = data != null && data.length > 0 ? (Map<String, Object>) data[0] : null;

            if (map != null)
                this.__defaultParams.putAll(map);

            // Generar datos según la data asignada
            if(this.__background)
                this.execute(this.__defaultParams);
            else
                return this.GetData();
        }

        // Background runs return null here; the result reaches the delegate in onPostExecute.
        return null;
    }

    /**
     * Devuelve los datos de este request.
     *
     * @deprecated Usar {@link #_Build(Object...)}
     */
    @Deprecated
    public final ResultT _GetData() {
        return this.GetData();
    }


    /** Prepara el objeto para enviar el request */
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    public EMDataRequest<ResultT, RequestT> _OnProgress(EMIRequestResultHandler<Integer> progressListener){
        this.__onProgress = progressListener;

        return this;
    }


    /**
     * Progress reuses the result handler with the identifier, the percentage and a null error. It
     * runs on the UI thread.
     */
    @Override
    protected void onProgressUpdate(Integer [] params){
        super.onProgressUpdate(params);

        if(this.__onProgress != null)
            this.__onProgress.RequestEnd(this.__identifier, params[0], null);
    }

    /**
     * Asigna el delegado para obtener el resultado procesado en background.
     *
     * @param extraRequestListener Evento que procesara los datos del request
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     * @see #_DoInBackground(IRequesCompletedV2)
     * @deprecated Se ha creado una versión con el tipo de contenido del request
     */
    @Deprecated
    public EMDataRequest<ResultT, RequestT> _DoInBackground(IRequesCompletedOld<ResultT, RequestT> extraRequestListener) {
        // Última clase que recibe los datos del request
        this.__extraBackgroundListener = extraRequestListener;

        return this;
    }

    /**
     * Asigna el delegado para obtener el resultado procesado en background.
     *
     * @param extraRequestListener Evento que procesara los datos del request
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _DoInBackground(IRequesCompletedV2<ResultT, RequestT> extraRequestListener) {
        this.__extraBackgroundListener = extraRequestListener;

        return this;
    }

    /**
     * Define el tipo de dato que devolvera este request.
     *
     * @param defaultResult Valor a devolver.
     * @return Referencia hacia este mismo objeto. Usado para 'chains'.
     */
    public EMDataRequest<ResultT, RequestT> _SetDefaultResult(ResultT defaultResult) {
        this.__defaultResult = defaultResult;

        return this;
    }

    /**
     * Genera un string según el objeto enviado.
     *
     * @param params Valores a convertir en cadena
     * @return Resultado de la convesión.
     */
    private String StringParams(Object params) {
        // Null or an empty map gives "". Any other object, an empty list included, becomes JSON
        // with nulls kept. Example: {a=1, b=null} gives {"a":1,"b":null}.
        if (params != null && (!(params instanceof Map) || ((Map) params).size() != 0))
            return new GsonBuilder().serializeNulls().create().toJson(params);
        else
            return "";
    }

    /** Método para notificar a una clase que un parseo ya se inicio */
    protected void ParseBegan() {

    }
}
