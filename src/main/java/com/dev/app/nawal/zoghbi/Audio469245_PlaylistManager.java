package com.dev.app.nawal.zoghbi;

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
 * Táto trieda predstavuje manažér zoznamov skladieb pre zvukovú službu. Tieto zoznamy
 * možno načítavať, ukladať a rozbaľovať. To sa vykonáva v samostatnom vlákne spravovanom
 * IntentService. Výsledky sa oznamujú lokálnymi vysielaniami.
 */
public class Audio469245_PlaylistManager extends IntentService {

	/** Akcia: Načítanie playlistu. */
	private static final String ACTION_LOAD_PLAYLIST =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.action.LOAD";
	/** Action: Rozšíriť zoznam skladieb, ktoré obsahujú skladby s viacerými zdrojmi. */
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.action.EXPAND";
	/** Akcia: Uložiť zoznam skladieb do miestneho súboru. */
	private static final String ACTION_SAVE_PLAYLIST =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.action.SAVE";
	/** Akcia: zrušiť načítavanie/rozbaľovanie zoznamu skladieb. */
	private static final String ACTION_CANCEL_ASYNC_TASK =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.action.CANCEL";

	/** Názov zdieľaných nastavení, v ktorých sa ukladá stav. */
	private static final String PREFS_NAME = "com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager";

	/** Základ pre extra klávesy. */
	private static final String BASE = "com.dev.app.nawal.zoghbi.PlaylistManager.";
	/** Extra kľúč: názov súboru. */
	private static final String EXTRA_FILENAME = BASE + "extra.FILENAME";
	/** Extra kľúč: Maximálny vek aktualizácií v mili. */
	private static final String EXTRA_MAX_AGE_MILLISECS = BASE + "extra.MAX_AGE_MILLISECS";
	/** Extra kľúč: ID prostriedku Reťazcového poľa obsahujúceho súbory skladieb.
	 * Vzťahuje sa to na zvukové položky, ktoré sa skladajú z niekoľkých skladieb.*/
	private static final String EXTRA_FILES_RES_ID = BASE + "extra.FILES_RES_ID";
	/** Extra kľúč: ID prostriedku Reťazcového poľa obsahujúce názvy skladieb.
	 * Vzťahuje sa to na zvukové položky, ktoré sa skladajú z niekoľkých skladieb.
	 */
	private static final String EXTRA_TITLES_RES_ID = BASE + "extra.TITLES_RES_ID";
	/** Extra kľúč: ID prostriedku Reťazcového poľa obsahujúce opisy jednotlivých skladieb.
	 * Vzťahuje sa to na zvukové položky, ktoré sa skladajú z niekoľkých skladieb.*/
	private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE + "extra.DESCRIPTIONS_RES_ID";
	/** Extra kľúč: ID prostriedku Reťazcového poľa, ktoré obsahuje typy jednotlivých skladieb.
	 * Vzťahuje sa to na zvukové položky, ktoré sa skladajú z niekoľkých skladieb. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = BASE + "extra.TRACK_TYPES_RES_ID";
	/** Extra kľúč: Uloží zoznam skladieb do súboru po rozbalení. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			BASE + "extra.SAVE_AFTER_EXPANDING";
	/** Extra kľúč: ID zoznamu skladieb. */
	private static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";

	/** Vysielaná udalosť: Vysielané po načítaní zoznamu skladieb. */
	public static final String ACTION_PLAYLIST_LOADED =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Vysielaná udalosť: Vysielané po rozbalení zoznamu skladieb. */
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Vysielaná udalosť: Vysielané po uložení zoznamu skladieb. */
	public static final String ACTION_PLAYLIST_SAVED =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Vysielaná udalosť: Vysielané v chybovom stave. */
	private static final String ACTION_ERROR =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.broadcast.ERROR";
	/** Udalosť vysielania: Vysiela sa, keď sa zoznam skladieb nepodarilo načítať. */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


	/** Naposledy načítaný alebo rozbalený zoznam skladieb. */
	private static Playlist currentPlaylist;
	/** Akýkoľvek načítavač alebo expander, ktorý beží. */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/** Či používateľ zrušil vykonávanie akejkoľvek úlohy. */
	private volatile boolean cancelled;
	/** Aktuálny stav. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Lokálny správca vysielaní. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Konštruuj
	 */
	public Audio469245_PlaylistManager() {
		// The name passed to super names the single worker thread that runs onHandleIntent, one
		// intent at a time.
		super("Audio469245_PlaylistManager");
	}

