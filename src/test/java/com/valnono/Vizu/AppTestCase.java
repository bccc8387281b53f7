/*
 * Resets, before each test, the static fields that the app's classes fill once per process, so
 * each test starts like a fresh launch under Robolectric's shared class loader. resetStatics stops
 * RegisterTask's schedule and empties its task list. It then nulls every static, non-final field
 * whose declared type is in RESET_TYPES, across a fixed list of classes. Last, it installs a new
 * FormulaireDriver whose storage folder is inside the app's files directory. Tests can call
 * resetStatics again mid-test to stand for a new process while files and preferences stay.
 */
package com.valnono.Vizu;

import android.app.Application;
import android.content.Context;

import com.valnono.CYSync.CYDocumentManager;
import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.cyformulaire.CYFormulaire;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's tests. Robolectric keeps one class loader for every test, so the static state
 * that the app builds once a process (its database, its queue, its cached statements) is dropped
 * before each test, as a new process would start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The match uses the field's declared type and Class equality, so a field declared as a
     * subtype (HashMap rather than Map, say) is not matched and keeps its value from one test to
     * the next.
     */
    private static final List<Class<?>> RESET_TYPES = Arrays.asList(CYSqlLiteStatement.class, CYSqlLiteDatabase.class,
            CYMessageQueue.class, CYDocumentManager.class, VizuApp.class, Application.class, Context.class, CYRecord.class,
            CYStructDefRecord.class, Object.class, byte[].class, CYFormulaire.class, java.util.Map.class);

    /**
     * Runs before every test of every subclass, so no test sees objects that an earlier test left
     * in static fields.
     */
    @Before
    public void resetProcess() throws Exception {
        resetStatics();
    }

    /**
     * Public and static so that a test can call it mid-way, as ScreensTest does to stand for the
     * app being killed and started again.
     */
    public static void resetStatics() throws Exception {
        // Stopping the schedule and emptying _registeredTasks keeps tasks registered by one test
        // from running during the next one.
        RegisterTask.stopSchedule();
        Field tasks = RegisterTask.class.getDeclaredField("_registeredTasks");
        tasks.setAccessible(true);
        ((List<?>) tasks.get(null)).clear();
        // Classes are loaded by name, so a renamed or removed class makes Class.forName throw, and
        // every test then fails in setup.
        for (String name : new String[]{"com.valnono.CYSync.CYSqlLiteDatabase", "com.valnono.CYSync.CYMessageQueue",
                "com.valnono.CYSync.CYDocumentManager", "com.valnono.CYSync.CYMessageListDocuments",
                "com.valnono.CYSync.CYMessageSendDocument",
                "com.valnono.Vizu.VizuApp", "com.valnono.Vizu.RecClient", "com.valnono.Vizu.RecModele",
                "com.valnono.Vizu.RecQuestion", "com.valnono.Vizu.RecFormulaire", "com.valnono.Vizu.RecMesure",
                "com.valnono.CYFormulaireViewer.FormulaireSettings", "com.valnono.Vizu.ActivitySelectClient",
                "com.valnono.Vizu.ActivityOptionsShowMessages"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                // Final fields are skipped because Field.set refuses a static final field. Fields
                // whose name ends in RecordClasses are kept even when their type matches, so those
                // tables survive the reset.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && RESET_TYPES.contains(f.getType())
                        && !f.getName().endsWith("RecordClasses")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // These flags are not of a type in RESET_TYPES, so they are put back to their starting
        // values by hand.
        VizuApp.forceSynchroAfterActivation = false;
        VizuApp.setCheckVersion(false);
        // The singleton is rebuilt through its private constructor and written into ourInstance,
        // so getInstance returns this new driver rather than the previous test's.
        Constructor<FormulaireDriver> c = FormulaireDriver.class.getDeclaredConstructor();
        c.setAccessible(true);
        FormulaireDriver driver = c.newInstance();
        Field instance = FormulaireDriver.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, driver);
        // The app falls back to its private folder where /storage can't be written, as on a device.
        Field storage = FormulaireDriver.class.getDeclaredField("storageFile");
        storage.setAccessible(true);
        File forms = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Formulaire");
        // The folder is created before the driver is given it. mkdirs simply returns false when
        // the folder already exists from an earlier test.
        forms.mkdirs();
        storage.set(driver, forms);
    }
}
