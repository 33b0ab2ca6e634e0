/*
 * Edits the free info text of the project selected in the parent ErfassungZusatzInfo, as one tab
 * of that host. A TextWatcher copies every change of the EditText into the project's text field.
 * So refresh, the delete dialog and inserted text blocks all reach the model just by setting the
 * field's text. The template button starts TextbausteineSearch for a result, and onActivityResult
 * merges the returned "TXT" extra into the field. A keyboard-off button is visible only while the
 * field has focus; it, the Done action and onPause all hide the soft keyboard.
 */
package de.bravonor.stundenerfassung;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.TextbausteineSearch;

import app.model.BaseActivity;
import app.model.SwipeListener;
import app.model2.PlanningRemark;

/**
 * Erfassung der Zusatz-Info für einen Tab im TabHost
 */
public class ErfassungZusatz_InfoTab extends BaseActivity implements SwipeListener
{
	final private static String TAG = ErfassungZusatz_InfoTab.class.getSimpleName() + ",";
	private EditText infoEdit;
	private ErfassungZusatzInfo zusatzInfo = null;
	private Button keyboardButton = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK result is merged; otherwise the field is left as it is and only the
		// superclass sees the result.
		if (resultCode == Activity.RESULT_OK /* -1 */)
		{
			String infoString;

			if (infoEdit.getText().length() > 0)
			{
				int pos = infoEdit.getSelectionStart();
				// With the cursor at the very end, the text block is appended on a new line and
				// keeps its own line breaks.
				if (pos == infoEdit.getText().length())
				{
					infoEdit.setText(infoEdit.getText() + "\n" + data.getStringExtra("TXT"));
				}
				else
				{
					// Inside the text, the block is inserted at the cursor after a space, with its
					// line breaks turned into spaces. For example, "abc" with the cursor at 1 and
					// "x\ny" returned gives "a x ybc".
					infoString = infoEdit.getText().toString();
					String dataString = data.getStringExtra("TXT");
					dataString = dataString.replace("\n", " "); // Kein Umbruch

					infoEdit.setText(infoString.substring(0, pos) + " " + dataString + infoString.substring(pos));
				}
			}
			else
			{
				// An empty field simply takes the returned text as it is.
				infoEdit.setText(data.getStringExtra("TXT"));
			}
			// The cursor moves to the end in every case; each setText above also passes through
			// the watcher into the model.
			infoEdit.setSelection(infoEdit.getText().length(), infoEdit.getText().length());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateText()
	{
		// update the UI
		if (zusatzInfo != null)
		{
			// Skipped until onCreate has set zusatzInfo; setting the text triggers the watcher,
			// which writes the same text back into the model.
			infoEdit.setText(getInfoData().text);
		}
	}

	private PlanningRemark getInfoData()
	{
		return zusatzInfo.getSelectedProject();
	}

	@Override
	public void refresh(Object obj)
	{
		updateText();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d("bau-mobil", TAG + " onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		final TextWatcher textWatcher;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stundenerfassung_zusatzinfo_infotab);

		infoEdit = (EditText) findViewById(R.id.edit_ZusatzInfotxt);
		infoEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		infoEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Done hides the keyboard and the keyboard-off button. The listener returns true
				// only when that succeeded, so in every other case the field's default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					try
					{
						InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						keyboardButton.setVisibility(Button.GONE);
						return true;
					}
					catch (Exception ex)
					{
						return false;
					}
				}
				return false;
			}
		});

		// Kommt die BILDSCHIRMTASTATUR in den Focus, dann die Abschalt-Taste anzeigen
		infoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				try
				{
					// The keyboard-off button follows focus, and gaining focus also moves the
					// cursor to the end of the text.
					if (hasFocus == true)
					{
						keyboardButton.setVisibility(Button.VISIBLE);
						// set cursor at the end of the edit text
						infoEdit.setSelection(infoEdit.getText().length(), infoEdit.getText().length());
					}
					else
					{
						keyboardButton.setVisibility(Button.GONE);
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		keyboardButton = (Button) findViewById(R.id.keyboardOff);
		keyboardButton.setOnClickListener(keyboardOffListener);
		// Hidden until the field gains focus.
		keyboardButton.setVisibility(Button.GONE);

		// Registers this tab as a listener of the host; the cast requires the parent to be an
		// ErfassungZusatzInfo.
		zusatzInfo = (ErfassungZusatzInfo) getParent();
		zusatzInfo.addListener(this);

		textWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// Every change, programmatic ones included, overwrites the model text;
					// failures are only logged.
					getInfoData().text = s.toString();
				}
				catch (Exception ex)
				{
					Log.e("bau-mobil", TAG + ", infotxt.addTextChangedListener:" + ex.getMessage());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};

		infoEdit.addTextChangedListener(textWatcher);

		((TextView) findViewById(R.id.MENU_VORLAGE_BUTTON)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.vibrate2(view.getContext());
				Intent intent = new Intent(view.getContext(), TextbausteineSearch.class);
				// The chosen text block comes back through onActivityResult as the "TXT" extra.
				startActivityForResult(intent, 2);
			}
		});

		((TextView) findViewById(R.id.MENU_DELETE_BUTTON)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Asks for confirmation first. Only the positive button clears the field, which
				// the watcher turns into an empty model text, and the dialog is dismissed either
				// way.
				AppUtils.showResourceDialog(view.getContext(), R.string.Dialog_deleteInfoText, AppUtils.DialogButtons.YESNO,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									infoEdit.setText("");
								}
								dialog.dismiss();
							}
						});
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (event.getRepeatCount() == 0)
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The finally block makes super.onPause run even if hiding the keyboard throws.
			inputManager.hideSoftInputFromWindow(infoEdit.getWindowToken(), 0);
		}
		finally
		{
			super.onPause();
		}
	}

	final View.OnClickListener keyboardOffListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();

			AppUtils.vibrate2(v.getContext());

			// Only the keyboardOff id is handled; for any other id the click just vibrates.
			switch (id)
			{
				case R.id.keyboardOff:
				{
					try
					{
						InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

						// Hides the keyboard, drops focus from the field and leaves the button
						// invisible; errors are logged.
						inputManager.hideSoftInputFromWindow(infoEdit.getWindowToken(), 0);
						infoEdit.clearFocus();
						keyboardButton.setVisibility(Button.INVISIBLE);
					}
					catch (Exception ex)
					{
						Log.e("bau-mobil", TAG + ", MenuOnclickListner: " + ex.getMessage());
					}
				}
					break;
			}
		}
	};

}
