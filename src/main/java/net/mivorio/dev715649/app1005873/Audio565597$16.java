package net.mivorio.dev715649.app1005873;

final class Audio565597$16 implements MediaRequest.Listener
{
	final Audio565597 this$0;
	final AudioItem val$item;

	Audio565597$16(Audio565597 audio565597, AudioItem audioitem)
	{
		super();
		this$0 = audio565597;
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
		Audio565597.access$3300(this$0, val$item, result);
	}
}
