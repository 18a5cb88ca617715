/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is stored both in a field and
 * in shared preferences, so other components can query it through the static helpers. The static
 * currentPlaylist holds the last loaded or expanded playlist, and EXPAND and SAVE take their input
 * from it. CANCEL acts at once in onStartCommand on the main thread, and onHandleIntent later
 * clears its flag.
 */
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
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
	/**
	 * Static, so a later instance of the service still sees the playlist left by an earlier one
	 * after the queue drained.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, which runs before any intent is handled, so the broadcast methods can rely
	 * on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio565595_PlaylistManager()
	{
		super("Audio565595_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reports a failure with the current status name so receivers can tell which stage failed. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 disables the staleness check, so the file is read however old it is. A LOAD
	 * intent without this extra uses one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.LOAD", null, context, Audio565595_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so callers need no handle to a running service. Returns UNKNOWN
	 * when the key is absent, and valueOf throws IllegalArgumentException if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus;
		playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
		}
		return playliststatus;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		boolean expanding = true;
		if (getStatus(contextwrapper) != PlaylistStatus.EXPANDING)
		{
			expanding = false;
		}
		return expanding;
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
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and passes
	 * the age check; otherwise it returns null. Example: a max age of 86400000 and a file two days
	 * old gives an age of 172800000, so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long now;
		long ageMillis;
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel this read from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						ageMillis = loader.lastModified;
						ageMillis = now - ageMillis;
						// a positive maximum age makes older (or future-dated) files stale
						if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent broadcasts
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the job takes its next step.
	 */
	private void saveStatus(String key, PlaylistStatus playliststatus)
	{
		SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString(key, playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A missing playlist or an empty filename fails without creating a loader. An IOException
	 * falls through to the same ERROR_SAVING path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, keeping the field and the stored value in step.
	 */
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

	/**
	 * An in-progress read or write is marked cancelled except while SAVING, so a save runs to the
	 * end. A pending or running expansion is cancelled as well.
	 */
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			boolean readingOrWriting = loader.isReading();
			if (!readingOrWriting)
			{
				readingOrWriting = loader.isWriting();
			}
			if (readingOrWriting)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning())
			{
				expander.cancel();
			} else
			{
				if (expander.isPending())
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
			String action = intent.getAction();
			if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before validation, so getStatus reports it for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Three cancellation sources are checked in turn: the service flag, the
					// loader, and any expander left from an earlier job. Any of them turns the
					// result into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled)
					{
						boolean loaderCancelled = false;
						if (loader != null)
						{
							loaderCancelled = loader.isCancelled();
						}
						if (!loaderCancelled)
						{
							boolean expanderCancelled = false;
							if (expander != null)
							{
								expanderCancelled = expander.isCancelled();
							}
							if (!expanderCancelled)
							{
								if (playlist != null)
								{
									Intent intent1 = new Intent();
									intent1.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_LOADED");
									intent1.addCategory("android.intent.category.DEFAULT");
									// currentPlaylist is replaced only on an uncancelled,
									// successful load, and before receivers are told.
									currentPlaylist = playlist;
									intent1.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", filename);
									intent1.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(intent1);
								} else
								{
									Intent intent2 = new Intent();
									intent2.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
									intent2.addCategory("android.intent.category.DEFAULT");
									// Carries the status loadPlaylist left, such as STALE or
									// NOT_FOUND, so receivers can see why nothing was loaded.
									intent2.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.STATUS", status.name());
									intent2.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", filename);
									broadcastManager.sendBroadcast(intent2);
								}
							} else
							{
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else
				{
					String playlistId = sourcePlaylist.id;
					// Resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an invalid id, so an EXPAND intent needs all
					// four.
					int filesResId = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (!cancelled)
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander copies the source's id, title and metadata, then
								// adds tracks from the four parallel resource arrays.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.creator = sourcePlaylist.creator;
									expander.image = sourcePlaylist.image;
									expander.annotation = sourcePlaylist.annotation;
									expander.info = sourcePlaylist.info;
									expander.ownerClassName = sourcePlaylist.ownerClassName;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					// Cancellation is checked after building, so a playlist built while the
					// expander was cancelled is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, which also goes to
							// currentPlaylist, set before the broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent intent3 = new Intent();
								intent3.setAction("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent3.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = expandedPlaylist;
								intent3.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent3);
							}
							// Saving runs on this worker thread right after the broadcast. It
							// moves the status from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever currentPlaylist holds at this moment; if there is none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("net.mivorio.dev715649.app1005873.Audio565595.PlaylistManager.action.CANCEL".equals(action))
			{
				// The jobs queued before this cancel have seen it; later ones run.
				cancelled = false;
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, ahead of earlier queued intents, so
	 * the cancel reaches a job already in progress. stopSelf then asks the service to stop.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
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
		return super.onStartCommand(intent, flags, startId);
	}
}
