/*
 * Handles an ACTION_VIEW intent whose URI uses the plain "http" scheme. It downloads the file into
 * the report storage directory under the file name from the URI path, then closes. DownloadTask
 * first checks that the target resolves inside storage, then streams the body while showing
 * progress in a cancelable dialog and holding a partial wake lock. Compressed report or template
 * packages are then extracted into storage and deleted. A null result means success; a non-null
 * string is the error shown in a toast.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.FileUtils;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

public class DownloadActivity extends Activity {

	String action;
	String mime_type;
	Set<String> categories;
	String pathReportsStorage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathReportsStorage = InspectorUtils.getStoragePath(this);
		Intent intent = this.getIntent();
		action = intent.getAction();
		mime_type = intent.getType();
		categories = intent.getCategories();

		if (action.contentEquals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			// The switch has only a default branch, so every file type takes the same path. Only
			// the exact scheme "http" starts a download; other schemes start none.
			switch (InspectorUtils.reportFileType(uri)) {
			default: {
				if (uri.getScheme().contentEquals("http")) {
					DownloadTask downloadTask = new DownloadTask(this);
					downloadTask.execute(uri.toString(), pathReportsStorage
							+ File.separator + FileUtils.fullfilename(uri.getPath()));
				}
			}
			}

		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * A separator is appended to the base so that, for a base "/data/reports", a sibling such as
	 * "/data/reports2/x" does not pass the prefix test.
	 */
	private boolean isInsideStorage(File file) throws IOException {
		String base = new File(pathReportsStorage).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Takes the URL and the target path as parameters, reports progress as a percentage, and
	 * returns null or an error message.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock mWakeLock;
		private ProgressDialog progressDialog;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to keep the CPU running during the download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off. It is released in
			// onPostExecute, or in onCancelled when the task is cancelled.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			progressDialog = new ProgressDialog(DownloadActivity.this);
			progressDialog.setTitle(R.string.app_name);
			progressDialog.setMessage("Downloading...");
			// Cancelling the dialog cancels the task with interruption. The copy loop checks
			// isCancelled on each chunk.
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							DownloadTask.this.cancel(true);

						}
					});
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The first progress update switches the dialog to a 0-100 bar. Without updates, for
			// an unknown length, it keeps its initial state.
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			try {
				progressDialog.dismiss();
			} catch (Exception e) {

			}
			if (result != null) {
				Toast.makeText(context, "Download error: " + result,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT)
						.show();
			}
			DownloadActivity.this.finish();
		}

		@Override
		protected void onCancelled() {
			// onPostExecute is not called for a cancelled task
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
			DownloadActivity.this.finish();
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;

			try {
				// The path check runs before any network access, so a target outside storage never
				// opens a connection.
				if (!isInsideStorage(new File(params[1]))) {
					return "Invalid file name";
				}
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Any status other than 200, redirects included, ends the task with the status
					// code and message as the error.
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}
				// The length is -1 when the server does not send it, which is why progress is
				// published only for positive lengths.
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(params[1]);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				// Reads chunks of up to 4096 bytes until read returns -1 at the end of the stream.
				while ((count = input.read(data)) != -1) {
					// allow cancelling with back button
					if (isCancelled()) {
						connection.disconnect();
						connection = null;
						input.close();
						input = null;
						output.close();
						output = null;
						File f = new File(params[1]);
						f.delete();	// not complete file, delete
						return null;
					}
					total += count;
					if (fileLength > 0)
						// only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// The output is closed before extraction, so the package file is complete on disk
				// when it is read.
				if (output != null) {
					output.close();
					output = null;
				}
				// Import file now
				switch (InspectorUtils.reportFileType(params[1])) {
				case InspectorUtils.COMPRESSED_REPORT_TYPE: {
					File packageFile = new File(params[1]);
					ReportServiceHandler.extractPackage(packageFile,pathReportsStorage);
					packageFile.delete();
					break;
				}
				case InspectorUtils.COMPRESSED_TEMPLATE_TYPE: {
					File packageFileT = new File(params[1]);
					ReportServiceHandler.extractPackage(packageFileT,pathReportsStorage);
					packageFileT.delete();
					break;
				}
				}

			}

			catch (Exception e) {
				// The exception's text becomes the error message shown in the toast.
				return e.toString();
			} finally {
				// Closes whatever is still open on every exit path. Close failures are ignored so
				// they cannot replace the returned result.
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
			return null;
		}
	}
}
