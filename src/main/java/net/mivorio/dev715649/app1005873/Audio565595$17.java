package net.mivorio.dev715649.app1005873;

final class Audio565595$17 implements TrackInfoListener
{
	final AudioItem val$item;
	final Audio565595 this$0;

	Audio565595$17(Audio565595 audio565595, AudioItem audioitem)
	{
		super();
		this$0 = audio565595;
		val$item = audioitem;
	}

	/**
	 * Removes dialog 3 before showing dialog 2. A null info leaves artist, album and genre blank,
	 * and the comment is always blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		Audio565595.access$5400(this$0);
		this$0.infoTitle = val$item.title;
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio565595.access$5100(this$0);
		this$0.trackInfoVisible = true;
		Audio565595.access$5600(this$0);
		this$0.showDialog(2);
	}
}
