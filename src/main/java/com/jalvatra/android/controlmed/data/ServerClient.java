/*
 * Maps each server action to a static method that packs its arguments into form parameters and
 * posts them through RestClient. RestClient's single shared AsyncHttpClient adds the base URL to
 * the action name. Every call returns at once, and the outcome reaches the caller's
 * AsyncHttpResponseHandler later. Handlers such as the one in SoyParteDeAdapter pass the body to
 * validateResponse first, which turns an ERROR field into an alert and a false result. Some
 * actions are reused with a distinguishing parameter, such as the login action with tipo
 * LOGINGRESO or the register action with empty TRUE.
 */
package com.jalvatra.android.controlmed.data;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.jalvatra.android.controlmed.ui.UiUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Permite realizar llamadas al servidor.
 */
public class ServerClient {

    /** Acción para hacer login desde cualquier dispositivo.*/
    private static final String LOGIN_URL = "loginUser";
    /** Acción para buscar medicamentos.*/
    private static final String BUSCAR_MED = "buscarMed";

    /** Accion para obtener información de registro desde cualquier dispositivo.*/
    private static final String REGISTER_DATA_URL = "getRegisterData";
    /** Acción para enviar el código de usuario.*/
    private static final String CODIGO_USER_URL = "codigoUser";
    /** Acción para register de usuario desde cualquier dispositivo.*/
    private static final String REGISTER_URL = "registerUser";
    /** Acción para actualizar datos de usuario desde cualquier dispositivo.*/
    private static final String UPDATE_USER_URL = "updatePerfil";

    /** Acción para obtener los datos de alarmas.*/
    private static final String GET_ALARMAS = "getAlarmas";

    /** Acción para obtener notificaciones.*/
    private static final String GET_NOFICACIONES = "getNotificaciones";

    /** Acción para obtener los controles de terapia.*/
    private static final String GET_TERAPIAS_HOY = "getTerapiasHoy";

    /** Acción para actualizar controles de terapia.*/
    private static final String SET_TERAPIA_COMPLETADO = "setTerapiaCompletada";

    /**
     * Blood-pressure actions. Like every constant here, each is a relative path that RestClient
     * appends to its base URL.
     */
    private static final String GET_HISTORY_PRESION = "getHistoryPresion";
    private static final String DELETE_HISTORY_PRESION = "deleteHistoryPresion";
    /**
     * Reminder read and save actions; both calls send a tipo string together with an int user.
     */
    private static final String GET_RECORDATORIO = "getRecordatorio";
    private static final String SAVE_RECORDATORIO = "saveRecordatorio";
    private static final String SAVE_REGISTRO_PRESION = "saveRegistroPresion";

    /**
     * Cholesterol actions, shaped like the pressure set: history by date range, delete by record
     * id, save one reading.
     */
    private static final String GET_HISTORY_COLESTEROL = "getHistoryColesterol";
    private static final String DELETE_HISTORY_COLESTEROL = "deleteHistoryColesterol";
    private static final String SAVE_REGISTRO_COLESTEROL = "saveRegistroColesterol";

    /**
     * Blood-sugar actions with the same history, delete and save shape.
     */
    private static final String GET_HISTORY_AZUCAR = "getHistoryAzucar";
    private static final String DELETE_HISTORY_AZUCAR = "deleteHistoryAzucar";
    private static final String SAVE_REGISTRO_AZUCAR = "saveRegistroAzucar";
    /**
     * Team membership actions; every method that uses them puts a user key.
     */
    private static final String GET_MI_EQUIPO = "getMiEquipo";
    private static final String DELETE_MI_EQUIPO = "deleteMiEquipo";
    private static final String GET_SOY_PARTE_DE = "getSoyParteDe";
    private static final String DELETE_SOY_PARTE_DE = "deleteSoyParteDe";
    private static final String SAVE_SOY_PARTE_DE = "saveSoyParteDe";

    private static final String SAVE_TOKEN = "saveToken";

    /**
     * One save action covers both savePastillero and updatePastillero; only the pastilleroId key
     * tells them apart.
     */
    private static final String GET_NOTICIAS = "getNoticias";
    private static final String GET_PASTILLERO = "getPastillero";
    private static final String SAVE_PASTILLERO = "savePastillero";

    /**
     * The FCM token travels under the user key and the password under pin. All four keys are put
     * on every call.
     */
    public static void login(String cedula, String email, String pass, String fcmToken, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("cedula", cedula);
        params.put("email", email);
        params.put("pin", pass);
        params.put("user", fcmToken);

        RestClient.post(ServerClient.LOGIN_URL, params, responseHandler);
    }

