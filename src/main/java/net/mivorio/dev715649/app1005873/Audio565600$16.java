package net.mivorio.dev715649.app1005873;

/**
 * Listens for info request updates for one item and passes the final result to audio.
 */
final class Audio565600$16 implements MediaRequest.Listener
{
    final Audio565600 audio;
    final AudioItem item;

    Audio565600$16(Audio565600 audio, AudioItem item) 
    {
        this.audio = audio; 
        this.item = item;
    }

    @Override
    public final void onStatus(String title, int progress)
    {
        // Only progress values -3 and -1 record the title. Every other value is ignored.
        if (progress == -3 || progress == -1)
        {
            audio.lastTitle = title;
        }
    }

    @Override
    public final void onResult(MediaResult result)
    {
        Audio565600.access$3300(audio, item, result);
    }
}
