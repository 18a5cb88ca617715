package net.mivorio.dev715649.app1005873;

import android.widget.Toast;

final class Audio565595$19 implements Runnable
{
	final Audio565595 this$0;

	Audio565595$19(Audio565595 audio565595)
	{
		super();
		this$0 = audio565595;
	}

	/**
	 * Removes dialog 3 and reports the failure in a long toast.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