    /**
     * Reuses the login action, told apart from login by tipo LOGINGRESO and by sending no
     * credentials.
     */
    public static void logIngreso(String user, String appVersion, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("version", appVersion);
        params.put("tipo", "LOGINGRESO");

        RestClient.post(ServerClient.LOGIN_URL, params, responseHandler);
    }

    public static void getAlarmas(String user, String tipo, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("tipo", tipo);

        RestClient.post(ServerClient.GET_ALARMAS, params, responseHandler);

    }

    /**
     * all=true sends last=TRUE; otherwise last is an empty string, so the key is present either
     * way.
     */
    public static void getNotificaciones(String user, boolean all, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("last", (all ? "TRUE" : ""));

        RestClient.post(ServerClient.GET_NOFICACIONES, params, responseHandler);

    }

    /**
     * Decodes the body as UTF-8, logs it and parses it into a map with Gson. A body with an ERROR
     * key shows that text, with HTML stripped by Html.fromHtml, and returns false; any other
     * parsed object returns true. For example, {"ERROR":"<b>Código</b> inválido"} shows "Código
     * inválido" and gives false, while {"RESULT":"ok"} gives true.
     */
    public static boolean validateResponse(Context context, byte[] data)
    {
        try {

            String jsonString =  new String(data, "UTF-8");

            Log.e("- DEBUG - data: ", jsonString);

            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>(){}.getType();

            // A body that is not a JSON object, or an ERROR value that fails the String cast
            // below, lands in the catch. The catch shows the exception text and returns false.
            Map<String, Object> respuesta = gson.fromJson(jsonString, type);

            if(respuesta.containsKey("ERROR")){
                UiUtils.showErrorAlert(context, "Error", Html.fromHtml((String) respuesta.get("ERROR")).toString());
                return false;
            }

            return true;

        } catch (Exception e) {

            Log.e("- DEBUG - validate: ", e.toString());

            UiUtils.showErrorAlert(context, "ERROR CATCH", e.toString());
            e.printStackTrace();
        }

        return false;

    }

    /**
     * This overload sends an empty parameter set.
     */
    public static void getRegisterData(AsyncHttpResponseHandler responseHandler) {

        RestClient.post(ServerClient.REGISTER_DATA_URL, new RequestParams(), responseHandler);
    }

    public static void getRegisterData(String user, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);

