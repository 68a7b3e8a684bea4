/*
 * Shows a one-line text prompt and reports the answer asynchronously. show fills a dialog object,
 * queues it on the UI thread and returns it at once as the Marker handle. run then builds the
 * AlertDialog, and a button press or cancel posts the status and text through PostTask on that
 * same object.
 */
package mojo;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import net.brinevio.game.PostTask;

public final class TextPromptDialog extends Marker implements android.content.DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable
{

	public static Marker show(String title, String message, String initialText, int maxLength)
	{
		TextPromptDialog dialog = new TextPromptDialog();
		dialog.title = title;
		dialog.message = message;
		dialog.initialText = initialText;
		dialog.maxLength = maxLength;
		Platform.activity.runOnUiThread(dialog);
		return dialog;
	}

	@Override
	public final void run()
	{
		// One filter instance is shared by all prompts because it holds no state.
		if(filter == null)
			filter = new TextInputFilter();
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Platform.activity);
		builder.setTitle(title);
		if(message != null)
			builder.setMessage(message);
		input = new EditText(Platform.activity);
		input.setSingleLine(true);
		input.setSelectAllOnFocus(true);
		InputFilter filters[];
		// The character filter always comes first, and a positive maxLength adds a length cap:
		// maxLength 12 gives two filters, while 0 gives one.
		if(maxLength > 0)
		{
			filters = new InputFilter[2];
			filters[1] = new android.text.InputFilter.LengthFilter(maxLength);
		} else
		{
			filters = new InputFilter[1];
		}
		filters[0] = filter;
		input.setFilters(filters);
		if(initialText != null)
			input.setText(initialText);
		builder.setView(input);
		builder.setPositiveButton("OK", this);
		builder.setNegativeButton("Cancel", this);
		builder.setOnCancelListener(this);
		builder.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// OK posts status 0 with the text, Cancel posts status 1 with null, and any other button
		// posts status 0 with null.
		int status = 0;
		String response = null;
		if(which == DialogInterface.BUTTON_POSITIVE)
			response = input.getText().toString();
		else
		if(which == DialogInterface.BUTTON_NEGATIVE)
			status = 1;
		PostTask.post(this, status, response);
	}

	/** Back or a touch outside the dialog counts as Cancel. */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	public static boolean isAllowedChar(char charAt)
	{
		// Allows ASCII letters and digits plus space, period, comma, asterisk, plus and minus.
		return (charAt >= 'a' && charAt <= 'z') || (charAt >= 'A' && charAt <= 'Z') || (charAt >= '0' && charAt <= '9') || " .,*+-".indexOf(charAt) != -1;
	}

	private String title;
	private String message;
	private String initialText;
	private int maxLength;
	private EditText input;
	private static TextInputFilter filter;

}
