package jalsanor.hamastars.ebook.utility;

import android.content.Context;
import android.widget.Button;

import java.util.HashMap;

/**
 * Button whose keyed tags accept any int key (the stock View only takes resource ids).
 */
public class CustomButton extends Button
{
	private HashMap<Integer, Object> keyedTags = new HashMap<Integer, Object>();

	public CustomButton(Context context)
	{
		super(context);
	}

	@Override
	public void setTag(int key, Object tag)
	{
		keyedTags.put(key, tag);
	}

	@Override
	public Object getTag(int key)
	{
		return keyedTags.get(key);
	}
}
