/*
 * Shows and edits one report item: a flag spinner, a summarize checkbox and an HTML comment
 * editor, with quick comments, speech input and personal notes. The item comes from setItem,
 * setUUID or, inside loadItem, the section, subsection and item positions. loadItem fills the
 * widgets from the item while their listeners are detached, then clears the dirty flag. Edits,
 * spinner changes and clicks set that flag again. saveItem writes back to the item only while the
 * flag is set, then notifies property listeners. loadItem and saveItem read the inflated view, so
 * they depend on onCreateView having run first.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.dalvotro.inspector.QuickCommentTreeAdapter.OnSelectedQCListener;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.Exceptions;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.main.PropertyChangeHandler;
import com.dalvotro.main.PropertyChangeHandler.PropertyChangeInterface;
import com.dalvotro.reporter.QuickCommentUtils;
import com.dalvotro.reporter.report.Report.Comment;
import com.dalvotro.reporter.report.Report.Comments;
import com.dalvotro.reporter.report.Report.FLAG_TYPE;
import com.dalvotro.reporter.report.Report.Item;
import com.dalvotro.reporter.report.Report.Picture;
import com.dalvotro.reporter.report.Report.QuickComment;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import pl.polidea.treeview.TreeViewList;

public class ReportItemDetailsFragment extends ReportFragment implements TextWatcher, PropertyChangeInterface,
		AdapterView.OnItemSelectedListener, OnClickListener {
	/**
	 * Request code that onActivityResult checks to recognize the speech result.
	 */
	private static final int VOICE_RECOGNITION = 1;
	Item item;
	/**
	 * Holds the listeners registered through add/removePropertyChangeListener; saveItem fires
	 * "DIRTY" on it after writing.
	 */
	PropertyChangeHandler prop_change = new PropertyChangeHandler();
	View view = null;
	/**
	 * Set by text edits, spinner selections and any button or checkbox click; cleared by loadItem
	 * and by a successful saveItem.
	 */
	boolean dirty = false;
	Spinner sp;
	CheckBox cb;
	EditText etx;
	ImageButton ib;
	ImageButton btSpeach;
	ImageButton btNotes;
	/**
	 * Lets onItemSelected ignore exactly one callback for position 0 with id 0, the spinner's
	 * initial selection, so it does not mark the item dirty.
	 */
	boolean firstTime = true;

	/**
	 * Stores the item without loading the widgets. A null item throws in getUUID, which is caught,
	 * so the previous item is kept.
	 */
	public void setItem(Item item) {
		try {
			super.setUUID(item.getUUID());
			this.item = item;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUUID(UUID uuid) {
		super.setUUID(uuid);
		// Looks the item up in the current report by UUID and fills the widgets right away.
		this.item = ReportServiceHandler.getInstance().getReport().findItem(uuid);
		loadItem();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_report_item_detail, container, false);
		this.sp = (Spinner) view.findViewById(R.id.spinner1);
		// The order of the flag strings fixes the spinner positions that saveItem and loadItem map
		// to flags: 0 UNFLAGGED, 1 FOLLOWUP, 2 PICTURE, 3 COMMENT, 4 REQUIRED.
		FlagSpinnerAdapter adapter = new FlagSpinnerAdapter(this.getActivity(), ReportItemsAdapter.flagStrings,
				ReportItemsAdapter.flagIcons);
		this.sp.setAdapter(adapter);
		this.sp.setOnItemSelectedListener(this);
		this.cb = (CheckBox) view.findViewById(R.id.checkBox1);
		this.cb.setOnClickListener(this);
		this.ib = (ImageButton) view.findViewById(R.id.imageButton1);
		this.ib.setOnClickListener(this);
		this.btSpeach = (ImageButton) view.findViewById(R.id.imageButton2);
		// Without a microphone the speech button is hidden and never gets a click listener.
		if (!InspectorUtils.hasMike(getActivity())) {
			this.btSpeach.setVisibility(View.GONE);
		} else {
			this.btSpeach.setOnClickListener(this);
		}
		this.btNotes = (ImageButton) view.findViewById(R.id.imageButton3);
		this.btNotes.setOnClickListener(this);
		this.etx = (EditText) view.findViewById(R.id.editText1);
		this.etx.addTextChangedListener(this);
		return view;
	}

	@Override
	public boolean saveItem() {
		boolean retVal = true;
		try {
			// Without changes or without an item nothing is written, and the method still returns
			// true.
			if (dirty && item != null) {
				FLAG_TYPE flag = FLAG_TYPE.UNFLAGGED;
				switch (this.sp.getSelectedItemPosition()) {
				case 0:
					flag = FLAG_TYPE.UNFLAGGED;
					break;
				case 1:
					flag = FLAG_TYPE.FOLLOWUP;
					break;
				case 2:
					flag = FLAG_TYPE.PICTURE;
					break;
				case 3:
					flag = FLAG_TYPE.COMMENT;
					break;
				case 4:
					flag = FLAG_TYPE.REQUIRED;
					break;
				// A position outside 0 to 4, such as -1 when nothing is selected, saves UNFLAGGED.
				default:
					break;
				}
				this.item.setFlag(flag);
				this.item.setSummarize(this.cb.isChecked());
				EditText etx = (EditText) view.findViewById(R.id.editText1);
				Editable h = etx.getText();
				// Html.toHtml turns the styled editor text into HTML, which is cleaned before
				// being stored.
				String s = Html.toHtml(h);
				Comment comment = this.item.getComment();
				// The editor may hold several comments that loadItem joined into one list. All of
				// that text is written back into the single Comment returned by getComment(), so
				// the others are dropped, their pictures moved to it.
				comment.setComment(HtmlUtils.androidClean(s));
				comment.save();
				Comments comments = this.item.getComments();
				for (Comment other : comments)
					if (!other.equals(comment)) {
						for (Picture picture : other.getPictures())
							comment.getPictures().add(picture);
						comments.delete(other);
					}
				this.item.save();
				// Listeners receive "DIRTY" with old value false and new value true after each
				// completed write.
				prop_change.firePropertyChangeEvent("DIRTY", false, true);
				dirty = false;
			}
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
			// On failure the method returns false and dirty stays set, so a later save tries
			// again.
			retVal = false;
		}
		return retVal;
	}

	@Override
	public void loadItem() {
		try {
			// With neither an item nor a UUID, the item is found by the positions held in the base
			// class.
			if (this.item == null && uuid == null) {
				this.item = ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
						.getSubSections().get(subsectionPos)
						.getItems().get(itemPos);
			}
			else if (this.item == null && uuid != null) {
				this.item = ReportServiceHandler.getInstance().getReport()
						.findItem(uuid);
			}
			do {
				TextView tx = (TextView) view.findViewById(R.id.textView1);
				// If the title view or the item is missing, no widget is filled, but dirty is
				// still cleared below.
				if (tx != null && item != null) {
					// The listener is detached while the selection is set from the stored flag.
					this.sp.setOnItemSelectedListener(null);
					FLAG_TYPE flag = this.item.getFlag();
					switch (flag) {
					case UNFLAGGED:
						this.sp.setSelection(0);
						break;
					case FOLLOWUP:
						this.sp.setSelection(1);
						break;
					case PICTURE:
						this.sp.setSelection(2);
						break;
					case COMMENT:
						this.sp.setSelection(3);
						break;
					case REQUIRED:
						this.sp.setSelection(4);
						break;
					default:
						break;
					}
					this.sp.setOnItemSelectedListener(this);
					this.cb.setChecked(this.item.getSummarize());
					String path = InspectorUtils.buildItemBreadcrumb(item);
					tx.setText(path);
					String s = "";
					Comments comments = this.item.getComments();
					// Several comments become one HTML list; for example "A" and "B" give
					// "<ul><li>A</li><li>B</li></ul>". A single comment is used as is, and none
					// gives an empty editor.
					if (comments.size() > 1) {
						s = "<ul>";
						for (Comment comment : comments)
							s += "<li>" + comment.getComment() + "</li>";
						s += "</ul>";
					} else if (comments.size() == 1)
						s = comments.get(0).getComment();
					// The watcher is removed so that filling the editor does not mark it dirty;
					// the cursor is then put at the end.
					this.etx.removeTextChangedListener(this);
					this.etx.setText(HtmlUtils.fromHtml(s));
					this.etx.setSelection(this.etx.getText().length());
					this.etx.addTextChangedListener(this);
					// The quick comment button is enabled only when the item has quick comments.
					this.ib.setEnabled(this.item.getQuickComments().size() == 0 ? false : true);
				}
			} while (false);
			dirty = false;
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}
	}

	@Override
	public void onDestroyView() {
		// After this, saveItem fails on the view lookup and returns false, and loadItem logs the
		// error.
		view = null;
		super.onDestroyView();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		prop_change.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		prop_change.removePropertyChangeListener(listener);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every change marks the item dirty, including quick comment insertion, which calls
		// setText.
		dirty = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		// Only the first callback matching position 0 and id 0 is ignored; every later selection
		// marks dirty.
		if (position == 0 && id == 0 && firstTime) {
			firstTime = false;
		} else {
			dirty = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(View v) {
		// Any click marks dirty, even one that only opens the notes dialog or a speech prompt that
		// is then cancelled.
		dirty = true;
		if (v == ib) {
			doQuickComments();
		} else if (v == btSpeach) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please start speaking");
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
			startActivityForResult(intent, VOICE_RECOGNITION);
		} else if (v == btNotes) {
			PersonalNotesDialogFragment dialog = new PersonalNotesDialogFragment();
			dialog.setItem(this.item);
			dialog.show(getActivity().getSupportFragmentManager(), "PersonalNotesDialogFragment");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The recognized text is appended to the stored comment, not to the editor. It is
		// separated from existing text by &nbsp; and the whole is wrapped in <html>. An empty
		// result list throws inside the try and is logged.
		if (requestCode == VOICE_RECOGNITION && resultCode == Activity.RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			try {
				Comment comment = item.getComment();
				String s = comment.getComment();
				if (s.length() == 0)
					s = "<html>" + results.get(0) + "</html>";
				else
					s = "<html>" + s + "&nbsp;" + results.get(0) + "</html>";
				comment.setComment(s);
				comment.save();
			} catch (Exception e) {
				Exceptions.printStackTrace(e);
			}
		}
		// The base class receives every result, whatever its request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens a dialog listing the item's quick comments as a tree. Choosing one closes the dialog
	 * and merges its text into the editor.
	 */
	void doQuickComments() {
		try {

			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_quick_comment);
			dialog.setTitle(HtmlUtils.fromHtml(this.item.getName()));
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			TreeViewList list = (TreeViewList) dialog.findViewById(R.id.mainTreeView);
			QuickCommentTreeMapper mapper = new QuickCommentTreeMapper(this.item.getQuickComments());
			QuickCommentTreeAdapter treeAdapter = new QuickCommentTreeAdapter(getActivity(), mapper);
			treeAdapter.setOnSelectedQCListener(new OnSelectedQCListener() {
				@Override
				public void onSelectedQC(final View thisControl, final QuickComment qc) {
					try {
						dialog.dismiss();
						EditText etx = (EditText) view.findViewById(R.id.editText1);
						// The editor is read as plain text, so its styling is not passed to addQC.
						String s = etx.getText().toString();
						// The merged result is parsed as HTML, and setText fires onTextChanged,
						// marking the item dirty.
						etx.setText(HtmlUtils.fromHtml(QuickCommentUtils.addQC(s, qc.getComment())));
						etx.setSelection(etx.getText().length());
					} catch (Exception e) {
						Exceptions.printStackTrace(e);
					}
				}
			});
			list.setAdapter(treeAdapter);
			dialog.show();
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
