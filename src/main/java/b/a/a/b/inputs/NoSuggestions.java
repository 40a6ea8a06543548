package b.a.a.b.inputs;

import android.text.InputType;
import android.widget.TextView;

/**
 * Desliga as sugestoes de texto em campos de texto.
 *
 */
public class NoSuggestions {
	
	/**
	 * Disables text suggestions on a text field control by setting the
	 * InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS flag, looked up with reflection.
	 * 
	 * @param view Text field control.
	 * @return true if successful, false if the NO_SUGGESTIONS flag was not found or not accessible.
	 */
	public static boolean disableSuggestions(TextView view)
	{
		try
		{
			view.setInputType(view.getInputType() | InputType.class.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS").getInt(null));
			
			return true;
			
		} catch(SecurityException e)
		{
		} catch(NoSuchFieldException e)
		{
		} catch(IllegalArgumentException e)
		{
		} catch(IllegalAccessException e)
		{
		}

		return false;
	}
}
