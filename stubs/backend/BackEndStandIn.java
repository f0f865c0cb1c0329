/*
 * Stand-in for the app's remote hosts, for local runs and tests. It stands in for:
 *   - the leaderboard / identity database  http://www.cuecards.example/cue-brain-cards/_db/*.php
 *   - the "like" browser page              http://www.app-server.example/cue-brain-cards/_db/facebook_like.php
 *   - the card-pack web folder             http://www.cardhost.example/cue-brain-cards/...  (files in www/cards/)
 *   - the web messages folder              http://messages.example/cards/...               (files in www/messages/)
 *   - the reverse geocoder                 http://maps.googleapis.com/maps/api/geocode/xml (table in www/places.txt)
 * The app reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive
 * with absolute URLs and are answered by host and path. Users and leaderboard entries live in memory while it runs.
 * Run: java stubs/backend/BackEndStandIn.java [port]   (data folder: -Dbackend.www=<dir>, default stubs/backend/www)
 * It speaks plain HTTP/1.1 over a ServerSocket (one request per connection) rather than com.sun.net.httpserver,
 * because the client sends query values unescaped (e.g. legacy guids "{a},-{b}"), which that server rejects with 400.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each accepted connection runs on its own daemon thread, which parses one request, routes it by
 * host and path through the synchronized handle method, and writes one reply with Content-Length
 * before closing. Because handle is synchronized, only one request at a time reads or changes the
 * in-memory user and entry tables and the two id counters.
 */
public class BackEndStandIn {
	/** Age at which an entry's youngness reaches 0; matches the client's 21-day colour scale. */
	private static final double EXPIRY_DAYS = 21.0;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static class User {
		int m_id;
		String m_name = "";
		Set<String> m_passwordHashes = new HashSet<String>();
		String m_email = "";
		boolean m_facebookLike = false;
	}

	private static class Entry {
		int m_id;
		int m_userId;
		String m_loadKey;
		String m_friendlyLoadKey;
		String m_samples;
		String m_sessionUuid;
		String m_marketCode;
		int m_quizMode;
		int m_numMistakes;
		int m_numUniqueCues;
		int m_elapsedTimeMs;
		boolean m_hasLocation;
		double m_latitude;
		double m_longitude;
		long m_createdMs;

		int accuracy() {
			return m_numUniqueCues > 0 ? (m_numUniqueCues - m_numMistakes) * 100 / m_numUniqueCues : 0;
		}
	}

	/** Fastest first, then higher accuracy, then older entry. */
	private static final Comparator<Entry> FASTEST = Comparator.<Entry>comparingInt(e -> e.m_elapsedTimeMs)
			.thenComparing(Comparator.comparingInt(Entry::accuracy).reversed())
			.thenComparingInt(e -> e.m_id);

	private static final Comparator<Entry> NEWEST = Comparator.<Entry>comparingLong(e -> e.m_createdMs).reversed()
			.thenComparing(Comparator.<Entry>comparingInt(e -> e.m_id).reversed());

	private final ServerSocket m_serverSocket;
	private final Path m_www;
	private final Map<Integer, User> m_users = new LinkedHashMap<Integer, User>();
	private final List<Entry> m_entries = new ArrayList<Entry>();
	private int m_nextUserId = 1;
	private int m_nextEntryId = 2; // the client's leaderboard header row uses id 1

	/** One reply: status, content type and body. */
	private static class Reply {
		final int m_status;
		final String m_type;
		final byte[] m_body;

