package net.mivorio.dev715649.app1005873;

final class Audio565595$16 implements MediaRequest.Listener
{
	final Audio565595 this$0;
	final AudioItem val$item;

	Audio565595$16(Audio565595 audio565595, AudioItem audioitem)
	{
		super();
		this$0 = audio565595;
		val$item = audioitem;
	}

	/**
	 * Other codes leave any earlier errorMessage in place. Nothing here clears it.
	 */
	@Override
	public final void onStatus(String s, int i)
	{
		// only the messages of these two codes are kept
		if (i == -3 || i == -1)
		{
			this$0.errorMessage = s;
		}
	}

	@Override
	public final void onResult(MediaResult result)
	{
		Audio565595.access$3300(this$0, val$item, result);
	}
}
