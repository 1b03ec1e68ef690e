/*
 * Shows a dialog for editing the personal note attached to one report item. A button starts speech
 * recognition and inserts the recognized text at the cursor. setItem loads the item's notes from
 * the shared report before the dialog is built, and the item's UUID is saved so a re-created
 * fragment can find the item again. Pressing Ok writes the text back to the first note, creating a
 * plain-text note when there is none.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.Report.Note;
import com.dalvotro.reporter.report.Report.Notes;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.util.ArrayList;
import java.util.Locale;

public class PersonalNotesDialogFragment extends DialogFragment implements OnClickListener {

	EditText commentText;
	ImageButton btSpeach;
	Report.Item item;
	Notes notes;
	/**
	 * Must be called before the dialog is created. A dialog that the system re-creates finds its
	 * item again by the UUID saved in onSaveInstanceState.
	 */
	public void setItem(Report.Item item) {
		this.item = item; 
		notes = ReportServiceHandler.getInstance().getReport().getNotes(item.getUUID());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The item is null here only when the system re-created the fragment. The saved UUID is
		// then resolved against the report held by ReportServiceHandler.
		if (item == null && savedInstanceState != null)
			setItem(ReportServiceHandler.getInstance().getReport().findItem(((ParcelUuid) savedInstanceState.getParcelable("UUID")).getUuid()));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_personal_notes, null);
		

        
		btSpeach = (ImageButton)view.findViewById(R.id.imageButton2);
        btSpeach.setOnClickListener(this);
		 
		commentText = ((EditText)view.findViewById(R.id.editText1));	
		// Only the first note is shown. Its MIME type decides whether the text is shown raw or
		// rendered from HTML, and any other type leaves the field empty.
		if (notes.size() > 0) {
			Report.Note note = notes.get(0);
			if (note.getMimeType().equals("text/plain")) 
				commentText.setText(note.getNote());
			if (note.getMimeType().equals("text/html"))
			    commentText.setText(HtmlUtils.fromHtml(note.getNote()));
		}
		builder.setTitle("Personal Notes");
		builder.setCancelable(true);
		builder.setView(view)
		// Add action buttons
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					if (item != null) 
					{
						Note note;
						// Reusing the first note keeps its MIME type. A new note is plain text, so
						// the HTML branch below only applies to notes that were already HTML.
						if (notes.size() > 0) {
							note = notes.get(0);
						}
						else {
							note = ReportServiceHandler.getInstance().getReport().newNote(item.getUUID());
							note.setMimeType("text/plain");
						}
						if (note.getMimeType().equals("text/plain")) 
							note.setNote(commentText.getText().toString());
						if (note.getMimeType().equals("text/html"))
							note.setNote(Html.toHtml(commentText.getText()));
						// Exceptions from creating or saving the note are printed, and the dialog
						// still closes.
						note.save();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		Dialog dialog = builder.create();
		// Touching outside the dialog dismisses it like Cancel, and the edits are not written.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("UUID", new ParcelUuid(item.getUUID()));
	}
	

    public void onClick(View v) {
        if (v == btSpeach) {
        	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please start speaking");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH);
            // The recognizer's answer comes back through onActivityResult with this request code.
            startActivityForResult(intent, VOICE_RECOGNITION);
        }
    }
    private static final int VOICE_RECOGNITION = 1;
    
    @Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
    	if ((requestCode == VOICE_RECOGNITION) && 
    		(resultCode == Activity.RESULT_OK)) {
    		ArrayList<String> textMatchList = intent
    				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    		// Only the first match is used, matching the single result that was requested.
    		String text = textMatchList.get(0);
    		if (text == null | (text.length() == 0))
    			return;
    		Editable editable = this.commentText.getText();
    		int start = this.commentText.getSelectionStart();
    		int end = this.commentText.getSelectionEnd();
    		// A selection is replaced by the text, a plain cursor gets the text inserted, and with
    		// no cursor (start of -1) the text is appended. For example, "hi" with selection 2..5
    		// replaces those three characters.
    		if (end > start)
    			editable.replace(start, end, text);
    		else if (start > -1 )
    			editable.insert(start, text);
    		else
    			editable.append(text);
    		this.commentText.setText(editable);
    	}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