		Reply(int status, String type, byte[] body) {
			m_status = status;
			m_type = type;
			m_body = body;
		}

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private BackEndStandIn(int port) throws IOException {
		m_www = Paths.get(System.getProperty("backend.www", "stubs/backend/www"));
		m_serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptLoop, "BackEndStandIn-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static BackEndStandIn start(int port) {
		try {
			return new BackEndStandIn(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start back-end stand-in on port " + port, e);
		}
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			m_serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Runs until killed; the server threads are daemons, so the main thread waits. */
	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
		BackEndStandIn standIn = start(port);
		System.out.println("BackEndStandIn listening on 127.0.0.1:" + standIn.getPort() + " (www: " + standIn.m_www.toAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------------------
	// Routing
	// ---------------------------------------------------------------------------------------------------------

	private void acceptLoop() {
		while (!m_serverSocket.isClosed()) {
			try {
				Socket socket = m_serverSocket.accept();
				Thread worker = new Thread(() -> serve(socket), "BackEndStandIn-request");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed by stop(), or a failed accept: the loop condition decides
			}
		}
	}

	/**
	 * Reads "GET http://host/path?query HTTP/1.1" (proxy form) or "GET /path?query" plus a Host header, answers,
	 * and closes the connection. Request bodies are not read: the client only sends GET.
	 */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			String[] requestLine = readLine(in).split(" ");
			String host = "";
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase(Locale.US).startsWith("host:")) {
					host = header.substring(5).trim();
				}
			}
			Reply reply;
			if (requestLine.length < 2) {
				reply = new Reply(400, "text/plain; charset=utf-8", "bad request\n");
			} else {
				String target = requestLine[1];
				if (target.startsWith("http://")) {
					int slash = target.indexOf('/', "http://".length());
					host = target.substring("http://".length(), slash == -1 ? target.length() : slash);
					target = slash == -1 ? "/" : target.substring(slash);
				}
				int question = target.indexOf('?');
				String path = question == -1 ? target : target.substring(0, question);
				String rawQuery = question == -1 ? null : target.substring(question + 1);
				try {
					reply = handle(host.replaceFirst(":\\d+$", ""), path, rawQuery);
				} catch (RuntimeException e) {
					reply = new Reply(500, "text/plain; charset=utf-8", "stand-in error: " + e + "\n");
				}
			}
			OutputStream out = s.getOutputStream();
			String head = "HTTP/1.1 " + reply.m_status + (reply.m_status == 200 ? " OK" : " Error") + "\r\n"
					+ "Content-Type: " + reply.m_type + "\r\nContent-Length: " + reply.m_body.length
					+ "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.m_body);
			out.flush();
		} catch (IOException e) {
			// client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private synchronized Reply handle(String host, String path, String rawQuery) {
		Map<String, String> query = parseQuery(rawQuery);
		if ((host.equals("www.cuecards.example") || host.equals("www.app-server.example"))
				&& path.startsWith("/cue-brain-cards/_db/")) {
			String name = path.substring("/cue-brain-cards/_db/".length());
			if (name.equals("facebook_like.php")) {
				return new Reply(200, "text/html; charset=utf-8", facebookLikePage(query, rawQuery));
			}
			String body = database(name, query);
			if (body != null) {
				return new Reply(200, "text/plain; charset=utf-8", body);
			}
		} else if (host.equals("www.cardhost.example") && path.startsWith("/cue-brain-cards/")) {
			return serveFile(m_www.resolve("cards"), path.substring("/cue-brain-cards/".length()));
		} else if (host.equals("messages.example") && path.startsWith("/cards/")) {
			return serveFile(m_www.resolve("messages"), path.substring("/cards/".length()));
		} else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/xml")) {
			return new Reply(200, "application/xml; charset=utf-8", reverseGeocode(query));
		}
		return new Reply(404, "text/plain; charset=utf-8", "not found: " + host + path + "\n");
	}

