/*
 * WebView subclass whose three constructors all pass the caller's context through getFixedContext
 * before it reaches WebView. On API 21 and 22 that context is replaced by one built with
 * createConfigurationContext from an empty Configuration; on other versions it is used unchanged.
 */
package com.synonia.plustalker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PluWebView extends WebView
{
	public PluWebView(Context context) {
		super(getFixedContext(context));
	}

	public PluWebView(Context context, AttributeSet attrs) {
		super(getFixedContext(context), attrs);
	}

	public PluWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(getFixedContext(context), attrs, defStyleAttr);
	}

	private static Context getFixedContext(Context context)
	{
		boolean lollipopFixRequired =
				Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
						Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;

		if (lollipopFixRequired)
		{
			Configuration config = new Configuration();
			return context.createConfigurationContext(config);
		}

		return context;
	}
}
