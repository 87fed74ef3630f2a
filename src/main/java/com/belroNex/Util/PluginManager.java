/*
 * Loads classes by name, trying the app's own class loader first and then a plugin file in the
 * Plugins folder of the app's files directory. loadPlugin takes the file whose name starts with
 * the plugin name and sorts last. It wraps that file in a DexClassLoader whose parent is the app
 * loader, and caches the loader for each plugin name.
 */
package com.belroNex.Util;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PluginManager
{
    private final static String TAG = "PluginManager";
    private Context mContext;
    /**
     * Only successful loads are cached, so a missing plugin is searched for again on every call.
     */
    private Map<String, DexClassLoader> mClassLoaders = new HashMap<String, DexClassLoader>();
    String mDexOutputDir = null;
    String mAssetsDir = null;
    private ClassLoader mDefaultClassLoader;

    private static PluginManager mInstance;
    public static PluginManager getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new PluginManager(context);

        return mInstance;
    }

    public PluginManager(Context context)
    {
        mContext = context;
        // Optimised dex output goes to a private app folder.
        mDexOutputDir = mContext.getApplicationContext().getDir("app_dex", Context.MODE_PRIVATE).getAbsolutePath();
        mAssetsDir = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
        mDefaultClassLoader = mContext.getClassLoader();
    }

    private ClassLoader loadPlugin(final String pluginName)
    {
        if (mClassLoaders.containsKey(pluginName))
            return mClassLoaders.get(pluginName);

        DexClassLoader result = null;
        
        try
        {
            File dexInternalStoragePath = new File(mAssetsDir + "/Plugins/");
            File[] files = dexInternalStoragePath.listFiles(new FilenameFilter() 
            {
                @Override
                public boolean accept(File dir, String name) 
                {
                    return name.startsWith(pluginName);
                }
            });


            if (files != null && files.length > 0)
            {
                // Newest version sorts last
                Arrays.sort(files);
                File dex = files[files.length - 1];

                mContext.getClassLoader();
                // Optimised dex output goes to the private app_dex folder, and no native library
                // path is given.
                result = new DexClassLoader(dex.getAbsolutePath(), mDexOutputDir, null, mDefaultClassLoader);
                mClassLoaders.put(pluginName, result);
            }              
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A class present in both the app and a plugin always comes from the app loader. Throws
     * ClassNotFoundException when no plugin file is found or the plugin lacks the class. forName
     * with true runs static initialisers.
     */
    public Class<?> loadClass(String pluginName, String className) throws ClassNotFoundException
    {
        if (mDefaultClassLoader != null)
        {
            try
            {
                Class<?> clazz = mDefaultClassLoader.loadClass(className);
                if (clazz != null)
                    return clazz;
            } catch (ClassNotFoundException e)
            {
            }
        }

        ClassLoader myloader = loadPlugin(pluginName);

        if (myloader == null)
            throw new ClassNotFoundException(className);

        return Class.forName(className, true, myloader);
    }
}
