/*
 * Fetches /7.html from the stream's own host and port and parses the comma list inside its body
 * into a ResolvedTrack. Every failure goes through fail, which records a code and returns an empty
 * track, so doInBackground never throws. On the main thread deliver reports the code through
 * onError first and then always calls onResult, after which the base class drops the listener.
 */
package com.dev.app.nawal.zoghbi;

import android.text.Html;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's statistics on its server's status page, scheme://host:port/7.html,
 * whose body reads CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE.
 */
public final class MetadataTask extends BaseLoadTask<String, ResolvedTrack> {

	/** The server replied with something that is not a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The page could not be fetched; a later try may work. */
	public static final int ERROR_IO = -2;
	/** The stream URL names no http(s) server. */
	public static final int ERROR_BAD_URL = -3;

	/** A status page is far smaller than this. */
	private static final int MAX_PAGE = 8192;
	/**
	 * Lazy match with DOTALL, so the body text may span lines and the first closing tag ends it.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Receives the lookup's outcome on the main thread. */
	public interface OnResultListener {

		/** track is ResolvedTrack.empty() when the lookup failed. */
		void onResult(ResolvedTrack track);

		/** Comes just before onResult when the lookup failed; url is the one given to execute. */
		default void onError(String url, int code) {
		}
	}

	private OnResultListener listener;
	/**
	 * Written on the worker thread and read in deliver; AsyncTask makes the background writes
	 * visible to onPostExecute.
	 */
	private String url;
	/**
	 * Stays 0 on success, since every error code is negative.
	 */
	private int error;

	public MetadataTask(OnResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ResolvedTrack doInBackground(String... urls) {
		// Only the first URL given to execute is used.
		url = urls[0];
		URL stream;
		try {
			stream = new URL(url);
		} catch (MalformedURLException e) {
			return fail(ERROR_BAD_URL);
		}
		String scheme = stream.getProtocol();
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			return fail(ERROR_BAD_URL);
		}
		String page;
		try {
			// getPort is -1 when the stream URL names no port, and the URL then uses the scheme's
			// default port.
			URL status = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// SHOUTcast servers hand the page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (FileNotFoundException e) {
			// 404 or 410: the server has no status page.
			return fail(ERROR_NOT_STATUS_PAGE);
		} catch (IOException e) {
			return fail(ERROR_IO);
		}
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas in the song title inside the last field, e.g.
		// 12,1,30,500,10,128,Artist, Song gives Artist, Song as field 6.
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			return fail(ERROR_NOT_STATUS_PAGE);
		}
		try {
			int[] numbers = new int[6];
			// The first six fields must all be integers; a single bad one fails the whole page as
			// not a status page.
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
			// The song title may hold entities such as &amp;.
			return new ResolvedTrack(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
					numbers[5], Html.fromHtml(fields[6]).toString());
		} catch (NumberFormatException e) {
			return fail(ERROR_NOT_STATUS_PAGE);
		}
	}

	private ResolvedTrack fail(int code) {
		error = code;
		return ResolvedTrack.empty();
	}

	private static String read(InputStream in) throws IOException {
		try {
			byte[] page = new byte[MAX_PAGE];
			int length = 0;
			int n;
			// Reads until end of stream or MAX_PAGE bytes, so a longer page is cut off at 8192
			// bytes rather than failing.
			while (length < page.length && (n = in.read(page, length, page.length - length)) > 0) {
				length += n;
			}
			return new String(page, 0, length, "UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	void deliver(ResolvedTrack track) {
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onResult(track);
	}

	@Override
	void dropListener() {
		listener = null;
	}
}
