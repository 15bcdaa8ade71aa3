package hf.proworks.soundboosterpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, also opened by the notification: it opens the main screen and finishes.
 */
public class StartActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
