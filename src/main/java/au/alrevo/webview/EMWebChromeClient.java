/*
 * Bridges a WebView's browser-side events to the app. It auto-allows geolocation, forwards console
 * messages to EMDebug with a severity letter, and answers page file inputs by launching camera or
 * picker activities. onShowFileChooser checks camera permission and stores the page's callback in
 * the static mUploadMessages. It then picks OpenImageChooser or OpenFileChooser by the static
 * usefileChooser flag. Both launch with FILECHOOSER_RESULTCODE and may store a camera output Uri
 * in mCapturedImageURI, which the hosting activity's onActivityResult reads when it resolves the
 * callback. Camera files live in an appImages folder under the app files directory, and that
 * folder's files are deleted each time a client is constructed.
 */
package au.alrevo.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;

import java.io.File;
import java.io.IOException;

public class EMWebChromeClient extends WebChromeClient {

    protected Context ctx;
    /**
     * Static, so the launching client and the activity's result handler share them, and only one
     * chooser can be pending per process. usefileChooser picks OpenFileChooser over
     * OpenImageChooser, and it also picks which result handler the activity runs.
     */
    public static Boolean usefileChooser = false;
    public static Boolean fileChooserAllowMultiple = false;
    /**
     * The page's pending callback, set before launching and cleared by the activity once the
     * result has been passed back.
     */
    public static ValueCallback<Uri[]> mUploadMessages;
    /**
     * Request code for every chooser or camera launch; the activity ignores results that carry any
     * other code.
     */
    public final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Where the camera is asked to write its photo; it becomes the result when the returned Intent
     * carries no data.
     */
    public static Uri mCapturedImageURI;

    private final String folderTempImages = "appImages";

    public EMWebChromeClient(Context ctx) {
        this.ctx = ctx;
        // Clears photos left from earlier choosers before any new one is created.
        EmptyFolderTempFiles();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants every origin without asking; false as the last argument means the grant is not
        // remembered, so this runs again on the next request.
        callback.invoke(origin, true, false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks the message as handled, so a message a subclass ignores is also
        // kept out of WebView's own logging.
        if(IgnoreConsoleMessage(cm))
            return true;

        // Maps the level to one letter: ERROR to E, WARNING to W, DEBUG to D, and LOG or TIP to I.
        String type = cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR ? "E" :
                cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING ? "W" :
                        cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG ? "D" : "I";

        // Tags the entry with the JavaScript line number, and sends the source URL, a device id
        // and an ISO timestamp alongside it.
        EMDebug._SendLog( cm.message(), "W E B - ("+ cm.lineNumber() + ")" ,
                type, EMGeneralInfo.GetUUID(ctx), cm.sourceId(), EMGeneralInfo._GetISODate());

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Without camera permission no chooser opens; the permission is requested, and the page
        // has to trigger its file input again.
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ctx, "No tienes permisos de cámara", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.CAMERA}, 1011);
            // Cancels the page's chooser, so its next file input can open one again.
            filePathCallback.onReceiveValue(null);
            return true;
        }

        // Stored before launching so onActivityResult can resolve it later.
        mUploadMessages = filePathCallback;
        // Reflects the input's capture attribute and decides whether the camera opens directly.
        boolean isCapture = fileChooserParams.isCaptureEnabled();
        return usefileChooser ? OpenFileChooser(isCapture, fileChooserParams.getAcceptTypes()) : OpenImageChooser(isCapture);
    }

    private boolean OpenImageChooser(boolean isCapture) {
        try {
            File imageFile = CreateTempFile();

            // The camera writes its photo to this Uri rather than returning it in the result
            // Intent.
            mCapturedImageURI = GetUriFile(imageFile);

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            //Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[]{captureIntent});

            // With capture set, the camera opens directly; otherwise an image picker opens whose
            // list also offers the camera.
            Intent intent = !isCapture ? chooserIntent : captureIntent;
            ((Activity)ctx).startActivityForResult(intent, FILECHOOSER_RESULTCODE);

            return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private boolean OpenFileChooser(boolean isCapture, String[] acceptedTypes) {
        String _type = "";
        String[] mimeTypes;

        boolean requireChooser = acceptedTypes != null && acceptedTypes.length > 0;

        if (requireChooser) {
            _type = acceptedTypes[0];
            mimeTypes = new String[acceptedTypes.length - 1];
            for (int i = 0; i < acceptedTypes.length; i++) {
                if (i > 0)
                    mimeTypes[i - 1] = acceptedTypes[i];
            }
        }
        else mimeTypes = null;

        try {
            Intent captureIntent = null;
            // The camera is offered only when the input asked for capture.
            if (isCapture) {
                File imageFile = CreateTempFile();
                mCapturedImageURI = GetUriFile(imageFile);

                captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            }

            Intent fileSelectionIntent = null, chooserIntent = null;
            if (requireChooser) {
                fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileSelectionIntent.setType(_type);
                fileSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                if (fileChooserAllowMultiple)
                    fileSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                chooserIntent = Intent.createChooser(fileSelectionIntent, "");

                if (captureIntent != null)
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            }

            // When there are accepted types the chooser opens, even with capture set, carrying the
            // camera as an extra entry; the camera alone opens only when there are none.
            if (requireChooser)
                ((Activity)ctx).startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            else if (isCapture)
                ((Activity)ctx).startActivityForResult(captureIntent, FILECHOOSER_RESULTCODE);
            else
                Log.w("OpenFileChooser", "isCapture == false && requireChooser == false");

            return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private File CreateTempFile(){
        // createTempFile appends its own random part to this prefix, so two files made in the same
        // millisecond still get different names.
        String name = "IMG_" + System.currentTimeMillis();
        File rootDataDir = new File(ctx.getFilesDir().getAbsoluteFile().getPath()+ File.separator, folderTempImages);
        File rootFile = new File(rootDataDir.getAbsolutePath() + File.separator);

        // Returns null when the folder cannot be made. Only one level is created, which is enough
        // because getFilesDir already exists.
        if(!rootFile.exists()) {
            if(!rootFile.mkdir())
                return null;
        }
        // Stays null if creation throws, and the caller then receives null.
        File imageFile = null;
        try {
            imageFile = File.createTempFile(name, ".jpg", rootFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    public void EmptyFolderTempFiles(){
        File rootDataDir = new File(ctx.getFilesDir().getAbsoluteFile().getPath()+ File.separator, folderTempImages);
        File rootFile = new File(rootDataDir.getAbsolutePath() + File.separator);
        // Deletes only files, so the folder remains for the next CreateTempFile.
        if(rootFile.exists())
            DeleteRecursiveFile(rootFile);
    }


    // Deletes files only; directories themselves are kept
    private void DeleteRecursiveFile(File rootFile) {
        if (rootFile.isDirectory()) {
            for (File child : rootFile.listFiles())
                DeleteRecursiveFile(child);
        }
        else
            rootFile.delete();

    }

    protected Uri GetUriFile(File imageFile){
        return Uri.fromFile(imageFile);
    }

    /**
     * Hook for subclasses: returning true drops the message before it is forwarded, and the
     * default forwards every message.
     */
    public boolean IgnoreConsoleMessage(ConsoleMessage cm) { return false; }
}
