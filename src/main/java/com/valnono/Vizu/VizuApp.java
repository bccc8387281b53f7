/*
 * Holds app-wide static state and wraps setup steps the screens call. The state covers the active
 * client, table and message records, the current model, the language and the user email.
 * setClientContext scales the cell height to the screen and asks for the microphone permission.
 * setServerPrefs and setTimerForScheduledTasks copy server and schedule values into Prefs, and the
 * schedule starts again only once a pdaId exists. getInstance lazily hands the application context
 * to the form driver, which its storage fallback reads. Instance helpers test connectivity, read
 * the installed version and offer an update dialog once per process.
 */
package com.valnono.Vizu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CurrentApplication;
import com.valnono.CYSync.Prefs;
import com.valnono.CYSync.VersionComparator;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.cyformulaire.CYAvis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class VizuApp extends CurrentApplication {

    public static final String SYNC_SERVER_PROD = "app.syncserver.example";
    public static final String SYNC_SERVER_TEST = "synctest.syncserver.example";
    public static final String SYNC_SERVER_DEV = "dev.syncserver.example";
    public static final String SYNC_GATEWAY = "https://app.syncserver.example/socket.php";
    public static final String SYNC_GATEWAY_SECURE = "https://app.syncserver.example/socket.php";
    public static final String SYNC_PORT = "1331";
    /**
     * Starts at 40 and is rewritten by setClientContext to 40 dp in pixels for the current screen.
     */
    public static int CELL_HEIGT_IN_PIXEL = 40;
    public static int TEXT_SIZE = 18;
    public static boolean forceSynchroAfterActivation = false;
    private static final float mCELL_HEIGT_IN_PIXEL = 40.0f;
    private static final float mTEXT_SIZE = 18f;
    static String langue;
    public static CYRecord clientRecord;
    public static CYRecord tableRecord;
    public static CYRecord msgRecord;
    public static Object tableObject;
    public static String emailUsager;
    public static ArrayList<CYAvis> avisListToSend;

    public static void setTableObject(Object o) {
        tableObject = o;
    }

    public static Object getTableObject() {
        return tableObject;
    }

    //checkVersion is used to warn the user that a newer version of the application is available
    //but we warn only once per Application Instance
    private static boolean checkVersion = false;

    public static boolean getCheckVersion() {
        return checkVersion;
    }

    public static void setCheckVersion(boolean b) {
        checkVersion = b;
    }

    private static Context clientContext;

    public static void setClientContext(Context context) {
        clientContext = context;
        // The 40 dp base is multiplied by the display density and rounded, e.g. density 2.625
        // gives round(105.0) = 105 px and density 1.5 gives 60 px.
        float desity = context.getResources().getDisplayMetrics().density;
        CELL_HEIGT_IN_PIXEL = Math.round(mCELL_HEIGT_IN_PIXEL * desity);
    
        if (ContextCompat.checkSelfPermission(context,
              Manifest.permission.RECORD_AUDIO)
              != PackageManager.PERMISSION_GRANTED) {
            // The context is cast to Activity, so callers must pass an activity whenever the
            // permission is not yet granted; 454 is the request code handed back to that
            // activity's permission result callback.
            ActivityCompat.requestPermissions((Activity) context,
                  new String[]{Manifest.permission.RECORD_AUDIO},
                  454);
        }
    
    
    }

    public static Context getClientContext() {
        return clientContext;
    }

    private static RecModele currentModel;

    public static RecModele getCurrentModel() {
        return currentModel;
    }

    private static int currentActivityPosition;

    public static int getCurrentActivityPosition() {
        return currentActivityPosition;
    }

    public static void setCurrentModel(RecModele model) {
        currentModel = model;

    }

    public static void setCurrentActivityPosition(int pos) {
        currentActivityPosition = pos;
    }


    public static String getLangue() {
        return langue;
    }

    public static void setLangue() {
        // Uppercases with a fixed locale so the stored code does not depend on the device locale,
        // e.g. "fr" becomes "FR".
        langue = RecParam.getLangue().toUpperCase(Locale.CANADA_FRENCH);
    }

    public static CYRecord getMsgRecord() {
        return msgRecord;
    }

    public static void setMsgRecord(CYRecord o) {
        msgRecord = o;
    }

    public static CYRecord getClientRecord() {
        return clientRecord;
    }

    public static void setClientRecord(CYRecord o) {
        clientRecord = o;
    }

    public static String getEmailUsager() {
        return emailUsager;
    }

    public static void setEmailUsager() {
        emailUsager = RecParam.getEmailUsager();
    }

    public static void setServerPrefs() {
        //be sure that we have the server prefs, used of their was nto set
        if (Prefs.getPrefAsStringValue("serverGateway").length() == 0)
            Prefs.setPrefs("serverGateway", SYNC_GATEWAY);
        // Unlike the gateway, the port is overwritten on every call.
        Prefs.setPrefs("serverPort", SYNC_PORT);
        // The server is forced to production unless it already names exactly the test or dev host,
        // so a test or dev choice survives this call.
        if (!isServerTest() && !isServerDev())
            Prefs.setPrefs("server", SYNC_SERVER_PROD);

    }

    /**
     * Gives false when the server pref is null; otherwise it needs an exact, case-sensitive match
     * with the test host.
     */
    public static boolean isServerTest() {
        boolean ok = false;
        if (Prefs.getPrefAsStringValue("server") != null)
            ok = Prefs.getPrefAsStringValue("server").equals(SYNC_SERVER_TEST);
        return ok;
    }

    public static boolean isServerDev() {
        boolean ok = false;
        if (Prefs.getPrefAsStringValue("server") != null)
            ok = Prefs.getPrefAsStringValue("server").equals(SYNC_SERVER_DEV);
        return ok;
    }

    public static boolean checkForActivation() {
        // Activation is judged only by a non-empty pdaId pref; length() is called directly, so the
        // getter must return a non-null string.
        return (Prefs.getPrefAsStringValue("pdaId").length() > 0);
    }


    public static VizuApp theApp;

    /**
     * On the first call it takes the instance from CurrentApplication.getApp() and gives its
     * context to the FormulaireDriver singleton. That must happen before getFormsPath, whose
     * fallback to private storage reads the context. The getFormsPath call here finds and caches
     * the forms directory early and prints it.
     */
    public static VizuApp getInstance() {
        if (theApp == null) {
            theApp = (VizuApp) CurrentApplication.getApp();
            FormulaireDriver.getInstance().setApplicationContext(theApp.getApplicationContext());

          File newPath =  FormulaireDriver.getInstance().getFormsPath();
          System.out.println(newPath.getPath());
        }
        return theApp;
    }

  
    @SuppressLint("MissingPermission")
    public boolean checkForNetwork(Context context, boolean displayMessage) {
        SweetAlertDialog alert = null;
        if (displayMessage) {
            alert = new SweetAlertDialog(context);
        }
        return checkForNetwork(context, alert);
    }

  
  @SuppressLint("MissingPermission")
  public boolean checkForNetwork(Context context, SweetAlertDialog mMessage) {
        boolean isConnected;
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        isConnected = connectivity.getActiveNetworkInfo() != null;
        if (mMessage != null && !isConnected) {
            try {
                mMessage.setTitleText(context.getResources().getString(R.string.connection))
                        .setContentText(context.getResources().getString(R.string.noconnection))
                        .setConfirmText("OK")
                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                if (!mMessage.isShowing()) {
                    mMessage.show();
                }
            } catch (Exception e) {
                System.out.print(e.getLocalizedMessage());
            }

        }
        return isConnected;
    }

    /**
     * Looks up the package of the context's own class and returns its versionName, or an empty
     * string when the package manager does not know that package.
     */
    public String getVersion(Context context) {
        // On récupère le package manager
        String myVersionName = ""; // initialize String

        ComponentName comp = new ComponentName(context, context.getClass());

        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        myVersionName = pinfo.versionName;

        return myVersionName;
    }

    public int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }


    public void checkForVersion(Context context) {
        // The flag is set before any test, so the check runs at most once per process even when no
        // dialog follows.
        if (!checkVersion) {
            checkVersion = true;
            String newversion = RecParam.getVersion();
            String downloadUrl = RecParam.getDownloadUrl();
            if (newversion.length() > 0 && downloadUrl.length() > 0) {
                String appversion = getVersion(context);
                // A negative compare means the installed version is older than the one advertised
                // in RecParam; the dialog appears only then, and only when both version and URL
                // are non-empty.
                if (VersionComparator.sharedInstance().compare(appversion, newversion) < 0) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    // Not cancelable, so the user has to choose download or cancel.
                    dialog.setCancelable(false);
                    dialog.setTitle("Vizu");
                    dialog.setMessage(R.string.newversion);
                    dialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The URL is read from RecParam when the button is pressed. If
                                // parsing or starting the browser throws, the catch skips cancel()
                                // and the dialog stays open.
                                String downloadUrl = RecParam.getDownloadUrl();
                                Uri uriUrl = Uri.parse(downloadUrl);
                                Intent launchBrowser = new Intent(android.content.Intent.ACTION_VIEW, uriUrl);
                                context.startActivity(launchBrowser);
                                dialogInterface.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    dialog.create().show();
                }

            }
        }

    }

    public static void setTimerForScheduledTasks() {
        // The interval, days and times go into Prefs before the schedule is restarted, so the new
        // schedule runs with the fresh values.
        Prefs.setPrefs("AutoPushInterval", RecParam.getSyncDelay());

        Prefs.setPrefs("AutoUpdateDays", RecParam.getUpdateDays());
        Prefs.setPrefs("AutoUpdateTime1", RecParam.getUpdateTime1());
        Prefs.setPrefs("AutoUpdateTime2", RecParam.getUpdateTime2());

        // stopSchedule is always called and startSchedule only when a pdaId exists, so a device
        // that is not activated ends with no schedule started here.
        RegisterTask.stopSchedule();
        if (checkForActivation())
            RegisterTask.startSchedule();


    }

  public static void log(String text)
  {
    // Appends one line to er.txt at the external storage root; the FileWriter in append mode
    // creates the file when absent.
    String path = Environment.getExternalStorageDirectory().toString();
    File logFile = new File(path, "er.txt");
    try (FileWriter fW = new FileWriter(logFile, true))
    {
      fW.append(text+"\n");
      fW.flush();
      fW.close();
    }
    catch (IOException  e)
    {
      // IO errors are printed and swallowed, so callers never see an IOException from logging.
      e.printStackTrace();
  
    }
  }
  
  /**
   * Found by reflection once when the class loads; it stays null when MenuItem has no such method,
   * which isShowAction reports.
   */
  private static final Method setShowAsAction;
  
  static {
    Method method = null;
    try {
      method = MenuItem.class.getMethod("setShowAsAction", new Class[]{int.class});
    } catch (Exception e) {
      e.toString();
    }
    setShowAsAction = method;
  }
  
  public static boolean isShowAction() {
    return setShowAsAction != null;
  }
  /**
   * Asks for the item to sit in the action bar when there is room; with no method found it does
   * nothing, and invocation errors are ignored.
   */
  public static void setShowAsAction(MenuItem item) {
    if (setShowAsAction != null) {
      try {
        setShowAsAction.invoke(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
      } catch (Exception ex) {
      }
    }
  }
}