	/**
	 * Vráti zámer na načítanie zoznamu skladieb z daného súboru.
	 *
	 * @param ctx kontext vyžadovaný IntentService
	 * @param playlistFilename názov lokálneho súbora, ak je k dispozícii uložený zoznam
	 * @return Zámer vykonávať danú akciu
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		// The explicit class makes the intent start this service, and the action string picks the
		// branch taken in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
				Audio469245_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0: uložený zoznam skladieb sa prijme v akomkoľvek veku.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Načítanie zoznamu skladieb z daného súboru.
	 *
	 * @param playlistFilename názov súboru zoznamu skladieb
	 * @param maxAge Maximálny povolený vek uloženej verzie zoznamu skladieb. Ak je 0,
	 *  je prijateľný akýkoľvek vek.
	 * @return načítaný zoznam skladieb, alebo keď to zlyhá null
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Čas pred načítaním, porovná sa s časom poslednej úpravy uloženého zoznamu.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// Ak načítavač skončil alebo je zaneprázdnený, okamžite ukonči vykonávanie
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancel returns without setting a status, so the status stays LOADING;
					// onHandleIntent then treats it as a cancelled load.
					return null;
				}
				// Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before now, the
				// age is over the limit, so the status becomes STALE and null is returned. A
				// negative age, from a file newer than the start of loading, is also rejected when
				// maxAge is positive.
				final long age = now - loader.timestamp;
				// Ak je uložený zoznam skladieb mimo akceptovaného veku,
				// vráti null
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass. On either exception the method returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Vráti uložený stav zoznamu skladieb.
	 * 
	 * @param ctx kontext
	 * @return aktuálny stav playlistu
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name;
		// setStatus only ever writes name().
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Vráti predponu názvov akcií tejto služby.
	 * 
	 * @return predpona
	 */
	public static String getPrefix() {
		// This matches the start of the ACTION_ strings but not BASE, so extra keys do not carry
		// this prefix.
		return "com.dev.app.nawal.zoghbi.Audio469245.PlaylistManager.";
	}

	/**
	 * Nastaví aktuálny zoznam skladieb.
	 *
	 * @param playlist nový aktuálny zoznam skladieb
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Uloží daný zoznam skladieb do súboru.
	 * 
	 * @param playlist zoznam skladieb, ak je to hodnota null,
	 * žiadne uloženie sa nepokúsi a vyšle sa chyba
	 * 
	 * @param playlistFilename názov súboru, ak je null alebo prázdny, vyšle sa chyba
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && playlistFilename != null &&
				!"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load loader. onDestroy leaves the loader alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return ;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error tail, which is reached only on bad input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/** Uloží nový stav (urobí to súkromne). */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError. The preference copy is what the static getStatus and
		// is... methods read, and commit writes it synchronously on this thread.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Vysiela chybovú udalosť s aktuálnym stavom.
	 * 
	 * @param filename
	 *            Názov relevantného súboru alebo null
	 * 
	 * @param id
	 *            ID zoznamu skladieb alebo null
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the field value, so callers set the failing status before calling.
		intent.putExtra(BASE + "extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Vráti naposledy načítaný alebo rozbalený zoznam skladieb.
	 * 
	 * @return aktuálny zoznam skladieb, môže byť null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Skontroluje, či sa zoznam skladieb rozbaľuje.
	 * 
	 * @param ctx kontext
	 * @return či je stav EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Skontroluje, či sa zoznam skladieb načítava alebo rozbaľuje.
	 * 
	 * @param ctx kontext
	 * @return či je stav LOADING alebo EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Skontroluje, či sa zoznam skladieb ukladá alebo rozbaľuje.
	 * 
	 * @param ctx kontext
	 * @return či je stav SAVING alebo EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must exist before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, and it is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the worker thread. Cancel requests are acted on in onStartCommand instead,
		// because a queued cancel intent would reach here only after the current task ended.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Pokus o načítanie zoznamu skladieb
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load is never
				// broadcast as loaded. cancelled is never reset within this instance.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before sending, so receivers calling
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(BASE + "extra.STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String id = null;
				Playlist playlist = null;
				// This takes a local copy, since setCurrentPlaylist can replace the static field
				// meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					id = oldPlaylist.id;
					// All four resource IDs must be given; getStringArray throws
					// Resources.NotFoundException for the default 0.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename counts as not empty here, so saving is attempted and ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This is checked before any resources are read, so a cancel that arrived
					// earlier skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(
										descriptionsResID);
								final String[] trackTypes = res.getStringArray(
										trackTypesResID);
								// The expanded playlist keeps the location fields of the one it
								// replaces.
								expander.path = oldPlaylist.path;
								expander.folder = oldPlaylist.folder;
								expander.url = oldPlaylist.url;
								expander.source = oldPlaylist.source;
								playlist =
										expander.addTracks(files, titles,
												descriptions, trackTypes).build();
							}
						}
					}
					// Ak bolo rozbaľovanie zrušené, oznám to
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist; currentPlaylist is replaced only
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Without a current playlist there is nothing to expand and no ID to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_ASYNC_TASK.equals(action)) {
				// Zrušenie sa spracúva v onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL_ASYNC_TASK.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may still be working; these flags
			// and cancel calls are what the running task sees.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// running or pending.
			stopSelf();
		}
		// The super call also queues this intent, and onHandleIntent ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

} // Koniec triedy manažéra zoznamu skladieb
