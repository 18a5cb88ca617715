package net.mivorio.dev715649.app1005873;

final class Audio565600$17 implements TrackInfoListener
{
    final Audio565600 audio;
    final AudioItem item;

    Audio565600$17(Audio565600 audio, AudioItem item) 
    {
        this.audio = audio; 
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track fields before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        audio.removeDialog(3);
        Audio565600.access$5400(audio);
        String title = item.title;
        audio.trackTitle = title;
        String artist;
        String album;
        // With no result, artist, album and year are set to empty strings rather than null. Genre
        // is always empty.
        if (result != null)
        {
            artist = result.artist;
            audio.trackArtist = artist;
            album = result.album;
            audio.trackAlbum = album;
            String year = result.year;
            audio.trackYear = year;
        } else
        {
            String artist2 = "";
            audio.trackArtist = artist2;
            String album2 = "";
            audio.trackAlbum = album2;
            String year2 = "";
            audio.trackYear = year2;
        }
        String genre = "";
        audio.trackGenre = genre;
        // The duration always comes from the item, never from the result.
        int durationSeconds = item.duration;
        audio.trackDuration = durationSeconds;
        Audio565600.access$5100(audio);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        audio.showingTrackInfo = true;
        Audio565600.access$5600(audio);
        audio.showDialog(2);
    }
}
