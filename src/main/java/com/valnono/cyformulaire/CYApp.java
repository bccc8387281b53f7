/*
 * Stores the running Application in a static field during onCreate so that getApp can return it
 * from anywhere afterwards.
 */
package com.valnono.cyformulaire;

import android.app.Application;

public class CYApp extends Application {
    static Application currentApp;
    
    @Override
    public void onCreate() {
       
       currentApp = this;
    }
    
    public static Application getApp()
    {
        return currentApp;    
    }
}
