package net.mivorio.dev715649.app1005873;

final class Audio565595$18 implements Runnable
{
	final AudioItem val$item;
	final Audio565595 this$0;

	Audio565595$18(Audio565595 audio565595, AudioItem audioitem)
	{
		super();
		this$0 = audio565595;
		val$item = audioitem;
	}

	/**
	 * Shows dialog 2 with only the title and path, the same as for a null TrackInfo.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio565595.access$5400(this$0);
		Audio565595.access$5600(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio565595.access$5100(this$0);
		this$0.trackInfoVisible = true;
		this$0.showDialog(2);
	}
}
