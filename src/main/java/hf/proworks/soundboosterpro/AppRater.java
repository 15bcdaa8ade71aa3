package hf.proworks.soundboosterpro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class AppRater
{
	/**
	 * With both thresholds at 0, a fresh instance prompts on its first doRate() call: launch 1
	 * passes 1 >= 0, and any current time passes firstLaunch + 0.
	 */
	private final static int DAYS_UNTIL_PROMPT = 0;
	private final static int LAUNCHES_UNTIL_PROMPT = 0;
	private Context context = null;
	private SharedPreferences prefs = null;
	/**
	 * This flag is per instance: once it has prompted, the same object returns true on every later
	 * call.
	 */
	private Boolean showDialog = true;

	public AppRater(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("apprater", 0);
	}

	public Boolean doRate()
	{
		// check if rate dialog is already showing
		if (!showDialog)
			return true;

		// check if already checked
		if (prefs.getBoolean("dontshowagain", false))
			return true;

		SharedPreferences.Editor editor = prefs.edit();

		// increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		editor.commit();

		if (LAUNCHES_UNTIL_PROMPT > launch_count)
			return false;

		// get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

		// Wait at least n days before opening rate dialog
		if (launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			// The day span is multiplied in int, so it stays in range only up to 24 days
			// (2,073,600,000 ms).
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
			{
				showRateDialog(editor);
				// Written after the dialog opens, so each wait is counted from the last prompt
				// rather than from the first launch.
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				showDialog = false;
				return false;
			}
		}

		return true;
	}

	public void showRateDialog(final SharedPreferences.Editor editor)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);

		Button ilovebtn = (Button) dialog.findViewById(R.id.i_love_it);
		ilovebtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=" + context.getPackageName())));
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("dontshowagain", true);
				e.commit();
				dialog.dismiss();
			}
		});

		Button cancel = (Button)dialog.findViewById(R.id.maybe_later);
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		Button another_cool_app = (Button)dialog.findViewById(R.id.another_cool_app_btn);
			another_cool_app.setVisibility(View.GONE);
			
		dialog.show();
	}
}
