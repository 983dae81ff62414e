/*
 * Shows the release tab and drives downloading, checking and flashing release builds through shell
 * commands passed to Root.runCommand. When the launching intent carries a "file" extra and its "b"
 * extra contains "Release", onCreateView fetches that version's checksum and changelog, shows the
 * changelog and asks whether to download. The update button instead fetches latestRel.txt, reads a
 * version name from it, and offers a download only when that file is not yet in STORAGE_DIR. Every
 * download runs through DownloadTask, which streams the URL into STORAGE_DIR, drives whichever of
 * the two shared progress dialogs is set and, for a .zip, checks the MD5 and offers to queue an
 * install and reboot. The field file, both progress dialogs and the intent's "file" extra are the
 * state these inner classes share.
 */
package com.lanmerix.vindicator.ota;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReleaseFragment extends Fragment {

    /**
     * Directory from which onPostExecute copies the version's .md5 file; several commands change
     * into it before fetching.
     */
    static final String INSTALL_DIR = "/data/data/com.lanmerix.vindicator.ota/files/";
    /**
     * Downloads are saved here under the URL's last path segment, and the update check tests for
     * the version's file here.
     */
    static final String STORAGE_DIR = "/sdcard/Vindicator/";
    static final String RECOVERY_DIR = "/cache/recovery/";
    /**
     * Base prefix for release files, checksums (under MD5/Release/) and changelogs (under
     * Changelog/Release/); the version name is appended with no separator.
     */
    static final String WEBLINK = ApplicationConstants.SERVER_FILES;
    /**
     * Base prefix from which latestRel.txt is fetched.
     */
    static final String GCMLINK = ApplicationConstants.SERVER_AUTH;

    /**
     * Name of the file being downloaded. DownloadTask.doInBackground sets it from the URL's last
     * segment with CR and LF removed, and onPostExecute builds the zip and checksum paths from it,
     * so it only holds a real name once a download has reached the streaming stage.
     */
    String file = "";
    /**
     * Progress dialog for the changelog-prompt and release-yes flows. DownloadTask shows, updates
     * and dismisses it whenever it is non-null.
     */
    ProgressDialog mProgressDialog;
    /**
     * Progress dialog for the update-button flows. Because DownloadTask acts on both dialogs
     * whenever they are non-null, a dialog left over from an earlier flow is shown and dismissed
     * along with this one.
     */
    ProgressDialog mmProgressDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ReleaseFragment () {
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.beta, container, false);
        
        Button updateButton = (Button) rootView.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new UpdateButtonListener());
        // One listener serves both Yes and No. Only BUTTON_POSITIVE does anything, so No simply
        // closes the alert.
        Dialog.OnClickListener promptListener = new ChangelogPromptListener();
        
        // The changelog flow runs only when "file" is non-empty and "b" contains "Release". Once
        // "file" is set, "b" must also be present, because contains is called on it directly.
        // Example: file "v2.zip\r\n" with b "Release" enters the block.
        if(!TextUtils.isEmpty(this.getActivity().getIntent().getStringExtra("file")) && this.getActivity().getIntent().getStringExtra("b").contains("Release")) {
          final Dialog dialog = new Dialog(this.getActivity());
          dialog.setContentView(R.layout.changelog);
          String version = this.getActivity().getIntent().getStringExtra("file");
          // The extra may carry line endings, which would break the URLs and file names built from
          // it. CR and LF are removed and then whitespace trimmed, so " v2.zip\r\n" becomes
          // "v2.zip".
          version = version.replaceAll("\n", "");
          version = version.replaceAll("\r", "");
          version = version.trim();
          TextView text = (TextView) dialog.findViewById(R.id.changes);
          // Disabled so the changelog text is display-only.
          text.setEnabled(false);
          
          Root.runCommand("cd " + INSTALL_DIR);
          // Fetches the latest-version pointer, then this version's checksum and changelog. Values
          // built from the version go through shellQuote, so spaces or quotes in the name stay
          // inside a single argument.
          Root.runCommand("wget " + GCMLINK + "latestRel.txt");
          Root.runCommand("wget " + shellQuote(WEBLINK + "MD5/Release/" + version + ".md5"));
          Root.runCommand("wget " + shellQuote(WEBLINK + "Changelog/Release/" + version + ".changelog"));
          // The command output, the changelog text, becomes the dialog body.
          text.setText(Root.runCommandUnsafe("cat " + shellQuote(version + ".changelog")));
          dialog.setTitle("Changelog for " + version);
          Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
          dismiss.setOnClickListener(new DismissDialogListener(dialog));
          // Not cancellable, so the back key cannot close the prompt without a Yes or No answer.
          new AlertDialog.Builder(this.getActivity()).setMessage("Do you want to download?")
          .setPositiveButton("Yes", promptListener)
          .setNegativeButton("No", promptListener)
          .setCancelable(false)
          .show();
          dialog.show();
        }
        
        return rootView;
    }
    
    public static String getTabTag() {
        // Tag for this tab. It is the same text that onCreateView looks for in the "b" extra.
        return "Release";
    }

    /**
     * Wraps the value in single quotes for a POSIX shell and turns each embedded quote into '\''
     * (close, escaped quote, reopen). Example: it's becomes 'it'\''s'. A null value throws
     * NullPointerException.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    /**
     * Closes the changelog dialog from its own dismiss button. It holds the dialog because the
     * click callback receives only the button view.
     */
    class DismissDialogListener implements View.OnClickListener {
        private final Dialog dia;
        public void onClick(View view) {
            dia.dismiss();    
        }
        DismissDialogListener(final Dialog dialog) {
            dia = dialog;
        }
    }
    
    /**
     * Yes handler for a release download. It takes the version from the "file" extra, or from the
     * output of cat latestRel.txt when the extra is absent.
     */
    class ReleaseYesListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The dialog is assigned before execute so that onPreExecute finds and shows
                    // it.
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage("Downloading...");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Cancellable, and the cancel is routed to ReleaseCancelListener, which also
                    // stops the task.
                    mProgressDialog.setCancelable(true);

                    DownloadTask downloadTask = new DownloadTask(getActivity());
                    Root.runCommand("cd /sdcard/Vindicator && wget " + shellQuote(WEBLINK + "MD5/Release/" + getActivity().getIntent().getStringExtra("file") + ".md5"));
                    String file = getActivity().getIntent().getStringExtra("file") == null ? Root.runCommand("cat latestRel.txt") : getActivity().getIntent().getStringExtra("file");
                    // The URL's last segment is the version name, which DownloadTask also uses as
                    // the saved file name.
                    downloadTask.execute(WEBLINK + "Release/" + file);
                    mProgressDialog.setOnCancelListener(new ReleaseCancelListener(downloadTask));
                    break;
            }
        }
        
        /**
         * Clears the "file" extra so later steps fall back to latestRel.txt, then calls
         * cancel(true), which interrupts the worker. doInBackground checks isCancelled between
         * reads and returns null.
         */
        class ReleaseCancelListener implements DialogInterface.OnCancelListener {
            private final DownloadTask downloadTask;
            public void onCancel(final DialogInterface dialog) {
                getActivity().getIntent().removeExtra("file");
                downloadTask.cancel(true);
            }
            
            ReleaseCancelListener(DownloadTask task) {
            	downloadTask = task;
            }
        }
    }
    
    /**
     * Yes handler for the prompt shown by onCreateView. It cleans the raw extra the same way
     * onCreateView does, because the intent still holds the unclean value.
     */
    class ChangelogPromptListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage("Downloading...");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancellable, so the back key cannot stop this download.
                mProgressDialog.setCancelable(false);
                DownloadTask downloadTask = new DownloadTask(getActivity());
                String targetVersion = getActivity().getIntent().getStringExtra("file").replaceAll("\n", "");
                targetVersion = targetVersion.replaceAll("\r", "");
                targetVersion = targetVersion.trim();
                // Fetches the checksum and changelog for the cleaned version. onPostExecute later
                // copies the .md5 from INSTALL_DIR beside the download.
                Root.runCommand("wget " + shellQuote(WEBLINK + "MD5/Release/" + targetVersion + ".md5"));
                Root.runCommand("cd " + INSTALL_DIR + " && wget " + shellQuote(WEBLINK + "Changelog/Release/" + targetVersion + ".changelog"));
                downloadTask.execute(WEBLINK + "Release/" + targetVersion);
                mProgressDialog.setOnCancelListener(new ChangelogCancelListener(downloadTask));
                break;
            }
        }
        
        /**
         * Clears the "file" extra and cancels the task with interruption.
         */
        class ChangelogCancelListener implements DialogInterface.OnCancelListener {
            private final DownloadTask downloadTask;
            public void onCancel(final DialogInterface dialog) {
                getActivity().getIntent().removeExtra("file");
                downloadTask.cancel(true);
            }
            
            ChangelogCancelListener(DownloadTask task) {
            	downloadTask = task;
            }
        }
    }
    
    /**
     * Checks for a newer release. It removes the old latestRel.txt, fetches a fresh copy, reads
     * the version name from it and downloads that version's changelog.
     */
    class UpdateButtonListener implements View.OnClickListener {
        public void onClick(View view) {

            mmProgressDialog = new ProgressDialog(getActivity());
            mmProgressDialog.setMessage("Downloading...");
            mmProgressDialog.setIndeterminate(true);
            mmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mmProgressDialog.setCancelable(false);

            final DownloadTask downloadTask = new DownloadTask(getActivity());
            // Removed first so that the fresh copy is saved under the same name and the name read
            // below is the new one.
            Root.runCommand("rm " + INSTALL_DIR + "latestRel.txt");
            Root.runCommand("cd " + INSTALL_DIR + " && wget " + GCMLINK + "latestRel.txt");
            // The output is the version name used in every later path and URL. It is not trimmed
            // here, while DownloadTask strips CR and LF from the saved name.
            final String latestVersion = Root.runCommand("cat latestRel.txt");
            Root.runCommand("wget " + shellQuote(WEBLINK + "Changelog/Release/" + latestVersion + ".changelog"));
            // The presence of this file is the only test for "up to date". If
            // /sdcard/Vindicator/<version> exists, only the "No Update!" toast appears.
            String filePath = "/sdcard/Vindicator/" + latestVersion;
            File f = new File(filePath);

            // An update is offered only when the latest build isn't on the sdcard yet
            if(!f.exists()) {
                // The listener captures the version and the task built above.
                Dialog.OnClickListener confirm = new VersionConfirmListener(latestVersion, downloadTask);
                Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.changelog);
                TextView text = (TextView) dialog.findViewById(R.id.changes);
                text.setEnabled(false);
                text.setText(Root.runCommandUnsafe("cat " + shellQuote(latestVersion + ".changelog")));
                dialog.setTitle("Changelog for " + latestVersion);
                Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
                dismiss.setOnClickListener(new DismissListener(dialog));
                // Not cancellable, so the user must answer Yes or No.
                new AlertDialog.Builder(getActivity()).setMessage("Update Found. Do you want to download?")
                .setPositiveButton("Yes", confirm)
                .setNegativeButton("No", confirm)
                .setCancelable(false)
                .show();
                dialog.show();
            }
            
            else {
                Toast.makeText(getActivity(), "No Update!", Toast.LENGTH_LONG).show();
            }
        }
        
        /**
         * Closes the changelog dialog from its dismiss button, holding the dialog reference for
         * the click callback.
         */
        class DismissListener implements View.OnClickListener {
            private final Dialog dia;
            public void onClick(View view) {
                dia.dismiss();  
            }
            DismissListener(final Dialog dialog) {
                dia = dialog;
            }
        }
        
        /**
         * On Yes, fetches the checksum for the captured version and starts a DownloadTask that
         * saves it to STORAGE_DIR and, for a .zip, moves on to verification.
         */
        class VersionConfirmListener implements DialogInterface.OnClickListener {
            private final String latestVersion;
            private final DownloadTask downloadTask;
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Root.runCommand("wget " + shellQuote(WEBLINK + "MD5/Release/" + latestVersion + ".md5"));
                    DownloadTask task = new DownloadTask(getActivity());
                    task.execute(WEBLINK + "Release/" + latestVersion);
                    mmProgressDialog.setOnCancelListener(new VersionCancelListener(downloadTask));
                    mmProgressDialog.setOnCancelListener(new VersionClearCancelListener(downloadTask));
                    break;
                }
            }
            
            VersionConfirmListener(String version, DownloadTask task) {
                latestVersion = version;
                downloadTask = task;
            }
            
            /**
             * Cancels the task with interruption and leaves the intent untouched.
             */
            class VersionCancelListener implements DialogInterface.OnCancelListener {
                private final DownloadTask downloadTask;
                public void onCancel(final DialogInterface dialog) {
                    downloadTask.cancel(true);
                }
                
                VersionCancelListener(DownloadTask task) {
                    downloadTask = task;
                }
            }
            
            /**
             * Clears the "file" extra so later flash steps fall back to latestRel.txt, then
             * cancels the task with interruption.
             */
            class VersionClearCancelListener implements DialogInterface.OnCancelListener {
                private final DownloadTask downloadTask;
                public void onCancel(final DialogInterface dialog) {
                    getActivity().getIntent().removeExtra("file");
                    downloadTask.cancel(true);
                }
                
                VersionClearCancelListener(DownloadTask task) {
                	downloadTask = task;
                }
            }
        }
    }
    
    /**
     * Update check that works in /sdcard/Vindicator. It shows an alert only, with no changelog
     * dialog, and its progress dialog is cancellable.
     */
    class UpdateDownloadListener implements View.OnClickListener {
        public void onClick(View view) {

            mmProgressDialog = new ProgressDialog(getActivity());
            mmProgressDialog.setMessage("Downloading...");
            mmProgressDialog.setIndeterminate(true);
            mmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mmProgressDialog.setCancelable(true);

            final DownloadTask downloadTask = new DownloadTask(getActivity());
            // The steps are chained with &&, so each one runs only if the previous one succeeded.
            Root.runCommand("cd /sdcard/Vindicator && rm latestRel.txt && wget " + GCMLINK + "latestRel.txt && wget " + shellQuote(WEBLINK + "Changelog/Release/" + Root.runCommand("cat latestRel.txt") + ".changelog"));
            String filePath = "/sdcard/Vindicator/" + Root.runCommand("cat /sdcard/Vindicator/latestRel.txt");
            File f = new File(filePath);
            if(!f.exists()) {
                Dialog.OnClickListener confirm = new DownloadConfirmListener(downloadTask);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                Dialog changelog = new Dialog(getActivity().getApplicationContext());
                changelog.setContentView(R.layout.changelog);
                TextView text = (TextView) changelog.findViewById(R.id.changes);
                text.setEnabled(false);
                text.setText(Root.runCommand("cat " + shellQuote(Root.runCommand("cat latestRel.txt") + ".changelog")));
                builder.setMessage("Update Found. Do you want to download?")
                .setPositiveButton("Yes", confirm)
                .setNegativeButton("No", confirm)
                .show();
            }
            else {
                Toast.makeText(getActivity(), "No Update!", Toast.LENGTH_LONG).show();
            }
        }
        
        /**
         * On Yes, starts a download of the version named by cat latestRel.txt.
         */
        class DownloadConfirmListener implements DialogInterface.OnClickListener {
        	private final DownloadTask downloadTask;
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final DownloadTask task = new DownloadTask(getActivity());
                    task.execute(WEBLINK + "Release/" + Root.runCommand("cat latestRel.txt"));
                    mmProgressDialog.setOnCancelListener(new CancelDownloadListener(downloadTask));
                    mmProgressDialog.setOnCancelListener(new CancelAndClearListener(downloadTask));
                    break;
                }
            }
            
            DownloadConfirmListener(DownloadTask task) {
            	downloadTask = task;
            }
            
            /**
             * Cancels the task with interruption.
             */
            class CancelDownloadListener implements DialogInterface.OnCancelListener {
                private final DownloadTask downloadTask;
                public void onCancel(final DialogInterface dialog) {
                    downloadTask.cancel(true);
                }
                
                CancelDownloadListener(DownloadTask task) {
                	downloadTask = task;
                }
            }
            
            /**
             * Clears the "file" extra, then cancels the task with interruption.
             */
            class CancelAndClearListener implements DialogInterface.OnCancelListener {
                private final DownloadTask downloadTask;
                public void onCancel(final DialogInterface dialog) {
                    getActivity().getIntent().removeExtra("file");
                    downloadTask.cancel(true);
                }
                
                CancelAndClearListener(DownloadTask task) {
                	downloadTask = task;
                }
            }
        }
    }
    
    /**
     * Downloads one URL into STORAGE_DIR. Its result is an error text, null for a plain success,
     * or "zip" when the URL names a zip, and onPostExecute branches on that result.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Used for the power service and for toasts.
         */
        private Context context;
        /**
         * Partial wake lock that keeps the CPU running during the download. It is acquired in
         * onPreExecute and released in onPostExecute.
         */
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL argument is used.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 ends the task with a message such as "Server returned
                // HTTP 404 Not Found", which onPostExecute shows as a download error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // This is -1 when the server sends no length. Progress is then never published,
                // and the dialogs stay indeterminate.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                // The saved name is the last path segment with CR and LF removed, so
                // ".../Release/v2.zip\n" is written to STORAGE_DIR + "v2.zip". The same name is
                // stored in file for the checksum steps.
                String[] list = sUrl[0].split("/");
                output = new FileOutputStream(STORAGE_DIR + list[list.length - 1].replace("\r", "").replace("\n", ""));
                file = list[list.length - 1].replace("\r", "").replace("\n", "");

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads 4 KiB at a time until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {

                    // Cancellation is checked once per chunk. The task then returns null, and the
                    // partial file is left in place.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;

                    // total is a long, so total*100 cannot overflow on large files. For 1,048,576
                    // of 4,194,304 bytes this gives 25.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } 
            catch (Exception e) {
                // Once the output file has been opened, any exception deletes the partial file by
                // the name in file and returns the exception text as the error result.
                if (output != null)
                    new File(STORAGE_DIR + file).delete();
                return e.toString();
            } 
            finally {
                // Runs on every path, including the early returns. It closes both streams and
                // disconnects, and close failures are ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } 
                catch (IOException ignored) { }

                if (connection != null)
                    connection.disconnect();
            }
            // After a full download, returns "zip" when the URL contains ".zip", which triggers
            // verification and the flash prompt. Otherwise it returns null, which counts as a
            // plain success.
            return sUrl[0].contains(".zip") ? "zip" : null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            if(mProgressDialog != null)
                mProgressDialog.show();
            if(mmProgressDialog != null)
                mmProgressDialog.show();
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if(mProgressDialog != null) {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(progress[0]);
            }
            
            if(mmProgressDialog != null) {
                mmProgressDialog.setIndeterminate(false);
                mmProgressDialog.setMax(100);
                mmProgressDialog.setProgress(progress[0]);
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if(mmProgressDialog != null) {
                mmProgressDialog.dismiss();
            }
            if (result != null && result != "zip")
                Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(context,"File downloaded", Toast.LENGTH_SHORT).show();
            }
            
            if(result == "zip") {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                Dialog.OnClickListener listener = new FlashConfirmListener();
                // Verify the downloaded zip against its checksum before offering to flash it
                Root.runCommand("cp " + shellQuote(INSTALL_DIR + file + ".md5") + " " + STORAGE_DIR);
                Root.runCommand("cd " + STORAGE_DIR);
                String check = Root.runCommand("md5sum -c " + shellQuote(STORAGE_DIR + file + ".md5"));
                // Any output without "OK", including an error message, counts as a mismatch. The
                // zip and its checksum are deleted, and no flash prompt is offered.
                if(!check.contains("OK")) {
                    Toast.makeText(getActivity(), "MD5 Error, please try again!", Toast.LENGTH_LONG).show();
                    Root.runCommand("rm " + shellQuote(STORAGE_DIR + file) + " && rm " + shellQuote(STORAGE_DIR + file + ".md5") + " && rm " + shellQuote(STORAGE_DIR + file + ".md5"));
                    return;
                }
                
                else {
                    Toast.makeText(getActivity(), "MD5 Match!", Toast.LENGTH_LONG).show();
                }
                // After a match only the zip is kept, and the checksum copy is removed.
                Root.runCommand("rm " + shellQuote(STORAGE_DIR + file + ".md5"));
                
                // Offers to flash the verified zip, and the answer is handled by
                // FlashConfirmListener.
                builder.setMessage("Do you want to flash?\nNote: This will reboot you.")
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .show();
            }
        }

        class FlashCheckListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Root.runCommand("echo " + shellQuote("install /sdcard/Vindicator/" + (getActivity().getIntent().getStringExtra("file") == null ? Root.runCommand("cat latestRel.txt") : getActivity().getIntent().getStringExtra("file"))) + " > " + RECOVERY_DIR + "openrecoveryscript");
                    getActivity().getIntent().removeExtra("file");
                    getActivity().getIntent().removeExtra("file");
                    String check = Root.runCommand("md5sum -c " + shellQuote(getActivity().getIntent().getStringExtra("file") + ".md5"));
                    if(!check.contains("OK")) {
                        Toast.makeText(getActivity().getApplicationContext(), "MD5 Error, please try again!", Toast.LENGTH_LONG).show();
                        Root.runCommand("rm " + shellQuote(String.valueOf(getActivity().getIntent().getStringExtra("file"))) + " && rm " + shellQuote(getActivity().getIntent().getStringExtra("file") + ".md5"));
                    }
                    else {
                        Root.runCommand("reboot recovery");
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Dialog instructions = new Dialog(getActivity());
                    instructions.setContentView(R.layout.popup);
                    getActivity().getIntent().removeExtra("file");
                    instructions.setTitle("In order to flash...");
                    instructions.show();    
                    break;
                }
            }
        }
        
        /**
         * Yes writes an "install <path>" line into openrecoveryscript under RECOVERY_DIR and then
         * reboots into recovery. No shows a popup with flashing instructions.
         */
        class FlashConfirmListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Queue the install in the recovery script, then reboot into recovery
                    Root.runCommand("echo " + shellQuote("install /sdcard/Vindicator/" + (getActivity().getIntent().getStringExtra("file") == null ? Root.runCommand("cat " + INSTALL_DIR + "latestRel.txt") : getActivity().getIntent().getStringExtra("file"))) + " > " + RECOVERY_DIR + "openrecoveryscript");
                    Root.runCommand("reboot recovery");
                    getActivity().getIntent().removeExtra("file");
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Shows the instructions popup and clears the extra, so a later prompt falls
                    // back to latestRel.txt.
                    Dialog instructions = new Dialog(getActivity());
                    instructions.setContentView(R.layout.popup);
                    getActivity().getIntent().removeExtra("file");
                    instructions.setTitle("In order to flash...");
                    instructions.show();
                    break;
                }
            }
        }
    }
}
