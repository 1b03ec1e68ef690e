/*
 * Copies client contact fields between a Report.Client_details object and the inputs of the
 * inflated client layout. loadItem fetches the details from the shared ReportServiceHandler report
 * and caches them in clientDetails. Once a view exists, it fills every input and calls redraw.
 * saveItem later writes the inputs back into that same cached object and calls its save. Because
 * both share clientDetails and view, a save does nothing until a load has found a report. The role
 * maps to four radio buttons, the fourth paired with a free-text input.
 */
package com.dalvotro.inspector;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

public class ReportClientFragment extends ReportFragment {
	 
	/**
	 * Null until loadItem finds a report; saveItem skips saving while it is null.
	 */
	Report.Client_details clientDetails;
	/**
	 * Set in onCreateView; saveItem reads from it without a null check, so it relies on the view
	 * having been created before any save.
	 */
	View view=null;
	 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_report_client, container, false);
        return view;
	}

	@Override
	public boolean saveItem()
	{
		// Exceptions inside the try are only printed; fields set before the failure stay changed
		// on clientDetails, but save() is not reached.
		if(clientDetails!=null) {
			EditText edit=(EditText)view.findViewById(R.id.editText1);
			if(edit!=null)
			{
				try
				{
					clientDetails.setClient_fullname(edit.getText().toString());
					
					RadioButton rb=(RadioButton)view.findViewById(R.id.radio0);
					// The role comes from the first checked button in the order radio0 to radio3;
					// if none is checked, the stored role is left as it was.
					if(rb.isChecked())
						clientDetails.setClient_is("Buyer");
					else
					{
						rb=(RadioButton)view.findViewById(R.id.radio1);
						if(rb.isChecked())
							clientDetails.setClient_is("Owner");
						else
						{
							rb=(RadioButton)view.findViewById(R.id.radio2);
							if(rb.isChecked())
								clientDetails.setClient_is("Property Manager");
							else
							{
								rb=(RadioButton)view.findViewById(R.id.radio3);
								if(rb.isChecked()) // other: take the free text value
								{
									EditText et=(EditText)view.findViewById(R.id.editText4);
									// Free text is stored as typed, so entering Owner here stores
									// the same value the Owner button would, and the next load
									// checks radio1 instead.
									clientDetails.setClient_is(et.getText().toString());
								}
							}
						}
					}
					edit=(EditText)view.findViewById(R.id.EditText04);
					clientDetails.setClient_street(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.EditText02);
					clientDetails.setClient_city(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.EditText03);
					clientDetails.setClient_province(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.EditText01);
					clientDetails.setClient_postalcode(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText3);
					clientDetails.setClient_homephone(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText14);
					clientDetails.setClient_cellphone(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText5);
					clientDetails.setClient_workphone(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText6);
					clientDetails.setClient_faxphone(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText7);
					clientDetails.setClient_email1(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText07);
					clientDetails.setClient_email2(edit.getText().toString());
	 
					edit=(EditText)view.findViewById(R.id.editText8);
					clientDetails.setClient_notes(edit.getText().toString());

					edit=(EditText)view.findViewById(R.id.editText10);
					clientDetails.setClient_contact_person(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText11);
					clientDetails.setClient_contact_phone(edit.getText().toString());
					
					edit=(EditText)view.findViewById(R.id.editText12);
					clientDetails.setClient_contact_email(edit.getText().toString());
					
					clientDetails.save();
				}
                catch(Exception ex)
                {
                	ex.printStackTrace();
                }
			}		
		}
		
		// Returns true on every path, including when nothing was saved or an exception was
		// printed.
		return true;
	}
	
	@Override
	public void loadItem()
	{
		try
		{
			// Without a report, clientDetails keeps whatever an earlier load set.
			if(ReportServiceHandler.getInstance().getReport()!=null)
			{
				// Cached even when the view is not yet inflated, so a later saveItem can write
				// into it; the inputs are filled only once view is set.
				clientDetails=ReportServiceHandler.getInstance().getReport().getClient_Details();
				if(view!=null)
				{
					if(clientDetails!=null)
					{
						EditText fullNameEdit=(EditText)view.findViewById(R.id.editText1);
						fullNameEdit.setText(clientDetails.getClient_fullname());
						String client_is=clientDetails.getClient_is();
						// A null or empty role leaves all radio buttons as they are.
						if(client_is!=null&&client_is.length()!=0)
						{
							// Matching ignores case, so a stored value of owner checks radio1, and
							// a later save writes it back as Owner.
							if(client_is.equalsIgnoreCase("Buyer"))
							{
								((RadioButton)view.findViewById(R.id.radio0)).setChecked(true);
							}
							else if(client_is.equalsIgnoreCase("Owner"))
							{
								((RadioButton)view.findViewById(R.id.radio1)).setChecked(true);
							}
							else if(client_is.equalsIgnoreCase("Property Manager"))
							{
								((RadioButton)view.findViewById(R.id.radio2)).setChecked(true);
							}
							else
							{
								((RadioButton)view.findViewById(R.id.radio3)).setChecked(true);
								// Any unrecognised role, for example Tenant, checks radio3 and
								// puts the text here; saveItem reads it back from this input when
								// radio3 is checked.
								EditText et=(EditText)view.findViewById(R.id.editText4);
								et.setText(client_is);
							}
						}
						EditText streetEdit=(EditText)view.findViewById(R.id.EditText04);
						streetEdit.setText(clientDetails.getClient_street());
						
						EditText cityEdit=(EditText)view.findViewById(R.id.EditText02);
						cityEdit.setText(clientDetails.getClient_city());
						
						EditText provinceEdit=(EditText)view.findViewById(R.id.EditText03);
						provinceEdit.setText(clientDetails.getClient_province());
						
						EditText postalCodeEdit=(EditText)view.findViewById(R.id.EditText01);
						postalCodeEdit.setText(clientDetails.getClient_postalcode());

						EditText homePhoneEdit=(EditText)view.findViewById(R.id.editText3);
						homePhoneEdit.setText(clientDetails.getClient_homephone());
						
						EditText cellPhoneEdit=(EditText)view.findViewById(R.id.editText14);
						cellPhoneEdit.setText(clientDetails.getClient_cellphone());
						
						EditText workPhoneEdit=(EditText)view.findViewById(R.id.editText5);
						workPhoneEdit.setText(clientDetails.getClient_workphone());
						
						EditText faxPhoneEdit=(EditText)view.findViewById(R.id.editText6);
						faxPhoneEdit.setText(clientDetails.getClient_faxphone());						

						EditText email1Edit=(EditText)view.findViewById(R.id.editText7);
						email1Edit.setText(clientDetails.getClient_email1());

						EditText email2Edit=(EditText)view.findViewById(R.id.editText07);
						email2Edit.setText(clientDetails.getClient_email2());
						
						EditText notesEdit=(EditText)view.findViewById(R.id.editText8);
						notesEdit.setText(clientDetails.getClient_notes());
						
						EditText contactPersonEdit=(EditText)view.findViewById(R.id.editText10);
						contactPersonEdit.setText(clientDetails.getClient_contact_person());
						
						EditText contactPhoneEdit=(EditText)view.findViewById(R.id.editText11);
						contactPhoneEdit.setText(clientDetails.getClient_contact_phone());
						
						EditText contactEmailEdit=(EditText)view.findViewById(R.id.editText12);
						contactEmailEdit.setText(clientDetails.getClient_contact_email());
						
						// Runs only after every input has been filled.
						redraw();
					}
				}
			}
		}
		catch(Exception ex)
		{
			// A failure part way through leaves the earlier inputs filled and skips redraw.
			ex.printStackTrace();
		}
	}
}
