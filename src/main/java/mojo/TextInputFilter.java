/*
 * Rejects a whole edit when any inserted character fails TextPromptDialog.isAllowedChar, and lets
 * empty or fully allowed inserts through.
 */
package mojo;

import android.text.Spanned;

public final class TextInputFilter implements android.text.InputFilter
{

	public TextInputFilter()
	{
	}

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		int length = end - start;
		if(length == 0)
			return null;
		for(int i = 0; i < length; i++)
		{
			char c = source.charAt(start + i);
			// Returning "" drops the whole inserted span, while null keeps it as typed.
			if(!TextPromptDialog.isAllowedChar(c))
				return "";
		}

		return null;
	}
}
