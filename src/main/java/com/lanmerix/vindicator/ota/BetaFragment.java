/*
 * Checks a remote file for the newest beta package name, shows that version's changelog and asks
 * whether to download it. It can also download a version named by the launching intent's "file"
 * extra. Each confirmation listener builds a ProgressDialog into one of the two shared dialog
 * fields, fetches the checksum and changelog through Root shell commands, and starts a
 * DownloadTask. DownloadTask shows, advances and dismisses whichever shared dialog is non-null,
 * and records the saved name in the shared field file. For a zip, onPostExecute checks the package
 * against its .md5, then offers to write a recovery install command and reboot. The "file" extra
 * is removed once the user flashes, declines to flash or cancels a download, so a later
 * onCreateView does not prompt for it again.
 */
package com.lanmerix.vindicator.ota;

import android.annotation.SuppressLint;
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

public class BetaFragment extends Fragment {
	public static String getTabTag() {
		return "Beta";
	}

	/**
	 * Wraps the value in single quotes so the shell sees one literal word, turning each embedded
	 * quote into '\'' (close, escaped quote, reopen): it's becomes 'it'\''s'. String.valueOf makes
	 * a null argument the text "null" instead of throwing.
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
	

	/**
	 * Set by the intent-driven download listeners, while mmProgressDialog is set by the
	 * button-driven checks; DownloadTask drives whichever of the two is non-null, so both stay as
	 * fields between downloads.
	 */
	ProgressDialog mProgressDialog;
	ProgressDialog mmProgressDialog; 
	/**
	 * Last-segment name of the URL DownloadTask is saving; onPostExecute builds the .md5 paths
	 * from it, so it must be set by doInBackground before the zip branch runs.
	 */
	String file = "";
	
