package au.ixvito;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import au.debug.EMDebug;

import com.quametro.android_utilities.R;

/**
 * CLASE ABSTRACTA PARA EJECUTAR TAREAS EN SEGUNDO PLANO
 * @param <T> Tipo de dato a procesar
 */
public abstract class AUWorker<T> implements AUIWorker
{
    /**
     * Broadcast actions for worker state; the value of _WORKER_DEAD_OK ends in "_WORKER_DEAD", not
     * "_OK".
     */
    public static final String _WORKER_RUNNING = AUWorker.class.getName()+"_WORKER_RUNNING";
    public static final String _WORKER_DEAD_OK = AUWorker.class.getName()+"_WORKER_DEAD";
    public static final String _WORKER_DEAD_FAIL = AUWorker.class.getName()+"_WORKER_DEAD_FAIL";
    private final Context __context;

    private boolean __isDead = false;
    protected boolean __working = false;

    /**
     * CAUSA DEL FALLO DEL HILO, SI EXISTE
     * */
    protected Throwable __failure = null;
    /**
     * INDICA SI NECESITA WAKELOCK Y WIFILOCK PARA INICIAR
     * */
    protected boolean __wakeLockNeeded = false;

    /**
     * INDETIFICA QUE SI FUE SOLICITADO EL KILL
     * */
    protected boolean __killSignal = false;

    /**
     * INDICA QUE SE USO UNA INSTANCIA PERSONALIZADA
     * */
    protected boolean __customInstance;

    /**
     * EL HILO A CORRER
     * */
    Thread __thread;

    /**
     * IDENTIFICADOR DEL WORKER ACTUAL
     * */
    public final String _identifier;

    /**
     * NOMBRE DEL HILO, TAMBIEN SE ENVIA EN LOS BROADCAST DE ESTADO
     * */
    public final String _name;

    /**
     * EL LISTENER QUE RECIBE LA DATA Y EVENTOS RELACIONADOS
     * */
    protected AUWorkerEvents<T> __eventListener;

    /**
     * NOMBRE DE LA CLASE A LA QUE PERTENECE EL LISTENER
     * */
    String __listenerClass;

    /**
     * eventListener may be null, in which case __listenerClass is null too.
     */
    public AUWorker( Context context,  String sender,  String dataName, AUWorkerEvents eventListener)
    {
        EMDebug._D("Starting worker "+ getClass().getName()+"("+sender+")");
        __context = context;
        _identifier = sender;
        _name = dataName;
        __eventListener = eventListener;
        __listenerClass = eventListener != null ? eventListener.getClass().getName() : null;
        __customInstance = false;

    }



    // GETTER DE OBJETO LISTENER
    public <L extends AUWorkerEvents<T>> L _GetListener()
    {
        // Unchecked cast: the caller chooses L, and a wrong choice fails with ClassCastException
        // at the caller's assignment.
        return (L)__eventListener;
    }

    /**
     * INICIALIZADOR DEL HILO
     */
    protected void onCreate()
    {
        // Runs this worker as the thread body; _name must not be null, because Thread rejects a
        // null name.
        __thread = new Thread(this,_name );
        __thread.start();
    }

    /**
     * EJECUTOR DEL ONCREATE, CARGA LOS WAKELOCKS
     */
    public final void _Exec()
    {
        // Locks are acquired before the thread starts and tagged "<app_name>::<identifier>".
        if( __wakeLockNeeded) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                __wakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), __context.getResources().getString(R.string.app_name) + "::" + _identifier);
                __wakeLock.acquire();
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            __wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, __context.getResources().getString(R.string.app_name) + "::" + _identifier);
            __wifiLock.acquire();
        }

        onCreate();
    }

    protected void OnWorking() {
        __working = true;
        NotifyStatus( _WORKER_RUNNING );
    }

    public boolean _IsWorking(){ return __working; }

    /**
     * Se usa para destruir el hilo del worker
     * */
    public void _Kill() {
        EMDebug._D("Kill signal received");
        __killSignal = true;
        onDestroy();
    }

    /**
     * Interrumpe el hilo, libera los bloqueos y notifica el fin del worker
     * */
    protected void onDestroy()
    {
        if(__thread != null) __thread.interrupt();

        // __isDead ensures the release and the final broadcast happen once, though the interrupt
        // and the __working reset repeat on every call.
        if (!__isDead) {

            // Releasing the wifi lock depends on __wakeLock being set.
            if (__wakeLock != null) {

                __wakeLock.release();
                __wakeLock = null;
                __wifiLock.release();
                __wifiLock = null;
            }

            this.__isDead = true;

            // DEAD_OK is sent only after _Kill with no recorded failure; any other ending reports
            // DEAD_FAIL.
            if (__failure == null && __killSignal == true) {
                this.NotifyStatus(_WORKER_DEAD_OK);
            } else {
                this.NotifyStatus(_WORKER_DEAD_FAIL);
            }
        }
        __working = false;
    }

    private void NotifyStatus(String params)
    {
        Intent broadcastIntent = new Intent( params );
        broadcastIntent.putExtra("identifier", this._identifier);
        broadcastIntent.putExtra("class", getClass().getName());
        broadcastIntent.putExtra("customInstance", __customInstance);
        if(this._name != null) broadcastIntent.putExtra("name", this._name);
        EMDebug._I(_identifier+": "+params);
        // Hook that lets subclasses log details of a failed end.
        if(params.equals(_WORKER_DEAD_FAIL)) PrintDeadStatus(params);

        this.getApplicationContext().sendBroadcast(broadcastIntent);
    }

    protected void PrintDeadStatus(String namespace){}

    private PowerManager.WakeLock __wakeLock;
    private WifiManager.WifiLock __wifiLock;


    protected Context getApplicationContext(){
        return __context;
    }
}
