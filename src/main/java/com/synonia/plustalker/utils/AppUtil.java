/*
 * Keeps the application context and a layout inflater in static fields once the app starts, and
 * offers static helpers for a styled toast, one tracked progress dialog and short number text.
 * Toast needs the inflater set in onCreate, and truncateNumber hands its rounding to
 * calculateFraction.
 */
package com.synonia.plustalker.utils;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.multidex.MultiDex;

import com.synonia.plustalker.R;

public class AppUtil extends Application
{
	public static Context context;
	public static LayoutInflater inflater;
	/**
	 * Holds only the latest dialog, so after two ProgressDialog calls CancelProgressDialog reaches
	 * only the second.
	 */
	public static ProgressDialog progressDialog;

	public static Activity currentActivity = null;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MultiDex.install(this);
	}


	/**
	 * Type "success", "error" or "info" picks the card colour and icon; any other value keeps the
	 * layout's defaults, and a null type throws at the switch.
	 */
	public static void Toast(Context context, String msg, String type)
	{
		ViewGroup layout = inflater.inflate(R.layout.app_toast, null).findViewById(R.id.toastLayout);
		TextView text = layout.findViewById(R.id.txtToastMessage);
		ImageView icon = layout.findViewById(R.id.toastImage);
		CardView cardview = layout.findViewById(R.id.toastCardview);

		switch(type)
		{
			case "success" :
				cardview.setBackgroundColor(context.getResources().getColor(R.color.dialogSuccessBackgroundColor));
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_success));
				break;
			case "error" :
				cardview.setBackgroundColor(context.getResources().getColor(R.color.dialogErrorBackgroundColor));
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dialog_error));
				break;
			case "info" :
				cardview.setBackgroundColor(context.getResources().getColor(R.color.dialogInfoBackgroundColor));
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dialog_info));
				break;
		}


		text.setText(msg);

		Toast toast = new Toast(context);
		// The 24 is a pixel offset up from the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0, 24);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public static void ProgressDialog(Context context, String msg)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	public static void CancelProgressDialog()
	{
		if(progressDialog != null) {
			progressDialog.cancel();
		}
	}

	public static String truncateNumber(double floatNumber)
	{
		long million = 1000000L;
		long thousand = 1000L;

		// Rounding comes before the range test, so 999.5 becomes 1000 and returns "1.0K".
		long longNumber = Math.round(floatNumber); //long value of the rounded input
		if (longNumber >= thousand && longNumber < million) {
			float fraction = calculateFraction(longNumber, thousand);
			return  fraction + "K";
		}
		return Long.toString(longNumber).replace("000", "");
	}

	private static float calculateFraction(long dividend, long divisor)
	{
		// Adding half the divisor before the integer division rounds half up to tenths: for 1250
		// and 1000, (12500 + 500) / 1000 = 13, and times 0.1f gives 1.3.
		return (float) ((10 * dividend + divisor / 2) / divisor) * 0.1f;
	}
}
