package com.dalvinix.homebrite.bll.helpers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import unnamed.AppManager;
import unnamed.Logger;

/**
 * Collection of helpful support methods and classes for working with Files, IO and Data
 */
public class FILES {
    /** Debugging tag identifier */
    private static final String TAG = FILES.class.getSimpleName();

    /** The tag identifier prefix value for any tags printed from this class's methods */
    public static final String TAG_PREFIX = TAG + "_";

    /**
     * Listener interface that will notify us when our file loading has completed
     */
    public interface OnFileDownloadedListener {
        void onFilesDownloaded(ArrayList<File> loaded);
        void onFileDownloadProgressUpdate(int progress);
    }

    /**
     * Asynchronous background file downloader;
     * note this is based on the AsycTask class
     */
    public static class DownloadTask extends AsyncTask<String, Integer, Void> {
        /**
         * List of all the files that were downloaded
         */
        private ArrayList<File> files = new ArrayList<>();

        /**
         * Update listener that will send us our completion/progress notifications
         */
        private OnFileDownloadedListener listener;

        /**
         * The current execution context
         */
        private Context context;

        /**
         * Initialize the asynchronous file loader
         * @param listener The loading listener
         * @param ctx The context used to resolve the download folder
         */
        public DownloadTask(OnFileDownloadedListener listener, Context ctx) {
            this.listener = listener;
            this.context = ctx;
        }

        private int downloadedCount = 0;

        /**
         * Runs on the background thread through doInBackground; the listener callbacks arrive on
         * the UI thread through AsyncTask.
         */
        protected Void downloadAll(String... fileURLs) {
            for (String url : fileURLs) {
                File f = downloadFile(url, context);
                // Only files actually written are collected, so the list may be shorter than the
                // URL array or empty.
                if (f != null) { files.add(f); }
                ++downloadedCount;
                // Failed downloads still count, so the last URL always reports 100. With 3 URLs
                // the second reports 2/3*100 = 66.67, truncated to 66. An empty array publishes no
                // progress.
                float progress = (float) downloadedCount / fileURLs.length;
                progress = progress * 100;
                publishProgress((int) progress);
            }

            return null;
        }

        protected void finish(Void result) {
            super.onPostExecute(result);
            this.listener.onFilesDownloaded(files);
        }

        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            this.listener.onFileDownloadProgressUpdate(progress[0]);
        }

        protected void reportCancelled(Void result) {
            super.onCancelled(result);
            // The listener is notified with null by the no-argument onCancelled below, which
            // super.onCancelled(result) calls.
        }

        @Override
        protected Void doInBackground(String... fileURLs) { return downloadAll(fileURLs); }
        @Override
        protected void onPostExecute(Void result) { finish(result); }
        @Override
        protected void onProgressUpdate(Integer... progress) { reportProgress(progress); }
        @Override
        protected void onCancelled(Void result) { reportCancelled(result); }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation reports null, not the partial list, so listeners can tell it from an
            // empty list where every download failed.
            this.listener.onFilesDownloaded(null);
        }
    }

    /**
     * Load bitmap drawable from file
     * @param file The file to load into a drawable
     * @return BitmapDrawable representation of the file data
     */
    public static BitmapDrawable loadDrawable(String file) {
        BitmapDrawable d = null;

        try {
            // Any exception, including one from a missing app context, leaves d null.
            d = new BitmapDrawable(AppManager.getAppContext().getResources(), file);
        } catch (Exception ED) {
            ED.printStackTrace();
        }

        return d;
    }

    /**
     * Download a file from a specified URL
     * @param fileURL The URL of the file to be downloaded
     * @return The downloaded file, null if the download failed
     */
    public static File downloadFile(String fileURL, Context ctx) {
        File f = null;

        //Now then, let's go download our file
        Logger.info(TAG, "Downloading file from: %s", fileURL);
        try {
            URL u = new URL(fileURL);

            //Now, build that path
            String targPath = ctx.getFilesDir().getAbsolutePath() + u.getFile();
            String basePath = ctx.getFilesDir().getCanonicalPath();
            File target = new File(targPath).getCanonicalFile();
            // The target is canonicalised and must stay under the files directory, so ".."
            // segments in the URL path cannot escape it. For example, with files dir
            // /data/x/files, the path /a/../../b resolves to /data/x/b and is rejected. The added
            // separator keeps a sibling such as /data/x/files2 from passing the prefix test.
            if (!target.getPath().startsWith(basePath + File.separator)) {
                throw new IOException("Download path is outside of the files directory: " + targPath);
            }
            f = target;
            // A content handler returning something other than an InputStream throws
            // ClassCastException, which the catch below turns into null.
            InputStream is = (InputStream) u.getContent();

            //Now, make sure we have our parent folders
            f.getParentFile().mkdirs();
            OutputStream os;
            try {
                os = new FileOutputStream(f);
            } catch (IOException ED) {
                is.close();
                throw ED;
            }

            copyStream(is, os);
        } catch (Exception ED) {
            Logger.error(TAG, "Failed to download:", ED);
            // Any failure, including a rejected path, yields null, so one bad URL never stops the
            // loop in downloadAll.
            f = null;
        }

        return f;
    }

    /**
     * Download files from a variable argument list
     * @param files List of file URLs to be downloaded
     */
    public static void downloadFiles(String[] files, Context ctx, OnFileDownloadedListener listener) {
        //Instantiate our asynchronous task runner
        new DownloadTask(listener, ctx).execute(files);
    }

    /**
     * Check if a file exists
     * @param fName The name of the file (including the entire path)
     * @return True if the file exists, false otherwise
     */
    public static boolean fileExists(String fName) {
        File f = new File(fName);
        return f.exists();
    }

    /**
     * Copy data between input and output streams
     * @param fromFile Input stream to copy
     * @param toFile Output stream to copy to
     * @throws IOException If reading, writing or closing the streams fails
     */
    public static void copyStream(InputStream fromFile, OutputStream toFile) throws IOException{
        try {
            byte[] buffer = new byte[1024];
            int lengthRead;
            while ((lengthRead = fromFile.read(buffer)) > 0) {
                toFile.write(buffer, 0, lengthRead);

            }
        } catch (IOException ED) {
            ED.printStackTrace();
            // Rethrown after printing so downloadFile treats the copy as a failed download.
            throw ED;
        } finally {
            try {
                if (toFile != null) {
                    // Flush and then close the output stream.
                    try {
                        toFile.flush();
                    } catch (Exception ED) {
                        ED.printStackTrace();
                    } finally {
                        // Close runs even when flush throws, and the outer finally closes the
                        // input even if this close throws.
                        toFile.close();
                    }
                }
            } finally {
                // Always close the input stream as well.
                if (fromFile != null) {
                    fromFile.close();
                }
            }
        }
    }
}
