package net.mivorio.dev715649.app1005873;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio565600$19 implements Runnable
{
    final Audio565600 audio;

    Audio565600$19(Audio565600 audio) 
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
