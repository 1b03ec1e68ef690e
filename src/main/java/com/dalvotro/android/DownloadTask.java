package com.dalvotro.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalvotro.inspector_core.R;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each URL argument into downloadDir, naming the file after the URL's last path segment.
 * The result is null on success or cancel, or otherwise an error message.
 */
public class DownloadTask extends AsyncTask <String, Object, String>
{
	private Context context;
	private PowerManager.WakeLock mWakeLock;
	private ProgressDialog progressDialog;
	
	String downloadDir;
	
	public DownloadTask(Context context, String downloadDir) {
		this.context = context;
		this.downloadDir = downloadDir;
		// Guarantees a trailing separator so file names can be appended directly.
		if (!this.downloadDir.endsWith(File.separator)) {
			this.downloadDir = this.downloadDir + File.separator;
		}
	}
	
	public String processDownloadedFile(String arg_url, String filename)
	{
		// override to process each downloaded file; return an error message to stop, or null to continue
		return null;
	}
	
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    // take CPU lock to prevent CPU from going off if the user 
	    // presses the power button during download
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	    mWakeLock.acquire();
	    
	    progressDialog = new ProgressDialog(context);
	    progressDialog.setTitle(R.string.app_name);
	    progressDialog.setMessage("Downloading...");
	    progressDialog.setCancelable(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            DownloadTask.this.cancel(true);
	        }
	    });
	    progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Object ... progress) {
	    super.onProgressUpdate(progress);
	    
	    // A String progress value replaces the dialog text, and an Integer is a 0-100 percentage.
	    if (progress[0] instanceof String) {
	    	progressDialog.setMessage((String)progress[0]);
	    }
	    
	    if (progress[0] instanceof Integer) {
		    // if we get here, length is known, now set indeterminate to false
		    progressDialog.setIndeterminate(false);
		    progressDialog.setMax(100);
		    progressDialog.setProgress((Integer)progress[0]);	    	
	    }
	}
	
	@Override
	protected void onPostExecute(String result) {
	    // Pairs with the acquire in onPreExecute.
	    mWakeLock.release();
	    
	    // dismiss can throw if the dialog's window is already gone, and that is ignored.
	    try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	    
	    if (result != null) {
	    	AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setMessage("Download Error: \n" + result)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	    	alertDialog.show();
	    }
	    else
	    	Toast.makeText(context, "File(s) downloaded", Toast.LENGTH_SHORT).show();
	}	
	
	@Override
	protected void onCancelled() {
	    // onPostExecute is not called for a cancelled task, so the lock and the dialog are let go here.
	    mWakeLock.release();
	    try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	@Override
	protected String doInBackground(String... sArgs) {
	    InputStream input = null;
	    OutputStream output = null;
	    HttpURLConnection connection = null;
	    String msg = null;
	    
	    try {
	    	for (String arg : sArgs) {
	    		publishProgress("Downloading..." + StringUtils.substringAfterLast(arg, "/"));
	    		
		        URL url = new URL(arg);
	    		
		        connection = (HttpURLConnection) url.openConnection();
		        connection.connect();

		        // expect HTTP 200 OK, so we don't mistakenly save error report
		        // instead of the file
		        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		        	// The first non-200 response ends the whole batch, and files saved before it
		        	// stay on disk.
		        	msg = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
		            return msg;
		        }

		        File f = new File(downloadDir + StringUtils.substringAfterLast(arg, "/"));
		        
		        // this will be useful to display download percentage
		        // might be -1: server did not report the length
		        int fileLength = connection.getContentLength();

		        // download the file
		        input = connection.getInputStream();
		        output = new FileOutputStream(f);

		        byte data[] = new byte[4096];
		        long total = 0;
		        int count;
		        while ((count = input.read(data)) != -1) {
		            // allow canceling with back button
		            if (isCancelled()) {
			            connection.disconnect();
			            // Nulled so the cleanup after the loop does not close them a second time.
			            connection = null;
		                input.close();
		                input = null;
		                output.close();
		                output = null;
		                // remove the partially downloaded file
		                f.delete();
		                
		                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
		                // this null is not reported as success.
		                return null;
		            }
		            total += count;
		            // publishing the progress....
		            if (fileLength > 0) // only if total length is known
		                publishProgress((int) (total * 100 / fileLength));
		            output.write(data, 0, count);
		        }
                // Closed before processDownloadedFile so the hook sees the complete file, and nulled
                // so the final cleanup skips it.
                if (output != null) {
		            output.close();
		            output = null;
                }

                // A non-null message from the hook stops the remaining downloads and is shown as
                // the error.
                msg = this.processDownloadedFile(arg, f.getAbsolutePath());
                if (msg != null)
                {
                	break;
                }
                
	    	}
	    } catch (Exception e) {
	    	// Any exception, including a malformed URL, ends the batch and becomes the reported
	    	// message.
	    	msg = e.toString();
	    }

	    // Closes whatever streams an exception left open.
	    try {
            if (output != null)
	            output.close();
            if (input != null)
                input.close();
        } catch (IOException ignored) {
        }

        if (connection != null)
            connection.disconnect();
	    
	    return msg;
	}
	
}
