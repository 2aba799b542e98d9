package com.meldetec.rutando.visita_siguenza;

import android.app.Application;
import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.download.ProjectManager;

/**
 * Initializes the shared managers once per process, before any activity is created.
 */
public class MainApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        MemoryManager.init();

        // getDimension returns pixels, so this value already includes screen density.
        float scaleFactor = context.getResources().getDimension(R.dimen.server_scale);

        AppSettings.init(3, context);

        // Must run before debugMode is read; otherwise the lookup falls back to false.
        SettingsManager.loadFromAssets(context, "appData.plist");
        AppSettings.debugMode = SettingsManager.getInstance().getBoolean("singleGuide", false);
        JGDatabaseManager.init(context);

        LogManager.init();
        LogManager.log(0);

        BitmapManager.init(context);

        JGTextManager.init(context, TextResourceHolder.class);

        ProjectManager.init(scaleFactor);
        // Notifications are sent only when debugMode is false.
        ProjectManager.getInstance().setSendNotifications(!AppSettings.debugMode);
        ProjectManager.getInstance().start();
        ProjectManager.getInstance().getRequestManager().start(context);

        MapGuide.referenceScale = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
        // Needs BitmapManager.init to have run first.
        MapGuide.pixelScale = BitmapManager.getInstance().getDensity();
    }
}
