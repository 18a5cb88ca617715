package net.mivorio.dev715649.app1005873;

/**
 * Used when no track info is available: shows dialog 2 with only the item's title and duration
 * filled in.
 */
final class Audio565600$18 implements Runnable
{
    final Audio565600 audio;
    final AudioItem item;

    Audio565600$18(Audio565600 audio, AudioItem item) 
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio565600.access$5400(audio);
        Audio565600.access$5600(audio);
        String title = item.title;
        audio.trackTitle = title;
        // Artist, album, year and genre are set to empty strings so that no values from the
        // previous track remain.
        String artist = "";
        audio.trackArtist = artist;
        String album = "";
        audio.trackAlbum = album;
        String year = "";
        audio.trackYear = year;
        String genre = "";
        audio.trackGenre = genre;
        int durationSeconds = item.duration;
        audio.trackDuration = durationSeconds;
        Audio565600.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
