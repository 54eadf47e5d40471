/*
 * Tab screen for typing scan values by hand and sending them to the shared scanner from
 * ScanActivity.activeScanner. The keyboard can switch between a numeric and a text input type, and
 * that choice is saved to preferences. Pressing Go or Enter hides the keyboard and submits the
 * field's text. Lifecycle events and dialog creation are passed on to the same scanner. The soft
 * keyboard is shown shortly after resume, but only while the manual tab is current.
 */
package com.norsatix.android.torvovia;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ManualActivity
	extends BaseActivity
{
	public boolean numericMode;
	public Button defaultButton, numericButton;
	public EditText inputField;
	
	public final ScanController getScanner()
	{
		// May be null; every caller checks before use.
		return ScanActivity.activeScanner;
	}
	
	public void showKeyboardDelayed() 
	{
		final ManualActivity self = this;
		// The 200 ms delay lets the view settle before focus is taken. The keyboard is only raised
		// when the manual tab is the current one, so a background tab does not pop it up.
		this.inputField.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                self.inputField.requestFocus();
                
                if( MainActivities.instance != null &&
                	MainActivities.instance.isTabCurrent("manual"))
                {
	                InputMethodManager imm = 
                		(InputMethodManager) 
                        self.getSystemService(
                    		Context.INPUT_METHOD_SERVICE);
	                if (imm != null)
	                	imm.showSoftInput(
                    		self.inputField, 
                    		0);
                }
            }
        }, 200);
	}
	
	@Override
	public void onBackPressed()
	{
		// When embedded in a tab host, back is handled by the parent activity so the whole host
		// reacts rather than just this tab.
		if (getParent() != null)
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.activityManual);
		this.defaultButton = (Button) this.findViewById(Ids.defaultModeButton);
		this.numericButton = (Button) this.findViewById(Ids.numericModeButton);
		this.inputField = (EditText) this.findViewById(Ids.manualInput);
		
		this.inputField.setOnEditorActionListener
		(
			new TextView.OnEditorActionListener() 
	        {
	            @Override
	            public boolean onEditorAction(
	            	TextView v, int actionId, KeyEvent event) 
	            {
	                boolean handled = false;
	                
	                // Submits on the IME Go action, or on a key-down of Enter or key code 160.
	                // Checking for ACTION_DOWN keeps one key press from submitting twice on its
	                // key-up.
	                if (actionId == EditorInfo.IME_ACTION_GO ||
	                	(event != null &&
	                    	event.getAction() == KeyEvent.ACTION_DOWN &&
	                    	(
	                    		KeyEvent.KEYCODE_ENTER == event.getKeyCode() || 
	                    		160 == event.getKeyCode())))
	                {
	                	hideKeyboard();
	                	submitScan(v);
	                	
	                    handled = true;
	                }
	                
	                return handled;
	            }
	        }
		);
		
		// Without a session or editor the saved mode is not read and updateModeUi is not called,
		// so the field keeps its layout-defined type and numericMode stays false.
		if( TorvoVia.session != null &&
			TorvoVia.session.prefsEditor != null )
		{
			this.numericMode = AppUtils.getPrefBoolean(
				OptionsActivity.getEntryModeKey(), this.numericMode);
			updateModeUi();
		}
	}
	
	@Override
	public void onResume()
	{		
		super.onResume();
				
		if(getScanner() != null)
			getScanner().onResume();
		
		// Runs after the scanner resumes, so the shared scanner is released while this tab is in
		// front.
		ScanController.releaseSharedScanner();
		
		showKeyboardDelayed();
	}
	
	@Override
	public void onPause()
	{
		// The keyboard is hidden before the scanner pauses, so it does not stay up over the next
		// screen.
		hideKeyboard();
		
		if(getScanner() != null)
			getScanner().onPause();
		
		super.onPause();
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		if(getScanner() != null)
			return getScanner().createDialog(id);
		
		return null;
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		if(getScanner() != null)
			getScanner().prepareDialog(id, dialog);
	}
	
	public final void updateModeUi()
	{
		int inputType;
		// Numeric mode uses the phone input class (digits plus phone symbols); the default mode
		// uses a text class with the visible-password variation.
		if (this.numericMode)
		{
			inputType = InputType.TYPE_CLASS_PHONE;
		}
		else
		{
			inputType = InputType.TYPE_CLASS_TEXT | 
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		}
		
		this.defaultButton.setSelected(!this.numericMode);
		this.numericButton.setSelected(this.numericMode);
		
		this.inputField.setInputType(inputType);
		// Puts the cursor back at the end of any text already typed after the input type changes.
		this.inputField.setSelection(this.inputField.getText().length());
	}
	
	public final void setNumericMode(boolean on)
	{
		this.numericMode = on;
		updateModeUi();

		if ((TorvoVia.session != null) &&
			(TorvoVia.session.prefsEditor != null))
		{
			SharedPreferences.Editor ed = TorvoVia.session.prefsEditor;
			ed.putBoolean(
					OptionsActivity.getEntryModeKey(), this.numericMode);
			// commit() writes synchronously, so the mode is saved before this returns.
			ed.commit();
		}
	}
	
	public void enterDefaultMode(View view)
	{
		setNumericMode(false);
	}
	
	public void enterNumericMode(View view)
	{
		setNumericMode(true);
	}
	
	public void hideKeyboard()
	{
		// Focus moves to the default button first so the text field no longer holds focus when the
		// keyboard is hidden.
		this.defaultButton.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE);								
        if (imm != null)
			imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	}
	
	public void submitScan(View view)
	{
		// The field is cleared only after a scanner accepted the text; without a scanner the typed
		// value stays in place.
		if(getScanner() != null)
		{
			getScanner().submitManualEntry(inputField.getText().toString());
			inputField.setText("");
		}
	}
}
