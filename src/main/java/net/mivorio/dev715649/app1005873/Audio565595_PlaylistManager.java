package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service for managing playlist loading, saving, and expansion without blocking the
 * app's UI thread.
 */
public class Audio565595_PlaylistManager extends IntentService
{
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio565595_PlaylistManager()
	{
		super("Audio565595_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	private void broadcastError(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// The status lets receivers tell which step failed or was cancelled.
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
		{
			intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", s);
		}
		if (s1 != null)
		{
			intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID", s1);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String s)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", s);
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String s)
	{
		// A max age of 0 turns the staleness check off. Intents without this extra use one day
		// (86400000 ms).
		Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.LOAD", null, context, Audio565595_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		Playlist playlist = currentPlaylist;
		return playlist;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.";
	}

	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus;
		playliststatus = PlaylistStatus.UNKNOWN;
		// Status is kept in private preferences under STATUS, so other components can read it
		// through these static helpers.
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
		}
		return playliststatus;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		boolean flag = true;
		if (getStatus(contextwrapper) != PlaylistStatus.EXPANDING)
		{
			flag = false;
		}
		return flag;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load is cancelled, has failed, or the file is stale, missing or
	 * unreadable. Only the last three cases set a status here.
	 */
	private Playlist loadPlaylist(String s, long l)
	{
		Playlist.PlaylistLoader playlistloader1;
		long l1;
		long l2;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		playlistloader1 = loader;
		if (playlistloader1 != null)
		{
			try
			{
				l1 = System.currentTimeMillis();
				Playlist.PlaylistLoader playlistloader2 = loader;
				playlistloader2.open(this, s);
				boolean flag = loader.isCancelled();
				if (!flag)
				{
					boolean flag1 = loader.hasFailed();
					if (!flag1)
					{
						l2 = loader.lastModified;
						// Example: saved at 1000, now 5000 and max age 3000 give an age of 4000,
						// so the result is STALE and null.
						l2 = l1 - l2;
						// a positive maximum age makes older (or future-dated) files stale
						if (l > 0L && (l2 < 0L || l2 > l))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void saveStatus(String s, PlaylistStatus playliststatus)
	{
		SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString(s, playliststatus.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String s)
	{
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// carrying the given filename.
		if (playlist == null || s == null || "".equals(s))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(s, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.write(this, s);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(s);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(s, null);
		}
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		saveStatus("STATUS", playliststatus);
	}

	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone. Otherwise only an active read or
		// write is flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			boolean flag = loader.isReading();
			if (!flag)
			{
				flag = loader.isWriting();
			}
			if (flag)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null)
		{
			boolean flag2 = expander.isRunning();
			if (flag2)
			{
				expander.cancel();
			} else
			{
				boolean flag3 = expander.isPending();
				if (flag3)
				{
					expander.cancel();
				}
			}
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String s = intent.getAction();
			if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.LOAD".equals(s))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String s1 = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME");
				long l = intent.getLongExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (s1 == null || "".equals(s1))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(s1, null);
				} else
				{
					Playlist playlist = loadPlaylist(s1, l);
					// If the service flag, the loader or the expander reports cancellation, the
					// result becomes CANCELLED_LOADING.
					boolean flag = cancelled;
					if (!flag)
					{
						boolean flag3 = false;
						if (loader != null)
						{
							flag3 = loader.isCancelled();
						}
						if (!flag3)
						{
							boolean flag1 = false;
							if (expander != null)
							{
								flag1 = expander.isCancelled();
							}
							if (!flag1)
							{
								if (playlist != null)
								{
									Intent intent1 = new Intent();
									intent1.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_LOADED");
									intent1.addCategory("android.intent.category.DEFAULT");
									// Stored before broadcasting, so receivers calling
									// getCurrentPlaylist see the new playlist.
									currentPlaylist = playlist;
									intent1.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", s1);
									intent1.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(intent1);
								} else
								{
									Intent intent2 = new Intent();
									intent2.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
									intent2.addCategory("android.intent.category.DEFAULT");
									// Carries the last status, such as STALE, NOT_FOUND or
									// ERROR_LOADING, so receivers can tell why nothing loaded.
									intent2.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.STATUS", status.name());
									intent2.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", s1);
									broadcastManager.sendBroadcast(intent2);
								}
							} else
							{
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(s1, null);
							}
						} else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(s1, null);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(s1, null);
					}
				}
			} else if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.EXPAND".equals(s))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load must have succeeded, or
				// setCurrentPlaylist been called, beforehand.
				Playlist playlist1 = currentPlaylist;
				if (playlist1 == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else
				{
					String s2 = playlist1.id;
					// All four array resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws for it.
					int i = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILES_RES_ID", 0);
					int j = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.TITLES_RES_ID", 0);
					int k = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int l1 = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String s3 = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME");
					// Saves afterwards only when requested and the filename is not empty.
					boolean flag2 = !"".equals(s3) && intent.getBooleanExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist2 = null;
					boolean flag4 = cancelled;
					if (!flag4)
					{
						if (playlist1 != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								Playlist.PlaylistExpander playlistexpander1 = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
								expander = playlistexpander1;
								if (expander != null)
								{
									String as[] = resources.getStringArray(i);
									String as1[] = resources.getStringArray(j);
									String as2[] = resources.getStringArray(k);
									String as3[] = resources.getStringArray(l1);
									Playlist.PlaylistExpander playlistexpander2 = expander;
									// Copies over metadata that the expander constructor does not
									// take.
									playlistexpander2.creator = playlist1.creator;
									playlistexpander2.image = playlist1.image;
									playlistexpander2.annotation = playlist1.annotation;
									playlistexpander2.info = playlist1.info;
									playlistexpander2.ownerClassName = playlist1.ownerClassName;
									playlist2 = playlistexpander2.addTracks(as, as1, as2, as3).build();
								}
							}
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, s2);
					} else
					{
						if (playlist2 != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							Playlist playlist3 = playlist2;
							// AudioService gets the expanded playlist, which also goes to
							// currentPlaylist, set before the broadcast.
							AudioService.onPlaylistExpanded(playlist3);
							if (playlist2 != null)
							{
								Intent intent3 = new Intent();
								intent3.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent3.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist2;
								intent3.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
								broadcastManager.sendBroadcast(intent3);
							}
							if (flag2)
							{
								savePlaylist(playlist2, s3);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, s2);
						}
					}
				}
			} else if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.SAVE".equals(s))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now. If it is null, the result is
				// ERROR_SAVING.
				Playlist playlist4 = currentPlaylist;
				String s4 = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist4, s4);
			} else if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.CANCEL".equals(s))
			{
				// The jobs queued before this cancel have seen it; later ones run.
				cancelled = false;
			}
		}
	}

	public int onStartCommand(Intent intent, int i, int j)
	{
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time and would reach it only after the current job.
		if (intent != null && "net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The intent is still passed on. onHandleIntent clears the flag when it reaches it.
		return super.onStartCommand(intent, i, j);
	}
}