        RestClient.post(ServerClient.REGISTER_DATA_URL, params, responseHandler);
    }

    /**
     * The mail address goes under the user key.
     */
    public static void sendCodigo(String mail, String codigo, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", mail);
        params.put("codigo", codigo);

        RestClient.post(ServerClient.CODIGO_USER_URL, params, responseHandler);
    }

    /**
     * Local names differ from the keys sent: correo goes out as email and cumpleanos as
     * nacimiento.
     */
    public static void registerUser(String nombre, String cedula, String telefono, String correo, String farmacia,
                                    String sexo, String cumpleanos, String zip, String padecimiento, String otroPadecimiento,
                                    AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("nombre", nombre);
        params.put("cedula", cedula);
        params.put("telefono", telefono);
        params.put("email", correo);
        params.put("farmacia", farmacia);
        params.put("sexo", sexo);
        params.put("nacimiento", cumpleanos);
        params.put("zip", zip);
        params.put("padecimiento", padecimiento);
        params.put("otroPadecimiento", otroPadecimiento);

        RestClient.post(ServerClient.REGISTER_URL, params, responseHandler);
    }

    /**
     * Posts to the same register action with only empty=TRUE and no user fields.
     */
    public static void registerUser(AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("empty", "TRUE");

        RestClient.post(ServerClient.REGISTER_URL, params, responseHandler);
    }

    /**
     * Same fields as registerUser, plus user.
     */
    public static void updateUser(String user, String nombre, String cedula, String telefono, String correo, String farmacia,
                                    String sexo, String cumpleanos, String zip, String padecimiento, String otroPadecimiento,
                                    AsyncHttpResponseHandler responseHandler) {

        // Posts to the profile action, not the register action.
        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("nombre", nombre);
        params.put("cedula", cedula);
        params.put("telefono", telefono);
        params.put("email", correo);
        params.put("farmacia", farmacia);
        params.put("sexo", sexo);
        params.put("nacimiento", cumpleanos);
        params.put("zip", zip);
        params.put("padecimiento", padecimiento);
        params.put("otroPadecimiento", otroPadecimiento);

        RestClient.post(ServerClient.UPDATE_USER_URL, params, responseHandler);
    }

    /**
     * deleteId is put only when non-null. creadoPor is accepted but never put into the request.
     */
    public static void getPastillero(String user, String deleteId, String creadoPor, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        if(deleteId != null)
            params.put("deleteId", deleteId);

        RestClient.post(ServerClient.GET_PASTILLERO, params, responseHandler);
    }

    public static void buscarMedicamento(String medName, String user, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("search", medName);
        params.put("user", user);

        RestClient.post(ServerClient.BUSCAR_MED, params, responseHandler);
    }

    /**
     * frecuencia, recordatorio, dosis and inventario use the int overload of RequestParams.put and
     * go out as form fields like the strings. All four hour slots are sent whatever frecuencia
     * holds.
     */
    public static void savePastillero(String user, String medId, String medicamento, String desde, String hasta, int frecuencia, String hora1, String hora2,
                                      String hora3, String hora4, String creadoPor, int recordatorio, int dosis, int inventario, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        params.put("medId", medId);

        params.put("medicamento", medicamento);
        params.put("desde", desde);
        params.put("hasta", hasta);
        params.put("frecuencia", frecuencia);
        params.put("hora1", hora1);
        params.put("hora2", hora2);
        params.put("hora3", hora3);
        params.put("hora4", hora4);
        params.put("recordatorio", recordatorio);
        params.put("dosis", dosis);
        params.put("inventario", inventario);
        params.put("creadoPor", creadoPor);

        RestClient.post(ServerClient.SAVE_PASTILLERO, params, responseHandler);
    }

    /**
     * Posts to the same save action as savePastillero; the extra pastilleroId key is the only
     * difference in the request.
     */
    public static void updatePastillero(String pastilleroId, String user, String medId, String medicamento, String desde, String hasta, int frecuencia, String hora1, String hora2,
                                      String hora3, String hora4, String creadoPor, int recordatorio, int dosis, int inventario, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        params.put("pastilleroId", pastilleroId);
        params.put("medId", medId);

        params.put("medicamento", medicamento);
        params.put("desde", desde);
        params.put("hasta", hasta);
        params.put("frecuencia", frecuencia);
        params.put("hora1", hora1);
        params.put("hora2", hora2);
        params.put("hora3", hora3);
        params.put("hora4", hora4);
        params.put("recordatorio", recordatorio);
        params.put("dosis", dosis);
        params.put("inventario", inventario);
        params.put("creadoPor", creadoPor);

        RestClient.post(ServerClient.SAVE_PASTILLERO, params, responseHandler);
    }

    /**
     * The date range arrives as ready-made strings, and no format is applied here.
     */
    public static void getHistoryPresion(String user, String strFechaDesde, String strFechaHasta, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("desde", strFechaDesde);
        params.put("hasta", strFechaHasta);

        RestClient.post(ServerClient.GET_HISTORY_PRESION, params, responseHandler);
    }

    /**
     * Only the record id is sent, with no user key.
     */
    public static void deleteHistoryPresion(String idPresion, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("idPresion", idPresion);

        RestClient.post(ServerClient.DELETE_HISTORY_PRESION, params, responseHandler);
    }

    /**
     * user is an int here, while most methods take it as a String.
     */
    public static void getRecordatorio(String tipo, int user, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("tipo", tipo);
        params.put("user", user);

        RestClient.post(ServerClient.GET_RECORDATORIO, params, responseHandler);
    }

    /**
     * hora2 is left out when it equals "0": such a call sends tipo, user, desde, hasta, hora1 and
     * recordatorio, and any other value adds hora2. A null hora2 throws before anything is posted.
     */
    public static void saveRecordatorio(String tipo, int user, String desde, String hasta, String hora1, String hora2, String recordatorio, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("tipo", tipo);
        params.put("user", user);

        params.put("desde", desde);
        params.put("hasta", hasta);
        params.put("hora1", hora1);

        if(!hora2.equals("0"))
            params.put("hora2", hora2);

        params.put("recordatorio", recordatorio);

        RestClient.post(ServerClient.SAVE_RECORDATORIO, params, responseHandler);
    }

    /**
     * dia and hora are sent as given strings, and the two pressure values as ints.
     */
    public static void saveRegistroPresion(String user, String ingresadaPor, String dia, String hora, int sistolica, int diastolica, String brazo, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);

        params.put("ingresadaPor", ingresadaPor);
        params.put("dia", dia);
        params.put("hora", hora);
        params.put("sistolica", sistolica);
        params.put("diastolica", diastolica);
        params.put("brazo", brazo);

        RestClient.post(ServerClient.SAVE_REGISTRO_PRESION, params, responseHandler);
    }

    public static void getHistoryColesterol(String user, String strFechaDesde, String strFechaHasta, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("desde", strFechaDesde);
        params.put("hasta", strFechaHasta);

        RestClient.post(ServerClient.GET_HISTORY_COLESTEROL, params, responseHandler);
    }

    /**
     * Same shape as deleteHistoryPresion, keyed by idColesterol.
     */
    public static void deleteHistoryColesterol(String idColesterol, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("idColesterol", idColesterol);

        RestClient.post(ServerClient.DELETE_HISTORY_COLESTEROL, params, responseHandler);
    }

    /**
     * Each int value is sent next to its own type string, tipoColesterol and tipoTrigliceridos.
     */
    public static void saveRegistroColesterol(String user, String ingresadaPor, String dia, String hora, int colesterol, String tipoColesterol, int trigliceridos, String tipoTrigliceridos, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);

        params.put("ingresadaPor", ingresadaPor);
        params.put("dia", dia);
        params.put("hora", hora);
        params.put("colesterol", colesterol);
        params.put("tipoColesterol", tipoColesterol);
        params.put("trigliceridos", trigliceridos);
        params.put("tipoTrigliceridos", tipoTrigliceridos);

        RestClient.post(ServerClient.SAVE_REGISTRO_COLESTEROL, params, responseHandler);
    }

    public static void getHistoryAzucar(String user, String strFechaDesde, String strFechaHasta, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("desde", strFechaDesde);
        params.put("hasta", strFechaHasta);

        RestClient.post(ServerClient.GET_HISTORY_AZUCAR, params, responseHandler);
    }

    /**
     * Same shape as the other history deletes, keyed by idAzucar.
     */
    public static void deleteHistoryAzucar(String idAzucar, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("idAzucar", idAzucar);

        RestClient.post(ServerClient.DELETE_HISTORY_AZUCAR, params, responseHandler);
    }

    public static void saveRegistroAzucar(String user, String ingresadaPor, String dia, String hora, int azucar, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        params.put("user", user);

        params.put("ingresadaPor", ingresadaPor);
        params.put("dia", dia);
        params.put("hora", hora);
        params.put("azucar", azucar);

        RestClient.post(ServerClient.SAVE_REGISTRO_AZUCAR, params, responseHandler);
    }

    public static void getTerapiasHoy(String user, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        RestClient.post(ServerClient.GET_TERAPIAS_HOY, params, responseHandler);

    }

    /**
     * Identifies the record by terapiaId plus tipo; no user key is sent.
     */
    public static void terapiaCompletada(String terapiaId, String tipo, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("terapiaId", terapiaId);
        params.put("tipo", tipo);

        RestClient.post(ServerClient.SET_TERAPIA_COMPLETADO, params, responseHandler);

    }

    public static void getMiEquipo(String user, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        RestClient.post(ServerClient.GET_MI_EQUIPO, params, responseHandler);

    }

    /**
     * Both user and miembro are sent.
     */
    public static void deleteMiEquipo(String user, String miembro, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("miembro", miembro);

        RestClient.post(ServerClient.DELETE_MI_EQUIPO, params, responseHandler);

    }

    public static void getSoyParteDe(String user, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        RestClient.post(ServerClient.GET_SOY_PARTE_DE, params, responseHandler);

    }

    /**
     * The parameters are declared miembro first and user second, and each value goes under the key
     * matching its parameter name, whatever order the puts run in.
     */
    public static void deleteSoyParteDe(String miembro, String user, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("miembro", miembro);

        RestClient.post(ServerClient.DELETE_SOY_PARTE_DE, params, responseHandler);

    }

    /**
     * Sends user together with cedula and codigo.
     */
    public static void saveSoyParteDe(String user, String cedula, String codigo, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        params.put("cedula", cedula);
        params.put("codigo", codigo);

        RestClient.post(ServerClient.SAVE_SOY_PARTE_DE, params, responseHandler);

    }

    /**
     * Posts the token under the token key, paired with user.
     */
    public static void saveToken(String user, String token, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);
        params.put("token", token);

        RestClient.post(ServerClient.SAVE_TOKEN, params, responseHandler);

    }

    /**
     * Sends only the user key.
     */
    public static void getNoticias(String user, AsyncHttpResponseHandler responseHandler){

        RequestParams params = new RequestParams();

        params.put("user", user);

        RestClient.post(ServerClient.GET_NOTICIAS, params, responseHandler);

    }
}
