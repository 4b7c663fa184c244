package com.jalvatra.android.controlmed.data;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Facilita la comunicación con el servidor.
 */
public class RestClient {

    /** Url del servidor donde se encuentra la aplicación. La propiedad controlmed.url la cambia.
     */
    private static final String BASE_URL = System.getProperty("controlmed.url", "https://api-backend.example/");

    /** Abstracción de solicitudes HTTP, todas las llamadas se hacen usando el mismo cliente.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /** Permite hacer llamadas HTTP GET.
     *
     * @param url Acción del servidor que se desea llamar.
     * @param params Parametros utilizados por la llamada.
     * @param responseHandler Método donde se determina el resultado de la llamada.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Requests run asynchronously, and the handler is called when the reply arrives.
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /** Permite hacer llamadas HTTP POST.
     *
     * @param url Acción del servidor que se desea llamar.
     * @param params Parametros utilizados por la llamada.
     * @param responseHandler Método donde se determina el resultado de la llamada.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Logs the full URL of every POST at error level.
        Log.e("- DEBUG - POST: ", getAbsoluteUrl(url));
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /** Genera la url absoluta del servidor.
     * @param relativeUrl Acción que se desea llamar.
     * @return Url de la acción del servidor que se desea llamar.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        // The two parts are joined with no separator, so action names must not start with a slash.
        return BASE_URL + relativeUrl;
    }
}
