/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions named from getActionPrefix. onHandleIntent dispatches each
 * action and records every step as a PlaylistStatus, both in a volatile field and in
 * SharedPreferences, so the static helpers such as isLoadingOrExpanding can query progress from
 * any ContextWrapper. Results leave as local broadcasts carrying filename, playlist id or status
 * extras. A successful load or expansion is kept in the static currentPlaylist, which EXPAND and
 * SAVE then read. CANCEL is caught early in onStartCommand on the main thread, where it flags
 * cancellation and stops any loader or expander in flight.
 */
package com.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31736_PlaylistManager extends IntentService 
{
	/**
	 * Loader of the load or save in progress, replaced on each call; onDestroy and onStartCommand
	 * read it from the main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL in onStartCommand; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value given to setStatus, starting at UNKNOWN; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives the service instance between intents; set only on a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio31736_PlaylistManager() 
	{
		super("Radio31736_PlaylistManager");
	}
    /**
     * Ends with a dot: actions and broadcasts append to it, and with the dot removed it names the
     * preferences file holding the status.
     */
    public static String getActionPrefix()
    {
    	return "com.mivorio.dev130378.app158040.Radio31736.PlaylistManager.";
    }
	
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; a stored name matching no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Drops the trailing dot, e.g. "...Radio31736.PlaylistManager." becomes
		// "...Radio31736.PlaylistManager"; setStatus must use the same name.
		SharedPreferences prefs = context.getSharedPreferences(Radio31736_PlaylistManager.getActionPrefix().substring(0, Radio31736_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit writes synchronously, so a readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Radio31736_PlaylistManager.getActionPrefix().substring(0, Radio31736_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio31736_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which kind of failure happened, since every failure uses the
		// same ERROR action.
		broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is; without this extra onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio31736_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return loadIntent;
	}
	
	/**
	 * Returns null on cancel, failure, missing file or stale data, leaving status STALE, NOT_FOUND
	 * or ERROR_LOADING; on cancel it leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed())
				{
					// double-check the age of the cached file
					boolean isLoad = true;
					long age = now - store.timestamp;
					// With the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// is STALE; a negative age, from a timestamp in the future, is also stale.
					if (maxAgeMillis > 0)
					{
						if (age < 0 || age > maxAgeMillis)
						{
							isLoad = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (isLoad)
					{
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					  	
				    	// AudioService hears of the playlist before onHandleIntent stores it and
				    	// broadcasts PLAYLIST_LOADED.
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
	 * broadcast, without touching the store.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Kept in store so onDestroy, seeing status SAVING, leaves this save running.
		store = new Playlist.PlaylistLoader(playlist);
		if (store != null)
		{
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(Radio31736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (final IOException e)
			{
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_SAVING);
			  broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must exist before any intent is handled, since every broadcast goes through it and stays
		// within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy() 
	{
	    // A load in progress is marked cancelled but a save is not; the expander is cancelled if
	    // pending or running.
	    if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
	    {
	    	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning()))
	    {
	    	expander.cancel();
	    }

	    super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) 
	{
      if (intent != null) 
      {
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) 
        {
        	setStatus(PlaylistStatus.LOADING);
        	
        	final String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
        	// The 24-hour default applies only when the extra is absent.
        	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);
        	if (filename == null || "".equals(filename))
        	{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
        	}
        	else
        	{
        		Playlist p = loadPlaylist(filename, maxAgeMillis);
	    		// Checked even when a playlist came back, so a CANCEL during the load discards the
	    		// result instead of publishing it.
	    		if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		}
	    		else
	    		{
		            if (p != null)
		            {
		    				if (p != null)
		    				{
		    					Intent broadcast = new Intent();
		    					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    					// currentPlaylist changes only here and after expansion, so a
		    					// failed load keeps the previous playlist.
		    					currentPlaylist = p;
		    					broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		    					broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", p.id);
		    					broadcastManager.sendBroadcast(broadcast);
		    				}
		            }
		            else
		            {
		            	Intent broadcast = new Intent();
						broadcast.setAction(Radio31736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		    			broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		    			broadcastManager.sendBroadcast(broadcast);
		            }
	    		}
        	}
        } 
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) 
        {
        	setStatus(PlaylistStatus.EXPANDING);

        	Playlist playlist = null;
        	
        	// Local copy, so a load finishing meanwhile cannot swap the playlist under this
        	// expansion.
        	final Playlist p = currentPlaylist;
        	if (p == null)
        	{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
        	}
        	else
        	{
        		String playlistId = p.id;

            	// Missing extras give resource id 0.
            	final int itemsResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
            	// Saving needs SAVE_AFTER_EXPANDING and a non-empty name; a null filename passes
            	// this test and savePlaylist then reports ERROR_SAVING.
            	final boolean save = (!"".equals(filename)) ? intent.getBooleanExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
  
            	// Returns before any resources are read or an expander is built.
            	if (cancelled)
            	{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, p.id);
        			return;
            	}
            	else if (p != null)
            	{
            		Resources resources = getResources();
            		if (resources != null)
        	    	{
            			expander = new Playlist.PlaylistExpander(p.id, p.title);
            			if (expander != null)
            			{
    	            		String[] items = resources.getStringArray(itemsResId);
    	            		String[] titles = resources.getStringArray(titlesResId);
    	            		String[] descriptions = resources.getStringArray(descriptionsResId);
    	            		String[] trackTypes = resources.getStringArray(trackTypesResId);
    	            		
    	            		// Metadata is copied from the source so the expanded playlist keeps
    	            		// it.
    	            		expander.description = p.description;
    	            		expander.imageUrl = p.imageUrl;
    	            		expander.author = p.author;
    	            		expander.link = p.link;

							playlist = expander.expand(items, titles, descriptions, trackTypes).build();
            			}
        	    	}
            	}
                // Cancellation wins over a built playlist, so a cancelled run reports
                // CANCELLED_EXPANDING even if expand returned.
                if (expander != null && expander.isCancelled())
                {
                	// User cancelled
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
	    			setStatus(PlaylistStatus.EXPANDED);

		    		AudioService.onPlaylistExpanded(playlist);

		    		if (playlist != null)
		    		{
						Intent broadcast = new Intent();
						broadcast.setAction(Radio31736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(broadcast);	    		
	    			}
                    // Runs after the EXPANDED broadcast, so status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (save)
                    {
            			savePlaylist(playlist, filename);
                    }
            	}
            	else
            	{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
            	}	
        	}
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) 
        {
        	// Saves the static currentPlaylist, which may be null if nothing has loaded, giving
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);

        	final String filename = intent.getStringExtra("com.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
        	savePlaylist(currentPlaylist, filename);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action)) 
        {
        	// cancelling is handled in onStartCommand
        }
      }
    }
	
	/**
	 * Runs on the main thread before the intent joins the queue, so CANCEL reaches a load or
	 * expansion already running in onHandleIntent; the intent is still passed on and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        if ((getActionPrefix() + "action.CANCEL").equals(action)) 
	        {
	        	cancelled = true;
	        	if (store != null)
	        	{
	        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	// Asks the service to stop, which leads to onDestroy cancelling anything still
	        	// pending.
	        	stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

}
