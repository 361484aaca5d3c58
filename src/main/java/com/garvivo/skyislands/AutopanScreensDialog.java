/*
 * Shows a preference dialog where a seek bar and a text field both edit one screen count from 1 to
 * 9, stored as an int under the preference key plus "_screens". onBindDialogView loads the saved
 * count, or 5 if none is stored, into both widgets and then wires the listeners. After that, each
 * widget's change listener updates the other, and the default button resets both to 5. Only a
 * positive close writes the count, and it is read back from the bar's progress.
 */
package com.garvivo.skyislands;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

/*
 * SeekBar dialog for setting the autopan number of screens.
 */
public class AutopanScreensDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnClickListener
{
    private EditText mET;
    private SeekBar mSB;
    
	public AutopanScreensDialog(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AutopanScreensDialog(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		mET = (EditText) view.findViewById(R.id.valueText);
		mSB = (SeekBar) view.findViewById(R.id.seekBar1);
		Button bt = (Button) view.findViewById(R.id.defaultButton);
		bt.setOnClickListener(this);

		SharedPreferences pref = getSharedPreferences();
		mET.setEms(2);
		mET.setText(String.valueOf(pref.getInt(getKey() + "_screens", 5)));
		// Progress runs from 0 to 8 and maps to counts 1 to 9 by adding one, so a stored 5 shows
		// as progress 4.
		mSB.setMax(8);
		mSB.setProgress(Integer.parseInt(mET.getText().toString()) - 1);
		// The listeners are attached only after the initial setText and setProgress, so loading
		// the values does not trigger the cross-updates.
		mSB.setOnSeekBarChangeListener(this);
		mET.addTextChangedListener(this);

		super.onBindDialogView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		if (positiveResult) 
		{
			SharedPreferences.Editor editor = getEditor();
			// The count comes from the bar rather than the text, so text that cannot be parsed
			// still saves the last valid count.
			int  screens = mSB.getProgress() + 1;
			editor.putInt(getKey() + "_screens", screens);
			editor.commit();
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Setting the text fires afterTextChanged, which sets the same progress back; because the
		// value already matches, the round trip stops there.
		mET.setText(String.valueOf(progress + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		// Unused
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// Unused
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		int progress;
		try
		{
		    progress = Integer.parseInt(mET.getText().toString());
		    // Out-of-range numbers are clamped for the bar: "0" moves it to the first step (count
		    // 1) and "12" moves it to the last step (count 9).
		    if(progress < 1) progress = 1;
		    else if(progress > 9) progress = 9;
		}
		catch(Exception e)
		{
		    // Ignore text that is not a number
		    return;
		}
		// Empty or non-numeric text returns early in the catch, so the bar stays where it was.
		mSB.setProgress(progress - 1);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		// Unused
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Unused
	}

	@Override
	public void onClick(View v) 
	{
		mET.setText("5");
		mSB.setProgress(4);
	}
}
