/*
 * Builds a horizontal combo box from an AutoCompleteTextView, which takes the remaining width, and
 * an arrow ImageButton beside it. Suggestions come from whichever adapter is set, either a cursor
 * column through setSuggestionSource or any filterable list adapter. They are shown only when the
 * button opens the dropdown. Button clicks and the text field gaining focus both go through
 * fireComboBoxOnSelectedListener to the registered listeners. The text can be read or written as
 * plain text or as HTML.
 */
package com.dalvotro.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import com.dalvotro.main.HtmlUtils;

import java.util.ArrayList;

public class ComboBox extends LinearLayout {

	private AutoCompleteTextView _text;
	private ImageButton _button;
	/**
	 * Listeners run in the order they were registered, and adding the same one twice makes it run
	 * twice.
	 */
	ArrayList<ComboBoxOnSelectedListener> listeners = new ArrayList<>();
	
	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		createChildControls(context);
	}
	
	public ComboBox(Context context) {
		super(context);
		createChildControls(context);
	}
	
	public interface ComboBoxOnSelectedListener {
		// Fired on every button click and whenever the text field gains focus
		public void onSelected(View parent, View selectedItem, boolean hasFocus);
	}
	
	public void addComboBoxOnSelectedListener(ComboBoxOnSelectedListener l) {
		listeners.add(l);
	}
	void fireComboBoxOnSelectedListener(View selectedItem, boolean hasFocus) {
		// The loop runs over a copy, so a listener may register more listeners during notification
		// without disturbing the iteration; focus-loss events (hasFocus false) reach no listener.
		ComboBoxOnSelectedListener[] list = listeners.toArray(new ComboBoxOnSelectedListener[0]);
		for (ComboBoxOnSelectedListener l : list) {
			if (hasFocus) {
				l.onSelected(this, selectedItem, true);
			}
		}
	}
	
	public AutoCompleteTextView getAutoCompleteTextView() {
		return _text;
	}
	
    /**
     * Passing null to setTextChangedListener only removes the current watcher.
     */
    TextWatcher watcher = null;
	public void setTextChangedListener(TextWatcher l) {
        // Remove the previously set listener before adding the new one
        if (watcher != null) _text.removeTextChangedListener(watcher);
        if (l != null) _text.addTextChangedListener(l);
        watcher = l;  // keep track of latest set listener
	}

	private void createChildControls(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

	    _text = new AutoCompleteTextView(context);
	    // No typed text can reach this threshold, so suggestions never pop up while typing and the
	    // dropdown opens only from the button.
	    _text.setThreshold(Integer.MAX_VALUE);
	    _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
	    _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    // Weight 1 lets the text field take all the width the button leaves.
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
	    addView(_text, params);

	    // Button that forces the suggestion dropdown to show
	    _button = new ImageButton(context);
        _button.setImageResource(android.R.drawable.arrow_down_float);
        _button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireComboBoxOnSelectedListener(_button, true);
				_text.showDropDown();
			}
		});
        addView(_button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_text.setFocusable(true);

		_text.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus loss is passed on as well, but the fire method drops it.
				if (_text == v) {
					fireComboBoxOnSelectedListener(_text, hasFocus);
				}
			}
		});
	}

	public void setSuggestionSource(Cursor data, String column) {
		int to[] = new int[] { android.R.id.text1 };
		String[] from = { column };
		SimpleCursorAdapter ad = new SimpleCursorAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, data,
				from, to);
		// A chosen row writes this column's value into the text. The cursor must be non-null and,
		// as SimpleCursorAdapter requires, must have an _id column.
		ad.setStringConversionColumn(data.getColumnIndex(column));

		_text.setAdapter(ad);
	}

	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		_text.setAdapter(adapter);
	}

	public String getHtmlText() {
		return Html.toHtml(_text.getText());
	}

	public String getText() {
		return _text.getText().toString();
	}

	public void setTextfromHtml(String html) {
		_text.setText(HtmlUtils.fromHtml(html));
	}

	public void setText(String value) {
		_text.setText(value);
	}

	/**
	 * Clicks are routed to the text field, not to the layout itself.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		_text.setOnClickListener(l);
	}

	public void setButtonVisible(boolean value) {
		// INVISIBLE keeps the button's space, so the text field does not widen when the button is
		// hidden.
		_button.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}
}