	/** Returns the reply body, or null for an unknown script (404). */
	private String database(String name, Map<String, String> q) {
		switch (name) {
		case "user_edit.php":
			return userEdit(q);
		case "leaderboard_entry_add.php":
			return leaderboardEntryAdd(q);
		case "leaderboard_entry_get.php":
			return leaderboardEntryGet(q);
		case "user_facebook_like_get.php":
			return userFacebookLikeGet(q);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// user_edit.php
	// ---------------------------------------------------------------------------------------------------------

	private String userEdit(Map<String, String> q) {
		int userId = getInt(q, "user_id");
		String name = decodeHex(get(q, "user_name"));
		String current = get(q, "user_current_password");
		String newPassword = get(q, "user_new_password");
		String encrypted = get(q, "user_encrypted_password");
		User user;

		if (getBool(q, "signing_in")) {
			// Sign in: the named user, whatever id the device had before.
			user = findUserByName(name);
			if (user == null || !passwordMatches(user, current, encrypted)) {
				return "error_access_denied\n";
			}
		} else if (name.isEmpty()) {
			// Anonymous create: no name, no password.
			user = newUser();
		} else if (!current.isEmpty()) {
			// Edit an existing named user: check the current password, then change password and e-mail.
			user = m_users.get(userId);
			if (user == null || !user.m_name.equals(name)
					|| !passwordMatches(user, current, newPassword.isEmpty() ? encrypted : "")) {
				return "error_access_denied\n";
			}
			if (!newPassword.isEmpty()) {
				setPasswords(user, newPassword, encrypted);
			}
			user.m_email = get(q, "user_email");
		} else {
			// Create named, taking over the device's anonymous id when one is sent.
			if (findUserByName(name) != null) {
				return "error_already_exists\n";
			}
			if (newPassword.isEmpty() && encrypted.isEmpty()) {
				return "error_unable_to_save\n";
			}
			user = userId > 0 ? m_users.get(userId) : null;
			if (user != null && !user.m_name.isEmpty()) {
				return "error_access_denied\n";
			}
			if (user == null) {
				user = newUser();
			}
			user.m_name = name;
			setPasswords(user, newPassword, encrypted);
			user.m_email = get(q, "user_email");
		}

		String reply = "success\nuser_id=" + user.m_id;
		if (!user.m_email.isEmpty() && user.m_email.indexOf('&') == -1) {
			reply += "&user_email=" + user.m_email;
		}
		return reply + "\n";
	}

	private User newUser() {
		User user = new User();
		user.m_id = m_nextUserId++;
		m_users.put(user.m_id, user);
		return user;
	}

	private User findUserByName(String name) {
		for (User user : m_users.values()) {
			if (!name.isEmpty() && user.m_name.equalsIgnoreCase(name)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The device later sends user_encrypted_password (hash of the untrimmed text) as user_password, and
	 * user_current_password (hash of the trimmed text) when editing; both are kept as accepted.
	 */
	private static void setPasswords(User user, String newPasswordHash, String encryptedHash) {
		user.m_passwordHashes.clear();
		for (String hash : new String[] { newPasswordHash, encryptedHash }) {
			if (!hash.isEmpty()) {
				user.m_passwordHashes.add(hash);
			}
		}
	}

	/** Anonymous users (no stored hash) pass by id alone. */
	private static boolean passwordMatches(User user, String... hashes) {
		if (user.m_passwordHashes.isEmpty()) {
			return true;
		}
		for (String hash : hashes) {
			if (!hash.isEmpty() && user.m_passwordHashes.contains(hash)) {
				return true;
			}
		}
		return false;
	}

	/** The user named by user_id whose user_password matches, or null. */
	private User authenticatedUser(Map<String, String> q) {
		User user = m_users.get(getInt(q, "user_id"));
		return user != null && passwordMatches(user, get(q, "user_password")) ? user : null;
	}

	// ---------------------------------------------------------------------------------------------------------
	// leaderboard_entry_add.php
	// ---------------------------------------------------------------------------------------------------------

	private String leaderboardEntryAdd(Map<String, String> q) {
		User user = authenticatedUser(q);
		if (user == null) {
			return "error_access_denied\n";
		}
		String uuid = get(q, "leaderboard_entry_session_uuid");
		for (Entry other : m_entries) {
			if (!uuid.isEmpty() && other.m_sessionUuid.equals(uuid)) {
				return "error_already_exists\n";
			}
		}
		Entry e = new Entry();
		e.m_id = m_nextEntryId++;
		e.m_userId = user.m_id;
		e.m_loadKey = get(q, "leaderboard_load_key");
		e.m_friendlyLoadKey = decodeHex(get(q, "leaderboard_entry_friendly_load_key"));
		e.m_samples = get(q, "progress_ghost_samples");
		e.m_sessionUuid = uuid;
		e.m_marketCode = get(q, "leaderboard_entry_app_market_code");
		e.m_quizMode = getInt(q, "leaderboard_quiz_mode");
		e.m_numMistakes = getInt(q, "leaderboard_entry_num_mistakes");
		e.m_numUniqueCues = getInt(q, "leaderboard_entry_num_unique_cues");
		e.m_elapsedTimeMs = getInt(q, "leaderboard_entry_elapsed_time_ms");
		e.m_hasLocation = q.containsKey("leaderboard_entry_latitude") && q.containsKey("leaderboard_entry_longitude");
		e.m_latitude = getDouble(q, "leaderboard_entry_latitude");
		e.m_longitude = getDouble(q, "leaderboard_entry_longitude");
		e.m_createdMs = System.currentTimeMillis();
		m_entries.add(e);
		return "success\nleaderboard_entry_id=" + e.m_id + "\n";
	}

	// ---------------------------------------------------------------------------------------------------------
	// leaderboard_entry_get.php
	// ---------------------------------------------------------------------------------------------------------

	private String leaderboardEntryGet(Map<String, String> q) {
		String key = get(q, "leaderboard_load_key");
		String aux = get(q, "leaderboard_load_key_aux");
		int quizMode = q.containsKey("leaderboard_quiz_mode") ? getInt(q, "leaderboard_quiz_mode") : -1;
		double latitude = getDouble(q, "current_latitude");
		double longitude = getDouble(q, "current_longitude");
		List<Entry> matching = filter(key, aux, quizMode, getInt(q, "want_within_radius_km"), latitude, longitude,
				getInt(q, "want_only_user_id"), get(q, "want_only_multiple_user_ids"));
		Map<Entry, Integer> ranks = new HashMap<Entry, Integer>();
		List<Entry> result;

		String sessionUuid = get(q, "want_session_uuid");
		if (!sessionUuid.isEmpty()) {
			// Only this session, ranked where it would stand among the users' best entries.
			result = new ArrayList<Entry>();
			for (Entry e : m_entries) {
				if (e.m_sessionUuid.equals(sessionUuid)) {
					result.add(e);
					ranks.put(e, rankAmong(bestPerUser(matching), e));
				}
			}
		} else if (getBool(q, "want_quiz_history")) {
			result = new ArrayList<Entry>(matching);
			result.sort(NEWEST);
		} else {
			matching.sort(FASTEST);
			result = getBool(q, "want_only_unique_users") ? bestPerUser(matching) : matching;
			for (int i = 0; i < result.size(); i++) {
				ranks.put(result.get(i), i + 1);
			}
			String evenUuid = get(q, "want_session_uuid_even_if_not_from_unique_user");
			for (Entry e : matching) {
				if (!evenUuid.isEmpty() && e.m_sessionUuid.equals(evenUuid) && !result.contains(e)) {
					ranks.put(e, rankAmong(result, e));
					result.add(e);
					result.sort(FASTEST);
				}
			}
		}

		int wantCount = getInt(q, "want_count");
		if (wantCount > 0 && result.size() > wantCount) {
			result = result.subList(0, wantCount);
		}
		if (result.isEmpty()) {
			return "error_no_entries\n";
		}

		List<Entry> rankBoard = null;
		if (getBool(q, "want_user_stats_rank")) {
			rankBoard = bestPerUser(sorted(filter(key, aux, quizMode,
					getInt(q, "user_stats_rank_leaderboard_want_within_radius_km"), latitude, longitude,
					getInt(q, "user_stats_rank_leaderboard_want_only_user_id"),
					get(q, "user_stats_rank_leaderboard_want_only_multiple_user_ids"))));
			int rankCount = getInt(q, "user_stats_rank_leaderboard_want_count");
			if (rankCount > 0 && rankBoard.size() > rankCount) {
				rankBoard = rankBoard.subList(0, rankCount);
			}
		}

		StringBuilder reply = new StringBuilder("success\n");
		long now = System.currentTimeMillis();
		for (Entry e : result) {
			User user = m_users.get(e.m_userId);
			Map<String, String> out = new LinkedHashMap<String, String>();
			out.put("leaderboard_entry_id", "" + e.m_id);
			out.put("user_id", "" + e.m_userId);
			out.put("leaderboard_load_key", e.m_loadKey);
			out.put("leaderboard_quiz_mode", "" + e.m_quizMode);
			out.put("leaderboard_entry_session_uuid", e.m_sessionUuid);
			out.put("leaderboard_entry_elapsed_time_ms", "" + e.m_elapsedTimeMs);
			out.put("leaderboard_entry_num_mistakes", "" + e.m_numMistakes);
			out.put("leaderboard_entry_num_unique_cues", "" + e.m_numUniqueCues);
			out.put("leaderboard_entry_app_market_code", e.m_marketCode);
			double ageDays = (now - e.m_createdMs) / (double) DAY_MS;
			out.put("leaderboard_entry_age_in_days", "" + (int) ageDays);
			out.put("leaderboard_entry_youngness_based_on_expiry", formatDouble(Math.max(0.0, 1.0 - ageDays / EXPIRY_DAYS)));
			if (e.m_hasLocation) {
				out.put("leaderboard_entry_latitude", formatDouble(e.m_latitude));
				out.put("leaderboard_entry_longitude", formatDouble(e.m_longitude));
			}
			if (rankBoard != null) {
				out.put("leaderboard_entry_rank", "" + positionOfUser(rankBoard, e.m_userId));
			} else if (ranks.containsKey(e)) {
				out.put("leaderboard_entry_rank", "" + ranks.get(e));
			}
			if (getBool(q, "want_user_stats_history_tally")) {
				out.put("leaderboard_entry_history_tally", "" + filter(key, aux, quizMode, 0, 0, 0, e.m_userId, "").size());
			}
			if (getBool(q, "want_user_names") && user != null) {
				out.put("encoded_user_name", encodeHex(user.m_name));
			}
			if (getBool(q, "want_friendly_load_keys")) {
				out.put("encoded_leaderboard_entry_friendly_load_key", encodeHex(e.m_friendlyLoadKey));
			}
			if (getBool(q, "want_progress_samples")) {
				out.put("progress_ghost_samples", e.m_samples);
			}
			reply.append(formatProperties(out)).append('\n');
		}
		return reply.toString();
	}

	/** Entries for key (or aux key), quiz mode (-1 = all), radius (0 = off), one user (0 = off), user id list. */
	private List<Entry> filter(String key, String aux, int quizMode, int radiusKm, double latitude, double longitude,
			int onlyUserId, String multipleUserIds) {
		Set<Integer> userIds = new HashSet<Integer>();
		for (String id : multipleUserIds.split(",")) {
			if (!id.trim().isEmpty()) {
				userIds.add(toInt(id.trim()));
			}
		}
		List<Entry> result = new ArrayList<Entry>();
		for (Entry e : m_entries) {
			boolean keyOk = key.isEmpty() || e.m_loadKey.equals(key) || (!aux.isEmpty() && e.m_loadKey.equals(aux));
			boolean modeOk = quizMode == -1 || e.m_quizMode == quizMode;
			boolean radiusOk = radiusKm <= 0
					|| (e.m_hasLocation && distanceKm(latitude, longitude, e.m_latitude, e.m_longitude) <= radiusKm);
			boolean userOk = (onlyUserId == 0 || e.m_userId == onlyUserId) && (userIds.isEmpty() || userIds.contains(e.m_userId));
			if (keyOk && modeOk && radiusOk && userOk) {
				result.add(e);
			}
		}
		return result;
	}

	private static List<Entry> sorted(List<Entry> entries) {
		entries.sort(FASTEST);
		return entries;
	}

	/** Each user's fastest entry, fastest first. */
	private static List<Entry> bestPerUser(List<Entry> entries) {
		Map<Integer, Entry> best = new LinkedHashMap<Integer, Entry>();
		for (Entry e : entries) {
			Entry old = best.get(e.m_userId);
			if (old == null || FASTEST.compare(e, old) < 0) {
				best.put(e.m_userId, e);
			}
		}
		return sorted(new ArrayList<Entry>(best.values()));
	}

	/** 1-based position the entry holds, or would hold, in a fastest-first board. */
	private static int rankAmong(List<Entry> board, Entry entry) {
		int rank = 1;
		for (Entry e : board) {
			if (e != entry && FASTEST.compare(e, entry) < 0) {
				rank++;
			}
		}
		return rank;
	}

	/** 1-based position of the user's best entry in a unique-user board; 0 when the user is not on it. */
	private static int positionOfUser(List<Entry> board, int userId) {
		for (int i = 0; i < board.size(); i++) {
			if (board.get(i).m_userId == userId) {
				return i + 1;
			}
		}
		return 0;
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------------------------------------------------
	// user_facebook_like_get.php and the facebook_like.php browser page
	// ---------------------------------------------------------------------------------------------------------

	private String userFacebookLikeGet(Map<String, String> q) {
		User user = m_users.get(getInt(q, "user_id"));
		if (user == null) {
			return "error_no_entries\n";
		}
		if (!passwordMatches(user, get(q, "user_password"))) {
			return "error_access_denied\n";
		}
		return "success\nuser_facebook_like=" + (user.m_facebookLike ? 1 : 0) + "\n";
	}

	private String facebookLikePage(Map<String, String> q, String rawQuery) {
		User user = authenticatedUser(q);
		String ask = decodeHex(get(q, "localized_ask_for_like"));
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Like</title></head><body>\n");
		if (user == null) {
			html.append("<p>Unknown user or wrong password.</p>\n");
		} else {
			if (getBool(q, "like")) {
				user.m_facebookLike = true;
			}
			html.append("<p>").append(escapeHtml(ask.isEmpty() ? "Like to unlock" : ask)).append("</p>\n");
			if (user.m_facebookLike) {
				html.append("<p id=\"liked\">You like this. Locked card packs are now open.</p>\n");
			} else {
				String link = "facebook_like.php?" + (rawQuery == null ? "" : rawQuery + "&") + "like=1";
				html.append("<p><a id=\"like\" href=\"").append(escapeHtml(link)).append("\">Like</a></p>\n");
			}
		}
		return html.append("</body></html>\n").toString();
	}

	// ---------------------------------------------------------------------------------------------------------
	// Reverse geocoder: nearest place of www/places.txt ("lat;lng;locality;admin area;country" per line)
	// ---------------------------------------------------------------------------------------------------------

	private String reverseGeocode(Map<String, String> q) {
		// Google's reverse geocoder answers a latlng with several results, running from the street
		// address up to the country. This stub returns at most one result: the row of places.txt
		// nearest by great-circle distance. A missing or malformed latlng, or an empty or
		// unreadable places.txt, gives only ZERO_RESULTS here, whereas Google answers a malformed
		// latlng with INVALID_REQUEST.
		String[] latLng = get(q, "latlng").split(",");
		String[] nearest = null;
		if (latLng.length == 2) {
			double latitude = toDouble(latLng[0]);
			double longitude = toDouble(latLng[1]);
			double nearestKm = Double.MAX_VALUE;
			for (String line : readLines(m_www.resolve("places.txt"))) {
				String[] place = line.split(";");
				if (line.startsWith("#") || place.length != 5) {
					continue;
				}
				double km = distanceKm(latitude, longitude, toDouble(place[0]), toDouble(place[1]));
				if (km < nearestKm) {
					nearestKm = km;
					nearest = place;
				}
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
		if (nearest == null) {
			return xml.append(" <status>ZERO_RESULTS</status>\n</GeocodeResponse>\n").toString();
		}
		xml.append(" <status>OK</status>\n <result>\n");
		// The formatted address here is only the locality and the country of the row. Google's
		// formatted_address carries the full address of the result.
		xml.append("  <formatted_address>").append(nearest[2].trim()).append(", ").append(nearest[4].trim()).append("</formatted_address>\n");
		String[][] components = { { nearest[2], "locality" }, { nearest[3], "administrative_area_level_1" }, { nearest[4], "country" } };
		for (String[] component : components) {
			xml.append("  <address_component>\n");
			xml.append("   <long_name>").append(component[0].trim()).append("</long_name>\n");
			// The short name always repeats the long name here. Google often sends an abbreviated
			// short name instead, such as a two-letter code for a country.
			xml.append("   <short_name>").append(component[0].trim()).append("</short_name>\n");
			xml.append("   <type>").append(component[1]).append("</type>\n");
			xml.append("   <type>political</type>\n");
			xml.append("  </address_component>\n");
		}
		// The geometry here holds only the location, taken from the row's own coordinates rather
		// than the requested point. Google's geometry also carries location_type and a viewport.
		xml.append("  <geometry>\n   <location>\n    <lat>").append(nearest[0].trim()).append("</lat>\n    <lng>")
				.append(nearest[1].trim()).append("</lng>\n   </location>\n  </geometry>\n");
		return xml.append(" </result>\n</GeocodeResponse>\n").toString();
	}

	// ---------------------------------------------------------------------------------------------------------
	// Static files, replies and helpers
	// ---------------------------------------------------------------------------------------------------------

	private static Reply serveFile(Path root, String relative) {
		Path file = root.resolve(relative).normalize();
		try {
			if (file.startsWith(root.normalize()) && Files.isRegularFile(file)) {
				String type = relative.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
				return new Reply(200, type, Files.readAllBytes(file));
			}
		} catch (IOException e) {
			// answered as not found
		}
		return new Reply(404, "text/plain; charset=utf-8", "not found: " + relative + "\n");
	}

	/** The client sends values unescaped except " " as "%20"; split on '&', then on the first '='. */
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), pair.substring(equals + 1).replace("%20", " "));
				}
			}
		}
		return query;
	}

	/** One reply line "k1=v1&k2=v2"; empty values are left out so no "&&" can appear. */
	private static String formatProperties(Map<String, String> properties) {
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			if (property.getValue() != null && !property.getValue().isEmpty()) {
				line.append(line.length() == 0 ? "" : "&").append(property.getKey()).append('=').append(property.getValue());
			}
		}
		return line.toString();
	}

	/** The client's name encoding: 4 lowercase hex digits per UTF-16 unit. */
	private static String encodeHex(String text) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			hex.append(String.format(Locale.US, "%04x", (int) text.charAt(i)));
		}
		return hex.toString();
	}

	private static String decodeHex(String hex) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 4 <= hex.length(); i += 4) {
			try {
				text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
			} catch (NumberFormatException e) {
				break;
			}
		}
		return text.toString();
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static List<String> readLines(Path file) {
		try {
			return Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	private static String formatDouble(double value) {
		return String.format(Locale.US, "%f", value);
	}

	private static String get(Map<String, String> q, String key) {
		String value = q.get(key);
		return value == null ? "" : value;
	}

	private static int getInt(Map<String, String> q, String key) {
		return toInt(get(q, key));
	}

	private static double getDouble(Map<String, String> q, String key) {
		return toDouble(get(q, key));
	}

	/** Like the client: "1" or any case of "true". */
	private static boolean getBool(Map<String, String> q, String key) {
		String value = get(q, key);
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double toDouble(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}
}
