package au.alrevo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import au.debug.EMDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class EMPermissionsController extends EMViewController {

    /**
     * Diccionario con los permisos que va a ser necesario activar. Su key es el nombre del permiso
     * y su valor es el objecto que responde al aceptar o denegar el permiso.
     */
    private HashMap<String, EMIPermissionStatusListener> __permissions = new HashMap<>();
    private final List<String> __currentGrantedPermissions = new ArrayList<>();

    /**
     * Registra y asocia un listener para un permiso. Este listener será el que ejecute su callback
     * al recibir el resultado del usuario. Se recomienda al utilizar un permiso utilizar "final" para
     * no tener que introducir el valor manualmente en los métodos RemovePermission y HasRegisterPermission,
     * en el momento que se quite el permiso registrado instantaneamente habrá que dar por perdido
     * el acceso fácil a su última referencia.
     * @param permissionName Tipo del permiso Manifest.Permission.ACCESS_FINE_LOCATION
     * @param listener Listener que se ejecuta al recibir la respuesta.
     */
    protected void RegisterPermission(String permissionName, EMIPermissionStatusListener listener){
        __permissions.put(permissionName, listener);
    }

    /**
     * Comprueba si los permisos están aceptados por el usuario. No pregunta, sólo comprueba si ya
     * están aceptados.
     * @param permissionName Nombre del permiso Manifest.Permission.X
     * @return true si están aceptados todos los permisos, false si alguno está sin aceptar
     */
    public final boolean _ArePermissionsGranted(String... permissionName) {
        for (String permission : permissionName) {
            // Con que 1 falte devolvemos false
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compara la cantidad de permisos registrados con la de permisos otorgados.
     * @return true si faltan permisos, false en caso contrario
     */
    public final boolean _HasMissingPermissions(){
        return __permissions.size() > __currentGrantedPermissions.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Siempre se vuelven a registrar
        __permissions.clear();

        // Si se implementa EMIImeiFirebase se registra el permiso para leer el IMEI
        if(this instanceof EMIImeiFirebase && this instanceof EMPermissionsController) {
            _PrintW("TODO: Add automatic IMEI permission " + "********************");
            IMEIPermissions();
        }
    }

    private boolean __permissionChecked;

    @Override
    protected void onStart() {
        super.onStart();
        __permissionChecked = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        CheckPermissions();
    }

    private void IMEIPermissions() {
        RegisterPermission(Manifest.permission.READ_PHONE_STATE, ((EMIImeiFirebase)this)._GetIMEIPermissionListener());
    }

    private void CheckPermissions() {
        // Pedir permisos al usuario (android 6.0 y superiores)
        if(!__permissionChecked) {

            // Limpiar permisos otorgados anteriormente
            __currentGrantedPermissions.clear();
            // Comprobar permisos necesarios para esta vista
            List<String> permissions = new ArrayList<>();
            OnBuildPermissions(permissions);
            for(String perm : __permissions.keySet()) {
                if(_ArePermissionsGranted(perm)) {
                    OnPermissionGranted(perm, true);
                } else
                    permissions.add(perm);
            }

            if(permissions.size() > 0) {
                // La respuesta llega en onRequestPermissionsResult, donde se busca el listener
                // registrado de cada permiso
                requestPermissions(permissions.toArray(new String[0]), 1000);
            }
            __permissionChecked = true;
        }
    }

    protected final void _CheckPermissions() {
        _PrintI("Forcing permissions check");
        __permissionChecked = false;
        CheckPermissions(); // volver a comprobar todos los permisos
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Comunicar a todos los receptores que les toca
        for(byte p = 0; p < permissions.length; p++) {
            String permission = permissions[p];

            // Mirar el resultado del permiso y del usuario
            int granted = grantResults[p];
            boolean isMoneyGranted = granted == PackageManager.PERMISSION_GRANTED;

            EMDebug._D("-----Permission " + (isMoneyGranted ? "granted" : "denied") + " by user: " + permission);

            if(isMoneyGranted) {
                // Permiso otorgado, notificar a la vista que corresponda
                OnPermissionGranted(permission, false);
            } else {
                // Usando el receptor público del permiso
                EMIPermissionStatusListener receiver = __permissions.get(permission);
                if(receiver != null) {
                    receiver._OnPermissionRejected(permission);
                }
            }
        }
    }

    /**
     * Llamada tanto cuando se obtienen todos los permisos en su primera aceptación, como cuando
     * se están comunicando cada permisos otorgados cada vez que se muestran al usuario.
     * @param permission tipo de permiso otorgado
     * @param alreadyGranted true cuando y solo se comunica el callback desde CheckPermissions
     */
    protected void OnPermissionGranted(String permission, boolean alreadyGranted) {
        __currentGrantedPermissions.add(permission);

        EMIPermissionStatusListener receiver = __permissions.get(permission);
        if(receiver != null) {
            receiver._OnPermissionGranted(permission, alreadyGranted);
        }
    }

    /**
     * Elimina un permiso. Antes de realizar esta petición se debe comprobar que se tenga una referencia
     * al último listener de ese permiso, porque sino será muy complicado rehacer todo lo que se pierda.
     * @param permission Tipo de permiso
     * Uso para cancelar los listener cuando ya no son necesarios de escuchar.
     */
    protected void RemovePermission(String permission) {
        __permissions.remove(permission);
    }

    /**
     * Comprueba si un permiso ya está registrado. Podemos asegurarnos de no sobrescribir el último
     * listener.
     * @param permission Tipo de permiso
     * @return true si ya estaba registrado, false en caso contrario
     */
    protected boolean HasRegisterPermission(String permission) {
        return __permissions.containsKey(permission);
    }


    /**
     * Comprobar permisos necesarios para acceder a esta vista.
     * Se llama desde CheckPermissions; sólo debe añadir los permisos del usuario que necesita
     * esta vista. Para registrar un permiso con un listener usar RegisterPermission
     *
     * @param permissionsToRequest Referencia a la lista de permisos a solicitar al usuario
     */
    protected void OnBuildPermissions(List<String> permissionsToRequest) {
        return;
    }

}