	/**
	 * When the activity was started with a non-empty "file" extra, the "b" extra must also be
	 * present, since contains is called on it directly; only a "b" containing "Beta" triggers the
	 * changelog and download prompt.
	 */
	@SuppressLint("SdCardPath")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.beta, container, false);
		((Button) rootView.findViewById(R.id.updateButton)).setOnClickListener(new UpdateButtonListener());
		final ChangelogDownloadListener changelogDownloadListener = new ChangelogDownloadListener();
		
		if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("file")) 
				&& getActivity().getIntent().getStringExtra("b").contains("Beta")) {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.changelog);
			final TextView tv = (TextView)dialog.findViewById(R.id.changes);
			// Line breaks and outer spaces are stripped so the name forms clean URLs and file
			// names, e.g. "rom-1.zip\r\n" becomes "rom-1.zip".
			final String version = getActivity().getIntent().getStringExtra("file").replaceAll("\n", "").replaceAll("\r", "").trim();
			tv.setEnabled(false);
			Root.runCommand("cd "+"/data/data/com.lanmerix.vindicator.ota/files/");
			Root.runCommand("wget "+"http://www.updates.example/gcm/"+"latest.txt");
			// The version comes from the intent, so it is quoted as a single shell word inside the
			// URL.
			Root.runCommand("wget "+shellQuote("http://www.updates.example/xileforce/"+"Changelog/Beta/"+version+".changelog"));
			Root.runCommand("wget "+shellQuote("http://www.updates.example/xileforce/"+"MD5/Beta/"+version+".md5"));
			dialog.setTitle("Changelog for "+version);
		
			// The changelog is read back from the file fetched just above, so the fetch must come
			// first; the TextView was disabled so the text is shown but not interactive.
			tv.setText(Root.runCommandUnsafe("cat "+shellQuote(version+".changelog")));
			final Button dismiss = (Button)dialog.findViewById(R.id.dismiss);
			dismiss.setOnClickListener(new DismissListener(dialog));
			// Both buttons share one listener that switches on which button; setCancelable(false)
			// forces an explicit Yes or No.
			new AlertDialog.Builder(getActivity()).setMessage("Do you want to download?")
			.setPositiveButton("Yes", changelogDownloadListener).setNegativeButton("No", changelogDownloadListener).setCancelable(false).show();
			// Shown after the prompt so the changelog opens above it; its own dismiss button
			// closes it without answering the prompt.
			dialog.show();
		}
		return rootView;
	}
	
	/**
	 * Streams one URL into the shared-storage download folder on a background thread, keeping a
	 * partial wake lock from onPreExecute to onPostExecute. The result string tells onPostExecute
	 * what happened: an error message, "zip" for a finished zip, or null for any other finished
	 * file.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Used for the PowerManager lookup and for the result toasts.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sURL) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first argument is used; each task downloads exactly one URL.
                URL url = new URL(sURL[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // The saved name is the text after the last '/', with CR and LF removed because
                // version names may carry line endings from a downloaded text file:
                // ".../Beta/rom-1.zip\n" saves as "rom-1.zip".
                String[] urlParts = sURL[0].split("/");
                output = new FileOutputStream("/sdcard/Vindicator/" + urlParts[urlParts.length -1].replace("\r", "").replace("\n", ""));
                // Kept in the shared field so onPostExecute can locate "<name>.md5" for the same
                // file.
                file = urlParts[urlParts.length -1].replace("\r", "").replace("\n", "");
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure deletes the partly written file only if the output stream was
                // opened, and the exception text becomes the result shown as a download error.
                if (output != null)
                    new File("/sdcard/Vindicator/" + file).delete();
                return e.toString();
            } finally {
                // Stream close errors are ignored, and the connection is disconnected on every
                // path, including the early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // The ".zip" test is on the whole URL, so a version name without ".zip" downloads
            // without any MD5 check or flash prompt.
            return sURL[0].contains(".zip")?"zip":null;
        }
        
        /**
         * Yes echoes an install line naming the package, from the "file" extra or else from the
         * output of cat latest.txt, into the recovery command script, then reboots to recovery. No
         * shows the popup layout and clears the extra.
         */
        class FlashListener implements DialogInterface.OnClickListener {
    		@SuppressLint("SdCardPath")
    		@Override
    		public void onClick(DialogInterface dialogInterface, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
    				// The install line is quoted as one word so the shell passes it whole to echo,
    				// while the redirection target stays outside the quotes.
    				Root.runCommand("echo "+shellQuote("install /sdcard/Vindicator/"+(getActivity().getIntent().getStringExtra("file")!=null
    				?getActivity().getIntent().getStringExtra("file")
    				:Root.runCommand("cat latest.txt")))+" > " + "/cache/recovery/openrecoveryscript");
    				Root.runCommand("reboot recovery");
    				
    				getActivity().getIntent().removeExtra("file");
    				break;

    			case DialogInterface.BUTTON_NEGATIVE:
    				final Dialog dialog = new Dialog(getActivity());
    	    		dialog.setContentView(R.layout.popup);
    	    		getActivity().getIntent().removeExtra("file");
    	    		dialog.setTitle("In order to flash...");
    	    		dialog.show();
    				break;
    			}
    		}
    	}
        
        /**
         * Same as FlashListener, except the fallback name is read from latest.txt by absolute path
         * in the app's files folder; this is the listener onPostExecute attaches to the flash
         * prompt.
         */
        class ZipFlashListener implements DialogInterface.OnClickListener {
    		@SuppressLint("SdCardPath")
    		@Override
    		public void onClick(DialogInterface dialogInterface, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
    				Root.runCommand("echo "+shellQuote("install /sdcard/Vindicator/"+(getActivity().getIntent().getStringExtra("file")!=null
    				?getActivity().getIntent().getStringExtra("file")
    				:Root.runCommand("cat "+"/data/data/com.lanmerix.vindicator.ota/files/"+"latest.txt")))+" > " + "/cache/recovery/openrecoveryscript");
    				Root.runCommand("reboot recovery");
    				
    				getActivity().getIntent().removeExtra("file");
    				break;

    			case DialogInterface.BUTTON_NEGATIVE:
    				final Dialog dialog = new Dialog(getActivity());
    	    		dialog.setContentView(R.layout.popup);
    	    		getActivity().getIntent().removeExtra("file");
    	    		dialog.setTitle("In order to flash...");
    	    		dialog.show();
    				break;
    			}
    		}
    	}

        /**
         * Runs on the UI thread before doInBackground; the partial wake lock keeps the CPU running
         * if the screen is turned off mid-download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user 
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            if (mProgressDialog != null) {
    			mProgressDialog.show();
            }
            if (mmProgressDialog != null) {
            	mmProgressDialog.show();
            }
        }

        /**
         * Only reached when the server gave a content length, so the dialogs switch from
         * indeterminate to a 0 to 100 bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            if (mProgressDialog != null) {
    			mProgressDialog.setIndeterminate(false);
    			mProgressDialog.setMax(100);
    			mProgressDialog.setProgress(progress[0]);
            }
            if (mmProgressDialog != null) {
            	mmProgressDialog.setIndeterminate(false);
            	mmProgressDialog.setMax(100);
            	mmProgressDialog.setProgress(progress[0]);
            }
        }

        /**
         * Releases the wake lock and closes the dialogs, then reports the result. For a zip it
         * copies the .md5 from the app's files folder next to the package and checks it. On a
         * mismatch it deletes the package and both .md5 copies and returns without the flash
         * prompt. On a match it removes the copied .md5 and asks whether to flash.
         */
        @SuppressLint("SdCardPath")
		@Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            if (mProgressDialog != null) {
            	mProgressDialog.dismiss();
            	
            }
            
            if (mmProgressDialog != null) {
            	mmProgressDialog.dismiss();
            }
            // A "zip" result is also a success, so only other non-null results count as errors.
            if (result != null && result != "zip") {
                Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,"File downloaded", Toast.LENGTH_SHORT).show();
            }
        	
            if (result == "zip") {
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	ZipFlashListener listener = new ZipFlashListener();
            	Root.runCommand("cp "+shellQuote("/data/data/com.lanmerix.vindicator.ota/files/"+file+".md5")+" "+"/sdcard/Vindicator/");
            	Root.runCommand("cd "+"/sdcard/Vindicator/");
        		// A pass requires the checker's output to contain "OK"; any other output,
        		// including empty output, is treated as a mismatch.
        		if (!Root.runCommand("md5sum -c "+shellQuote("/sdcard/Vindicator/"+file+".md5")).contains("OK")) {
        			Toast.makeText(getActivity(),"MD5 Error, please try again!", Toast.LENGTH_LONG).show();
        			// The removals are chained with &&, so each runs only if the previous one
        			// succeeded.
        			Root.runCommand("rm "+shellQuote("/sdcard/Vindicator/"+file)+" && rm "+shellQuote("/data/data/com.lanmerix.vindicator.ota/files/"+file+".md5")
        					+" && rm "+shellQuote("/sdcard/Vindicator/"+file+".md5"));
        			return;
        		} else {
        			Toast.makeText(getActivity(),"MD5 Match!", Toast.LENGTH_LONG).show();
        		}
        		Root.runCommand("rm "+shellQuote("/sdcard/Vindicator/"+file+".md5"));
        		builder.setMessage("Do you want to flash?\nNote: This will reboot you.").setPositiveButton("Yes", listener)
        			.setNegativeButton("No", listener).show();
            }
        }
        
        
    }
	
	/**
	 * Refreshes latest.txt in the app's files folder, reads the version name from it and fetches
	 * its changelog. A file with that name already in the download folder means "No Update!";
	 * otherwise it shows the changelog and a download prompt.
	 */
	class UpdateButtonListener implements View.OnClickListener {
		@SuppressLint("SdCardPath")
		@Override
		public void onClick(View v) {
			mmProgressDialog = new ProgressDialog(getActivity());
			mmProgressDialog.setMessage("Downloading...");
			mmProgressDialog.setIndeterminate(true);
			mmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mmProgressDialog.setCancelable(false);
			final DownloadTask downloadTask = new DownloadTask(getActivity());
			// The old latest.txt is removed first, so the cat below cannot return the previous
			// version if the fetch fails.
			Root.runCommand("rm "+"/data/data/com.lanmerix.vindicator.ota/files/"+"latest.txt");
			Root.runCommand("cd "+"/data/data/com.lanmerix.vindicator.ota/files/"+" && wget "+"http://www.updates.example/gcm/"+"latest.txt");
			final String latest = Root.runCommand("cat "+"/data/data/com.lanmerix.vindicator.ota/files/"+"latest.txt");
			Root.runCommand("wget "+shellQuote("http://www.updates.example/xileforce/"+"Changelog/Beta/"+latest+".changelog"));
			final String filePath = "/sdcard/Vindicator/" + latest;

			File file = new File(filePath);

			// Only the existence of a file with that name is checked; the version is not compared
			// with anything installed.
			if (!file.exists()) {
				UpdateConfirmListener confirm = new UpdateConfirmListener(latest, downloadTask); 
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.changelog);
				final TextView tv = (TextView)dialog.findViewById(R.id.changes);
				tv.setEnabled(false);
				tv.setText(Root.runCommandUnsafe("cat "+shellQuote(latest+".changelog")));
				dialog.setTitle("Changelog for "+latest);
				final Button dismiss = (Button)dialog.findViewById(R.id.dismiss);
				dismiss.setOnClickListener(new DismissListener(dialog));
				builder.setMessage("Update Found. Do you want to download?")
				.setPositiveButton("Yes", confirm).setNegativeButton("No", confirm).setCancelable(false).show();
				dialog.show();
			} else {
				Toast.makeText(getActivity(), "No Update!", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Yes fetches the version's .md5 into the shell's current folder and starts a new
		 * DownloadTask for the package URL; No does nothing.
		 */
		class UpdateConfirmListener implements DialogInterface.OnClickListener {
			String latestVersion;
			private final DownloadTask downloadTask;

			UpdateConfirmListener(String latestVersion, DownloadTask downloadTask) {
				this.latestVersion = latestVersion;
				this.downloadTask = downloadTask;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Root.runCommand("wget "+shellQuote("http://www.updates.example/xileforce/"+"MD5/Beta/"+latestVersion+".md5"));
					DownloadTask downloadTask = new DownloadTask(getActivity());
					downloadTask.execute("http://www.updates.example/xileforce/"+"Beta/"+latestVersion);
					mmProgressDialog.setOnCancelListener(new CancelTaskListener(this.downloadTask));
					mmProgressDialog.setOnCancelListener(new CancelAndClearListener(this.downloadTask));
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
			
			/**
			 * Drops the "file" extra so a recreated fragment does not prompt for that version
			 * again, then cancels the task with interruption.
			 */
			class CancelAndClearListener implements DialogInterface.OnCancelListener {
				private final DownloadTask downloadTask;
				
				CancelAndClearListener(DownloadTask downloadTask) {
					this.downloadTask = downloadTask;
				}
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().getIntent().removeExtra("file");
					this.downloadTask.cancel(true);
				}
			}
			
			/**
			 * Cancels the task with interruption and leaves the intent extras unchanged.
			 */
			class CancelTaskListener implements DialogInterface.OnCancelListener {
				private final DownloadTask downloadTask;
				public CancelTaskListener(DownloadTask downloadTask) {
					this.downloadTask = downloadTask;
				}
				@Override
				public void onCancel(DialogInterface dialog) {
					this.downloadTask.cancel(true);
				}
			}
		}
	}

	/**
	 * Yes builds mProgressDialog, fetches the .md5 and changelog into the download folder, then
	 * downloads the version from the "file" extra, or from latest.txt when that extra is null.
	 */
	class IntentDownloadListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			
			case DialogInterface.BUTTON_POSITIVE:
				
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage("Downloading...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				final DownloadTask downloadTask = new DownloadTask(getActivity());
				Root.runCommand("cd /sdcard/Vindicator && wget "+shellQuote("http://www.updates.example/xileforce/MD5/Beta/"
						+(getActivity().getIntent().getStringExtra("file")!=null
						?getActivity().getIntent().getStringExtra("file")
						:Root.runCommand("cat latest.txt"))
						+".md5")+" && wget "+shellQuote("http://www.updates.example/xileforce/Changelog/Beta/"
						+getActivity().getIntent().getStringExtra("file")+".changelog"));
				downloadTask.execute("http://www.updates.example/xileforce/Beta/"
						+(getActivity().getIntent().getStringExtra("file")!=null
						?getActivity().getIntent().getStringExtra("file")
						:Root.runCommand("cat latest.txt")));
				
				// Cancelling the progress dialog clears the extra and stops this specific task.
				mProgressDialog.setOnCancelListener(new CancelAndClearListener(downloadTask));
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
		class CancelAndClearListener implements DialogInterface.OnCancelListener {
			private final DownloadTask downloadTask;

			CancelAndClearListener(DownloadTask downloadTask) {
				this.downloadTask = downloadTask;
			}
			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().getIntent().removeExtra("file");
				this.downloadTask.cancel(true);
			}
		}
	}
	
	/**
	 * Handles the prompt built in onCreateView. Yes fetches the .md5 and changelog into the app's
	 * files folder, which is where onPostExecute copies the .md5 from, then downloads the same
	 * version. For "rom-1.zip" the URL ends in rom-1.zip, so file becomes "rom-1.zip" and
	 * onPostExecute looks for "rom-1.zip.md5".
	 */
	class ChangelogDownloadListener implements DialogInterface.OnClickListener {
		@SuppressLint("SdCardPath")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			
			case DialogInterface.BUTTON_POSITIVE:
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage("Downloading...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				// This prompt is offered only when onCreateView saw a non-empty extra, and the
				// name is cleaned the same way so it matches the file fetched there.
				final String version = getActivity().getIntent().getStringExtra("file").replaceAll("\n", "").replaceAll("\r", "").trim();
				final DownloadTask downloadTask = new DownloadTask(getActivity());
				Root.runCommand("cd "+"/data/data/com.lanmerix.vindicator.ota/files/"+" && wget "+shellQuote("http://www.updates.example/xileforce/"+"MD5/Beta/"+version
						+".md5")+" && wget "+shellQuote("http://www.updates.example/xileforce/"+"Changelog/Beta/"+version+".changelog"));						
				downloadTask.execute("http://www.updates.example/xileforce/"+"Beta/"+version);
				
				mProgressDialog.setOnCancelListener(new CancelAndClearListener(downloadTask));
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
		/**
		 * Cancelling clears the extra so onCreateView does not prompt again, then interrupts the
		 * download.
		 */
		class CancelAndClearListener implements DialogInterface.OnCancelListener {
			private final DownloadTask downloadTask;

			CancelAndClearListener(DownloadTask downloadTask) {
				this.downloadTask = downloadTask;
			}
			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().getIntent().removeExtra("file");
				this.downloadTask.cancel(true);
			}
		}
	}
	
	/**
	 * Same check as UpdateButtonListener, but latest.txt is fetched into the download folder and
	 * the version is re-read with cat each time it is needed; this progress dialog can be
	 * cancelled with the back button.
	 */
	class ManualCheckListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mmProgressDialog = new ProgressDialog(getActivity());
			mmProgressDialog.setMessage("Downloading...");
			mmProgressDialog.setIndeterminate(true);
			mmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mmProgressDialog.setCancelable(true);
			final DownloadTask downloadTask = new DownloadTask(getActivity());
			Root.runCommand("rm latest.txt");
			Root.runCommand("cd /sdcard/Vindicator && wget http://www.updates.example/gcm/latest.txt");
			Root.runCommand("wget "+shellQuote("http://www.updates.example/xileforce/Changelog/Beta/"+Root.runCommand("cat latest.txt")+".changelog"));
			// The name checked for an existing download is read from latest.txt by its absolute
			// path in the download folder.
			final String filePath = "/sdcard/Vindicator/" + Root.runCommand("cat /sdcard/Vindicator/latest.txt");

			File file = new File(filePath);

			if (!file.exists()) {
				UpdateConfirmListener confirm = new UpdateConfirmListener(downloadTask); 
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.changelog);
				final TextView tv = (TextView)dialog.findViewById(R.id.changes);
				tv.setEnabled(false);
				tv.setText(Root.runCommand("cat "+shellQuote(Root.runCommand("cat latest.txt")+".changelog")));
				
				builder.setMessage("Update Found. Do you want to download?")
				.setPositiveButton("Yes", confirm).setNegativeButton("No", confirm).setCancelable(false).show();
				dialog.show();
			} else {
				Toast.makeText(getActivity(), "No Update!", Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Re-reads the version from latest.txt for both the .md5 fetch and the download, since no
		 * version is stored in this listener.
		 */
		class UpdateConfirmListener implements DialogInterface.OnClickListener {
			private final DownloadTask downloadTask;

			UpdateConfirmListener(DownloadTask downloadTask) {
				this.downloadTask = downloadTask;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Root.runCommand("wget "+shellQuote("www.updates.example/xileforce/MD5/Beta/"+Root.runCommand("cat latest.txt")+".md5"));
					DownloadTask downloadTask = new DownloadTask(getActivity());
					downloadTask.execute("http://www.updates.example/xileforce/Beta/"+Root.runCommand("cat latest.txt"));
					mmProgressDialog.setOnCancelListener(new CancelTaskListener(this.downloadTask));
					mmProgressDialog.setOnCancelListener(new CancelAndClearListener(this.downloadTask));
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
			
			/**
			 * Clears the "file" extra, then interrupts the download held by this listener.
			 */
			class CancelAndClearListener implements DialogInterface.OnCancelListener {
				private final DownloadTask downloadTask;
				
				CancelAndClearListener(DownloadTask downloadTask) {
					this.downloadTask = downloadTask;
				}
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().getIntent().removeExtra("file");
					this.downloadTask.cancel(true);
				}
			}
			
			/**
			 * Interrupts the download held by this listener without touching the intent.
			 */
			class CancelTaskListener implements DialogInterface.OnCancelListener {
				private final DownloadTask downloadTask;
				public CancelTaskListener(DownloadTask downloadTask) {
					this.downloadTask = downloadTask;
				}
				@Override
				public void onCancel(DialogInterface dialog) {
					this.downloadTask.cancel(true);
				}
			}
		}
	}

	/**
	 * Closes the changelog dialog from its own button, separate from the Yes/No prompt, so reading
	 * the changelog does not answer the download question.
	 */
	class DismissListener implements View.OnClickListener {
		private final Dialog dialog;
		
		DismissListener(Dialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}
}
