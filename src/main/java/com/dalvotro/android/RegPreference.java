/*
 * Edit-text preference whose dialog offers Activate and Cancel for entering a registration key. On
 * Activate, the inspector and company names saved in the same shared preferences must both be
 * non-empty. The licence manager then rechecks the stored key. If it reports OK, a background task
 * holds a wake lock and a progress dialog while it sends a tagged message with the entered key and
 * profile fields. Only after the send succeeds is the entered text saved as the key; a failed send
 * shows an alert.
 */
package com.dalvotro.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.dalvotro.inspector.InspectorOptions;
import com.dalvotro.inspector.InspectorUtils;
import com.dalvotro.main.LicenceManager;
import com.dalvotro.main.SendMail;

import java.io.IOException;
import java.net.SocketException;

public class RegPreference extends EditTextPreference {

    public RegPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPositiveButtonText("Activate");
        setNegativeButtonText("Cancel");
    }

    public RegPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform's edit-text preference style, so XML inflation works without
        // an explicit style.
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    	// Cancel returns before the name check and before super.onClick.
    	if (which == DialogInterface.BUTTON_NEGATIVE) {
    		dialog.dismiss();
    		return;
    	}
    	
    	InspectorOptions objInspectorOptions = new InspectorOptions(this.getSharedPreferences());
    	// If either name is empty, the method shows only an alert and returns, so super.onClick is
    	// skipped as well.
    	if (objInspectorOptions.getInspector().length() == 0 || objInspectorOptions.getCompanyName().length() == 0) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("Inspector Name and Company Name are required!");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }});
			builder.show();
			return;
    	}
    	
    	if (which == DialogInterface.BUTTON_POSITIVE) {
	    	// reCheck gets the key already saved in the options, not the text now in the edit box.
	    	LicenceManager.getInstance().reCheck(objInspectorOptions.getKey());
	    	if (LicenceManager.getInstance().isOk()) {
	    		// The task is started and not waited on, so super.onClick at the end runs while
	    		// the mail is still being sent.
	    		new AsyncTask<Void, Void, Integer>() {
	    			private ProgressDialog progressDialog;
	    			private PowerManager.WakeLock mWakeLock;

	    			@Override
	    			protected void onPreExecute() {
	    			    // A partial wake lock keeps the CPU running while the network send is in
	    			    // progress.
	    			    PowerManager pm = (PowerManager) RegPreference.this.getContext().getSystemService(Context.POWER_SERVICE);
	    			    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	    			    mWakeLock.acquire();
	    			    
	    			    // This overload shows an indeterminate dialog that the user cannot cancel.
	    			    progressDialog = ProgressDialog.show(RegPreference.this.getContext(), "", "Activating...", true);
	    			}
	    			
	    			@Override
	    			protected Integer doInBackground(Void... arg0) {
	    				// The options are read again on the background thread, so the message uses
	    				// whatever the preferences hold when it runs.
	    				InspectorOptions objInspectorOptions = new InspectorOptions(RegPreference.this.getSharedPreferences());
	    				
	    				String message = "<message>\n";
	    				// The key comes from the edit box's current text; the other fields come
	    				// from the saved profile and app information.
	    				message += "<key>" + RegPreference.this.getText()							+ "</key>\n";
	    				message += "<inspector>" + objInspectorOptions.getInspector() + "</inspector>\n";
	    				message += "<company>" + objInspectorOptions.getCompanyName() + "</company>\n";
	    				message += "<address>" + objInspectorOptions.getAddress() + "</address>\n";
	    				message += "<email>" + objInspectorOptions.getCompanyEmail() + "</email>\n";
	    				message += "<inspector_email>" + objInspectorOptions.getInspectorEmail() + "</inspector_email>\n";
	    				message += "<phone>" + objInspectorOptions.getPhone() + "</phone>\n";
	    				message += "<app>" + InspectorUtils.getProduct()									+ "</app>\n";
	    				message += "<app_version>" + InspectorUtils.getVersionName()						+ "</app_version>\n";
	    				message += "</message>\n";
		    		    try {
		    		    	// A socket or I/O error returns -1 before setKey, so the previously
		    		    	// saved key stays unchanged.
		    		    	SendMail.SendRegMail(message);
		                } catch (SocketException e) {
		                	e.printStackTrace();
		    				return -1;
		                } catch (IOException e) {
		                	e.printStackTrace();
		    				return -1;
						}
		    		    
						// Reached only after SendRegMail returned without throwing.
						objInspectorOptions.setKey(RegPreference.this.getText());
		    		    
						return 0;
	    			}
	    			
	    		    @Override
	    		    protected void onPostExecute(Integer result) {
	    		        mWakeLock.release();
	    		        
	    		        // Any exception from dismiss is swallowed, so the failure alert below can
	    		        // still be shown.
	    		        try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
	    		        
    					// Only -1 triggers a message; a result of 0 ends silently.
    					if (-1 == result) {
    						AlertDialog.Builder builder = new AlertDialog.Builder(RegPreference.this.getContext());
    						builder.setMessage("Activation failed... Please check your Internet connection.");
    						builder.setCancelable(true);
    						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }});
    						builder.show();
    					}
	    		    }
	    			
	    		}.execute((Void[]) null);
	    	}
    	}
        // Runs for any non-cancel click that passed the name check, whether or not the licence
        // check succeeded, so the base class handles the button as usual.
        super.onClick(dialog, which);
    }

}
