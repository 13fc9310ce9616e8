/*
 * Android Application base that keeps a static reference to the running instance so any code can
 * reach shared managers through getInstance(). onCreate must run before getFileManager or
 * getModuleManager are useful, since it creates the UnitRegistry from which the FileManager is
 * lazily fetched. The menu and navigation managers are only built once an activity is registered
 * through setCurrentActivity. Subclasses supply the manager-change hook, the load and unload
 * hooks, and module lookup by class.
 */
package com.lorvino.mportal;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lorvino.common.Rebirth;
import com.lorvino.common.eventbus.EventBusHolder;
import com.lorvino.common.menu.model.MenuManager;
import com.lorvino.common.navigation.MainNavigator;
import com.lorvino.util.FileManager;
import com.lorvino.util.manager.UnitRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class BaseApplication extends Application {
  /**
   * Set by the constructor, so it holds the most recently constructed application object.
   */
  private static BaseApplication instance;

  private MenuManager sessionManager = null;
  private MainNavigator activityManager = null;
  private UnitRegistry moduleManager;
  private FileManager fileManager;
  /**
   * Cached answer of isMainProcess; null means /proc has not been read yet.
   */
  private Boolean mainProcessFlag = null;
  private DialogActivity currentActivity;

  public BaseApplication() {
    instance = this;
  }

  @SuppressWarnings("unchecked")
  public static <T extends BaseApplication> T getInstance() {
    // Unchecked cast: the caller's chosen subtype must match the real application class, or a
    // ClassCastException occurs at the call site.
    return (T) instance;
  }

  public abstract void onManagersChanged(boolean forceReLoad);

  public abstract void onLoad();

  public abstract void onUnload();

  private void initManagers(boolean forceReLoad) {
    // Builds both managers on a forced reload, or on first use when neither exists; otherwise the
    // existing pair is kept and the hook is not called.
    if (forceReLoad || (sessionManager == null && activityManager == null)) {
      sessionManager = new MenuManager();
      activityManager = new MainNavigator();
      activityManager.setupMainView();
      onManagersChanged(forceReLoad);
    }
  }

  public FileManager getFileManager() {
    if (fileManager == null) {
      // Depends on onCreate having created moduleManager; the unit is created and initialised
      // once, then reused.
      fileManager = getModuleManager().getUnit("FileUnit", FileManager.class);
      fileManager.onCreate();
    }
    return fileManager;
  }

  public DialogActivity getCurrentActivity() {
    return currentActivity;
  }

  public MenuManager getSessionManager() {
    return sessionManager;
  }

  public UnitRegistry getModuleManager() {
    return moduleManager;
  }

  public String getAppVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Returns an empty string rather than null when the package cannot be found.
      return "";
    }
  }

  public MainNavigator getActivityManager() {
    return activityManager;
  }

  public boolean isMainProcess() {
    if (mainProcessFlag == null) {
      String processName = null;
      try {
        // /proc/<pid>/cmdline holds the NUL-terminated command line, whose first entry is the
        // process name.
        File mFile = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
        BufferedReader mBufferedReader = new BufferedReader(new FileReader(mFile));
        // trim also strips the trailing NUL characters, because String.trim removes every
        // character at or below a space.
        processName = mBufferedReader.readLine().trim();
        mBufferedReader.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // A failed read leaves processName null, which caches false, so a read error is treated as a
      // secondary process for the rest of its life.
      if (!TextUtils.isEmpty(processName) && processName.equals(getPackageName())) {
        mainProcessFlag = true;
      } else {
        mainProcessFlag = false;
      }
    }

    return mainProcessFlag;
  }

  public void restart() {
    @SuppressWarnings("unused")
    Intent intent = new Intent();

    // Does nothing when no activity has been registered yet.
    DialogActivity currentActivity = getCurrentActivity();
    if (currentActivity != null) {
      Rebirth.triggerRebirth(currentActivity);
    }
  }

  public void setCurrentActivity(DialogActivity currentActivity, boolean afterActivityInit) {
    // Re-registering the same activity is a no-op; a different one replaces it and passes
    // afterActivityInit on as the forced-reload flag.
    if (this.currentActivity == null || this.currentActivity != currentActivity) {
      this.currentActivity = currentActivity;
      initManagers(afterActivityInit);
    }
  }

  @Override
  public void onCreate() {
    try {
      // Loads AsyncTask's class on the thread running onCreate; any failure is ignored.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
      // ignored
    }
    super.onCreate();

    // fresco
    if (isMainProcess()) {
      Fresco.initialize(this);
    }

    moduleManager = new UnitRegistry();
  }

  public abstract <T extends EventBusHolder> T getModule(Class<T> clazz);
}
