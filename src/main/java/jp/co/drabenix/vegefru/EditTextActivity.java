/*
 * A single-field text editor screen that takes a starting text and a byte limit from its launching
 * Intent and hands back the edited text as an activity result. Each text change recounts the
 * text's size in MS932 bytes and shows it against the limit. The Enter key, the keyboard's Done
 * action and the done button all go through EndEdit, which either rejects text over the limit with
 * an alert or returns it with RESULT_OK. Back returns RESULT_CANCELED without data.
 */
package jp.co.drabenix.vegefru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextActivity
	extends Activity
	implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener{

	private EditText editText = null;
	private Button done_button = null;
	private String message;
	/**
	 * Limit in MS932 bytes, not characters; defaults to 0 when the extra is absent, so then any
	 * non-empty text is over the limit.
	 */
	private int maxLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		Intent intent = getIntent();
		message = intent.getStringExtra("message");
		maxLength = intent.getIntExtra("maxLength", 0);

		editText = (EditText)findViewById(R.id.edittext);
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
		editText.setText(message);
		// Puts the cursor after the preset text so typing appends to it.
		editText.setSelection(message.length());

		done_button = (Button)findViewById(R.id.DoneButton);
		done_button.setOnClickListener(this);

		// Keeps the soft keyboard open while this screen is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void UpdateLengthLabel(){
		int length = 0;
		try{
			// In MS932 an ASCII character takes 1 byte and a full-width Japanese character 2, so
			// "ab" counts 2 and "あい" counts 4. If encoding throws, the label shows 0.
			length = editText.getText().toString().getBytes("MS932").length;
		}catch(Exception e){
		}
		((TextView)findViewById(R.id.lengthLabel)).setText(length + "/" + maxLength);
	}

	public void EndEdit(){
		String message = editText.getText().toString();
		int length = 0;
		try{
			length = message.getBytes("MS932").length;
		}catch(Exception e){
		}
		// Only a count strictly above the limit is rejected: with maxLength 10, five full-width
		// characters (10 bytes) pass and six (12 bytes) raise the alert, leaving the screen open
		// for more editing.
		if(maxLength < length){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("最大文字数を超えています");
			alertDialogBuilder.setPositiveButton("OK",null);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.create().show();
		}else{
			Intent intent = new Intent();
			// The caller gets the text under "message", plus an "activityname" tag of "EditText".
			intent.putExtra("activityname", "EditText");
			intent.putExtra("message", message);
            setResult(RESULT_OK, intent);
			finish();
		}
	}

    public void afterTextChanged(Editable s){
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    /**
     * Runs after every edit, including the setText in onCreate, so the label is filled in from the
     * start.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count){
		UpdateLengthLabel();
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handled at activity level, so Enter reaches EndEdit before the EditText can insert a
		// line break; acting on ACTION_DOWN only keeps the repeat from the key-up from firing it
		// twice.
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
			EndEdit();
			return true;
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            // Back on key-up closes with RESULT_CANCELED and no Intent, so the caller gets no
            // text.
            setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_DONE){
			EndEdit();
			return true;
		}else{
			// Returning false leaves every other editor action to the default handling.
			return false;
		}
	}

	public void onClick(View v) {
		EndEdit();
	}
}
