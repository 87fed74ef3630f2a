/*
 * Keeps the current set of PSA files described by a JSON array and caches each one through a
 * Downloader. update replaces the set when the array text changes, then downloads the files one
 * after another, skipping Wi-Fi-only files when Wi-Fi is not up, and finally hands every current
 * URL to the downloader's clear before running the end callback. download fetches one file by id
 * on request.
 */
package com.belroNex.Util.PIM.Clover;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belroNex.Util.DownloadRunnable;
import com.belroNex.Util.Downloader;
import com.belroNex.Util.ObjectRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Downloads PSA files from api and provides path to downloaded and cached file
 */

public class PSA {

    /**
     * Holds the text of the last array processed, used to skip update calls with unchanged
     * content.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String mPSAString;
    /**
     * Keyed by file id, so a later entry with the same id replaces an earlier one.
     */
    private HashMap<String, PSAFile> mFiles = new HashMap<>();
    private Downloader mDownloader;

    public PSA(ContextWrapper wrapper) {
        mDownloader = new Downloader(wrapper, "psa");
    }

    public void update(JSONArray psaArray, Runnable endCallback) {
        // The comparison ignores case, so an array whose text differs only in letter case is
        // treated as unchanged.
        if (!psaArray.toString().equalsIgnoreCase(mPSAString)) {
            try {
                if (psaArray != null) {
                    mFiles.clear();
                    for (int index = 0; index < psaArray.length(); index++) {
                        PSAFile file = PSAFile.fromJSON(psaArray.getJSONObject(index));
                        // An entry without an id, or one that fails to parse, gives no file.
                        if (file != null)
                            mFiles.put(file.getID(), file);
                    }
                    // This is set only after every entry parsed; a parse error leaves the old
                    // text, so the same array is processed again next call, downloading whatever
                    // entries were read before the error.
                    mPSAString = psaArray.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Wi-Fi state is sampled once, so the whole download pass uses the same decision.
            final boolean wifi = isWiFi();
            final Iterator<PSAFile> iterator = mFiles.values().iterator();
            startDownload(iterator, wifi, endCallback);
        }
    }

    /**
     * Downloads proceed one at a time: each ready callback recurses to the next file, and a
     * skipped file recurses at once. When the iterator is exhausted, the URLs of all current
     * files, skipped ones included, go to clear, and then the callback runs.
     */
    private void startDownload(final Iterator<PSAFile> iterator, final boolean wifi, final Runnable endCallback) {
        if (!iterator.hasNext()) {
            List<String> urls = new ArrayList<>();
            for (PSAFile file : mFiles.values()) {
                urls.add(file.getURL());
            }
            mDownloader.clear(urls);
            if (endCallback != null) {
                endCallback.run();
            }
            return;
        }

        PSAFile file = iterator.next();
        if (!file.isWifiOnly() || wifi) {
            mDownloader.download(file.getURL(), new DownloadRunnable(null) {
                @Override
                public void ready(File result) {
                    startDownload(iterator, wifi, endCallback);
                }
            });
        } else {
            startDownload(iterator, wifi, endCallback);
        }
    }

    @SuppressWarnings("unused")
    public void download(String id, final ObjectRunnable<File> callback) {
        // Lookup is exact; an unknown id answers the callback with null, while a known id whose
        // entry is null does nothing.
        if (mFiles.containsKey(id)) {
            PSAFile file = mFiles.get(id);
            if (file != null && file.getID().equalsIgnoreCase(id)) {
                // The callback travels inside the DownloadRunnable and is read back from mData
                // when the file is ready; if that returns null, nothing runs.
                mDownloader.download(file.getURL(), new DownloadRunnable(callback) {
                    @Override
                    public void ready(File result) {
                        if (mData.get() != null) {
                            //noinspection unchecked
                            ((ObjectRunnable<File>) mData.get()).run(result);
                        }
                    }
                });
            }
        } else if (callback != null) {
            callback.run(null);
        }
    }

    public boolean isWiFi() {
        ConnectivityManager cm = (ConnectivityManager) mDownloader.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A network that is only connecting still counts as Wi-Fi.
        return activeNetwork != null && (activeNetwork.getState() == NetworkInfo.State.CONNECTED ||
                activeNetwork.getState() == NetworkInfo.State.CONNECTING);
    }

}
