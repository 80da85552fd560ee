// Stands in for the app's PHP web services and Foursquare's venue search: the in-memory data and the work behind each endpoint.
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All server state and the logic of every endpoint. Each public entry point is synchronized, so
 * one request at a time reads or changes the data.
 */
final class Store {

	static final class User {
		final int id;
		String email;
		String password;			// null for an account made through Facebook only
		String idFb = "", token = "", nickname = "", sesso = "M", sessoPreferito = "E", dataNascita = "", idCitta = "";
		int crediti;
		boolean alwaysPremium;
		long premiumUntil;			// epoch ms, 0 = never
		int photoId;				// profile photo, 0 = none
		final Set<Integer> preferiti = new LinkedHashSet<>();
		final Set<Integer> bloccati = new LinkedHashSet<>();
		Checkin checkin;			// the latest one only

		User(int id, String email) {
			this.id = id;
			this.email = email;
		}
	}

	record Checkin(double lat, double lng, String venueId, long time) {}

	static final class Chat {
		final int id, start, end;
		boolean bomb;
		long updated;
		final List<Msg> msgs = new ArrayList<>();

		Chat(int id, int start, int end) {
			this.id = id;
			this.start = start;
			this.end = end;
		}

		boolean has(int user) {
			return start == user || end == user;
		}

		int other(int user) {
			return start == user ? end : start;
		}
	}

	record Msg(int id, int from, String text, String type, long time) {}

	record Poke(int id, int from, int to, int chat, long time) {}

	record Photo(int id, int owner, byte[] data, String type, String ext) {}

	record GalleryItem(int id, int owner, int photo) {}

	record City(String id, String nome) {}

	record Venue(String id, String name, String address, double lat, double lng) {}

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final List<City> cities;
	private final List<Venue> venues;

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, User> byEmail = new HashMap<>();
	private final Map<Integer, Chat> chats = new LinkedHashMap<>();
	private final List<Poke> pokes = new ArrayList<>();
	private final Map<Integer, Photo> photos = new HashMap<>();
	private final Map<Integer, GalleryItem> gallery = new LinkedHashMap<>();
	private final List<String> invites = new ArrayList<>();
	private int nextUser = 1, nextChat = 1, nextMsg = 1, nextPoke = 1, nextPhoto = 1, nextGallery = 1;

	Store(Path dataDir) {
		cities = new ArrayList<>();
		for (String[] r : readCsv(dataDir.resolve("cities.csv")))
			cities.add(new City(r[0], r[1]));
		venues = new ArrayList<>();
		for (String[] r : readCsv(dataDir.resolve("venues.csv")))
			venues.add(new Venue(r[0], r[1], r[2], Double.parseDouble(r[3]), Double.parseDouble(r[4])));
	}

	/** Runs the JSON endpoint {@code name} (the file name without ".php"); null for an unknown name. */
	synchronized Object call(String name, JSONObject in, String base) throws JSONException {
		return switch (name) {
			case "set_new_user" -> newUser(in);
			case "set_login" -> login(in);
			case "set_new_user_fb" -> newUserFb(in);
			case "set_new_pass" -> newPass(in);
			case "get_user_info" -> userInfo(in, base);
			case "get_user_info_by_id" -> userInfoById(in, base);
			case "set_nickname" -> setNickname(in);
			case "set_user_details" -> setUserDetails(in);
			case "set_delete_user" -> deleteUser(in);
			case "set_logout" -> logout(in);
			case "get_city" -> cities(in);
			case "set_checkin" -> checkin(in);
			case "get_checkin_by_radius" -> checkinByRadius(in, base);
			case "get_checkin_by_locale" -> checkinByLocale(in, base);
			case "get_coord_iduser" -> coordOfUser(in);
			case "set_lancia_bomba" -> dropBomb(in);
			case "set_message_v2" -> sendMessage(in);
			case "get_message" -> messages(in);
			case "get_chat_list1" -> chatList(in, base);
			case "set_delete_chat" -> deleteChat(in);
			case "get_poke_list1" -> pokeList(in);
			case "set_preferred_user" -> togglePreferred(in);
			case "get_preferred_users" -> relatedUsers(in, base, false);
			case "set_block_user" -> toggleBlocked(in);
			case "get_blocked_users" -> relatedUsers(in, base, true);
			case "set_user_invite" -> invite(in);
			case "get_gallery" -> gallery(in, base);
			case "set_delete_photo" -> deletePhoto(in);
			case "get_premium_user_status" -> premiumStatus(in);
			case "set_premium_h24" -> premium24h(in);
			case "set_credit" -> addCredit(in);
			case "set_always_premium" -> alwaysPremium(in);
			default -> null;
		};
	}

	// ---- accounts

	private JSONObject newUser(JSONObject in) throws JSONException {
		String email = str(in, "email"), password = raw(in, "password");
		if (!EMAIL.matcher(email).matches())
			return ee("Indirizzo email non valido");
		if (password.isEmpty())
			return ee("Password mancante");
		if (user(email) != null)
			return ee("Email già registrata");
		User u = addUser(email);
		u.password = password;
		return ok("Registrazione completata");
	}

	private JSONObject login(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		if (u == null || u.password == null || !u.password.equals(raw(in, "password")))
			return ee("Email o password errati");
		u.token = str(in, "token");
		return ok("Login effettuato");
	}

	private JSONObject newUserFb(JSONObject in) throws JSONException {
		String email = str(in, "email"), idFb = str(in, "id_fb");
		if (email.isEmpty() && idFb.isEmpty())
			return ee("Dati Facebook mancanti");
		User u = null;
		if (!idFb.isEmpty())
			for (User x : users.values())
				if (x.idFb.equals(idFb))
					u = x;
		if (u == null)
			u = user(email);
		if (u == null)
			u = addUser(email.isEmpty() ? idFb : email);
		if (!idFb.isEmpty())
			u.idFb = idFb;
		String birth = str(in, "b_date");
		if (u.dataNascita.isEmpty() && birthDate(birth) != null)
			u.dataNascita = birth;
		u.token = str(in, "token");
		return ok("Login effettuato");
	}

	private JSONObject newPass(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		if (u == null)
			return ee("Email non registrata");
		String alphabet = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < 8; i++)
			plain.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		u.password = md5(plain.toString());
		// The new password is printed to standard output and not mailed, though the reply says it
		// was sent by email.
		System.out.println("set_new_pass: new password for " + u.email + ": " + plain);
		return ok("La nuova password è stata inviata via email");
	}

	private JSONArray userInfo(JSONObject in, String base) throws JSONException {
		JSONArray out = new JSONArray();
		User u = user(str(in, "email"));
		if (u != null)
			out.put(userJson(u, base, true));
		return out;
	}

	private JSONArray userInfoById(JSONObject in, String base) throws JSONException {
		JSONArray out = new JSONArray();
		User me = user(str(in, "email")), u = byId(in, "id_user");
		if (u == null)
			return out;
		JSONObject o = userJson(u, base, true);
		o.put("eta", age(u.dataNascita));
		o.put("is_bloccato", me != null && me.bloccati.contains(u.id) ? "YES" : "NO");
		o.put("is_preferito", me != null && me.preferiti.contains(u.id) ? "YES" : "NO");
		return out.put(o);
	}

	private JSONObject setNickname(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		String nick = str(in, "nickname");
		if (u == null)
			return unknown();
		if (nick.isEmpty())
			return ee("Nickname mancante");
		for (User x : users.values())
			if (x != u && x.nickname.equalsIgnoreCase(nick))
				return ee("Nickname già in uso");
		u.nickname = nick;
		return ok("Nickname salvato");
	}

	private JSONObject setUserDetails(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		if (u == null)
			return unknown();
		String sesso = str(in, "sesso"), pref = str(in, "sesso_preferito"), city = str(in, "id_citta");
		if (!sesso.isEmpty() && !sesso.equals("M") && !sesso.equals("F"))
			return ee("Sesso non valido");
		if (!pref.isEmpty() && !pref.matches("[MFE]"))
			return ee("Preferenza non valida");
		String birth = null;
		if (in.has("nascita")) {
			birth = str(in, "nascita");
			if (!birth.isEmpty() && birthDate(birth) == null)
				return ee("Data di nascita non valida");
		}
		if (!city.isEmpty() && cityName(city).isEmpty())
			return ee("Città non valida");
		if (!sesso.isEmpty())
			u.sesso = sesso;
		if (!pref.isEmpty())
			u.sessoPreferito = pref;
		if (birth != null)
			u.dataNascita = birth;
		if (!city.isEmpty())
			u.idCitta = city;
		return ok("Profilo aggiornato");
	}

	private JSONObject deleteUser(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		String password = raw(in, "password");
		// The app may hold the typed text or its md5 form, so either matches the stored md5 form.
		if (u == null || u.password == null || !(u.password.equals(password) || u.password.equals(md5(password))))
			return ee("Password errata");
		users.remove(u.id);
		byEmail.remove(key(u.email));
		chats.values().removeIf(c -> c.has(u.id));
		pokes.removeIf(p -> p.from() == u.id || p.to() == u.id || !chats.containsKey(p.chat()));
		gallery.values().removeIf(g -> g.owner() == u.id);
		photos.values().removeIf(p -> p.owner() == u.id);
		for (User x : users.values()) {
			x.preferiti.remove(u.id);
			x.bloccati.remove(u.id);
		}
		return ok("Account eliminato");
	}

	private JSONObject logout(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		if (u == null)
			return unknown();
		u.token = "";
		return ok("Logout effettuato");
	}

	private JSONArray cities(JSONObject in) throws JSONException {
		String prefix = str(in, "text").toLowerCase(Locale.ITALIAN);
		JSONArray out = new JSONArray();
		cities.stream().filter(c -> c.nome().toLowerCase(Locale.ITALIAN).startsWith(prefix))
				.sorted(Comparator.comparing(City::nome))
				.forEach(c -> out.put(jsonOf("id", c.id(), "nome", c.nome())));
		return out;
	}

	// ---- places and people

	/** Foursquare's venue search: venues within radius of the point, nearest first. */
	synchronized JSONObject venueSearch(double lat, double lng, int radius, int limit) throws JSONException {
		// Each venue carries only id, name and a location with address, distance, lat and lng, and
		// meta only its code; Foursquare's venue search returns more fields, such as categories.
		JSONArray list = new JSONArray();
		venues.stream().map(v -> Map.entry(v, distance(lat, lng, v.lat(), v.lng())))
				.filter(e -> e.getValue() <= radius)
				.sorted(Map.Entry.comparingByValue())
				.limit(limit)
				.forEach(e -> {
					Venue v = e.getKey();
					JSONObject location = jsonOf("address", v.address(), "distance", e.getValue(), "lat", v.lat(), "lng", v.lng());
					list.put(jsonOf("id", v.id(), "name", v.name(), "location", location));
				});
		return jsonOf("meta", jsonOf("code", 200), "response", jsonOf("venues", list));
	}

	private JSONObject checkin(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		double lat = num(in, "lat"), lng = num(in, "lng");
		if (u == null)
			return unknown();
		if (!validPoint(lat, lng))
			return ee("Posizione non valida");
		u.checkin = new Checkin(lat, lng, str(in, "id_locale_fsq"), System.currentTimeMillis());
		return ok("Check-in effettuato");
	}

	private Object checkinByRadius(JSONObject in, String base) throws JSONException {
		User me = user(str(in, "email"));
		double lat = num(in, "lat"), lng = num(in, "lng");
		double radius = in.has("radius") ? num(in, "radius") : 500;
		if (me == null)
			return new JSONArray();
		if (!validPoint(lat, lng) || Double.isNaN(radius) || radius < 0)
			return ee("Parametri di ricerca non validi");
		String wanted = gender(str(in, "sesso")), interest = gender(str(in, "sesso_interest"));
		double from = in.has("age_start") ? num(in, "age_start") : 0, to = in.has("age_end") ? num(in, "age_end") : 1000;
		List<Map.Entry<User, Integer>> found = new ArrayList<>();
		for (User o : users.values()) {
			if (o == me || o.checkin == null || blockedPair(me, o))
				continue;
			int d = distance(lat, lng, o.checkin.lat(), o.checkin.lng());
			if (d > radius)
				continue;
			if (!wanted.equals("E") && !o.sesso.equals(wanted))
				continue;
			if (!interest.equals("E") && !o.sessoPreferito.equals("E") && !o.sessoPreferito.equals(interest))
				continue;
			Integer age = ageOf(o.dataNascita);
			if (age != null && (age < from || age > to))		// an unknown age passes
				continue;
			found.add(Map.entry(o, d));
		}
		found.sort(Map.Entry.comparingByValue());
		JSONArray out = new JSONArray();
		for (Map.Entry<User, Integer> e : found)
			out.put(personJson(e.getKey(), base).put("distance", (int) e.getValue()));
		return out;
	}

	private JSONArray checkinByLocale(JSONObject in, String base) throws JSONException {
		User me = user(str(in, "email"));
		String venue = str(in, "id_locale_fsq");
		JSONArray out = new JSONArray();
		if (me == null || venue.isEmpty())
			return out;
		users.values().stream()
				.filter(o -> o.checkin != null && venue.equals(o.checkin.venueId()) && !blockedPair(me, o))
				.sorted(Comparator.comparingLong((User o) -> o.checkin.time()).reversed())
				.forEach(o -> out.put(personJson(o, base)));
		return out;
	}

	private JSONObject coordOfUser(JSONObject in) throws JSONException {
		User u = byId(in, "id_user");
		if (u == null || u.checkin == null)
			return ee("Posizione non disponibile");
		return jsonOf("lat", u.checkin.lat(), "lng", u.checkin.lng());
	}

	private JSONObject dropBomb(JSONObject in) throws JSONException {
		User me = user(str(in, "email"));
		double lat = num(in, "lat"), lng = num(in, "lng"), radius = num(in, "raggio");
		String txt = raw(in, "txt"), type = str(in, "type");
		if (me == null)
			return unknown();
		if (!validPoint(lat, lng) || Double.isNaN(radius) || radius <= 0)
			return ee("Parametri della bomba non validi");
		if (txt.isBlank())
			return ee("Messaggio vuoto");
		int count = 0;
		for (User o : new ArrayList<>(users.values())) {
			if (o == me || o.checkin == null || blockedPair(me, o)
					|| distance(lat, lng, o.checkin.lat(), o.checkin.lng()) > radius)
				continue;
			send(me, o, txt, type.isEmpty() ? "3" : type, true);
			count++;
		}
		return ok("Bomba lanciata a " + count + " utenti");
	}

	// ---- social

	private JSONObject sendMessage(JSONObject in) throws JSONException {
		User me = user(str(in, "email")), to = byId(in, "id_user_end");
		String txt = raw(in, "txt"), type = str(in, "type");
		if (me == null || to == null || me == to)
			return unknown();
		if (blockedPair(me, to))
			return ee("Non puoi scrivere a questo utente");
		if (txt.isBlank())
			return ee("Messaggio vuoto");
		send(me, to, txt, type.isEmpty() ? "1" : type, false);
		return ok("Messaggio inviato");
	}

	private JSONArray messages(JSONObject in) throws JSONException {
		User me = user(str(in, "email")), other = byId(in, "id_user_end");
		JSONArray out = new JSONArray();
		Chat c = me == null || other == null ? null : chatOf(me.id, other.id);
		if (c == null)
			return out;
		double rows = in.has("number_rows") ? num(in, "number_rows") : 50;
		int n = Double.isNaN(rows) ? 50 : Math.max(0, (int) rows);
		for (Msg m : c.msgs.subList(Math.max(0, c.msgs.size() - n), c.msgs.size()))
			out.put(jsonOf("id", String.valueOf(m.id()), "testo", m.text(), "data", date(m.time()),
					"id_tipologia_msg", m.type(), "id_utente_start", String.valueOf(m.from())));
		return out;
	}

	private JSONArray chatList(JSONObject in, String base) throws JSONException {
		User me = user(str(in, "email"));
		String text = str(in, "text").toLowerCase(Locale.ITALIAN);
		JSONArray out = new JSONArray();
		if (me == null)
			return out;
		List<Chat> mine = new ArrayList<>();
		for (Chat c : chats.values())
			if (c.has(me.id) && users.get(c.other(me.id)).nickname.toLowerCase(Locale.ITALIAN).contains(text))
				mine.add(c);
		mine.sort(Comparator.comparingLong((Chat c) -> c.updated).thenComparingInt(c -> c.id).reversed());
		for (Chat c : mine) {
			User o = users.get(c.other(me.id));
			String last = c.msgs.isEmpty() ? "0" : String.valueOf(c.msgs.get(c.msgs.size() - 1).id());
			out.put(jsonOf("id", String.valueOf(c.id), "id_utente_end", String.valueOf(o.id), "data_update", date(c.updated),
					"last_msg_id", last, "nickname", o.nickname, "sesso", o.sesso, "link_foto_profilo", photoUrl(base, o.photoId),
					"is_bomba", c.bomb ? "YES" : "NO", "is_preferito", me.preferiti.contains(o.id) ? "YES" : "NO"));
		}
		return out;
	}

	private JSONObject deleteChat(JSONObject in) throws JSONException {
		User me = user(str(in, "email"));
		Chat c = chats.get(intOf(str(in, "id_chat")));
		if (me == null || c == null || !c.has(me.id))
			return ee("Chat non trovata");
		chats.remove(c.id);
		pokes.removeIf(p -> p.chat() == c.id);
		return ok("Chat eliminata");
	}

	private JSONArray pokeList(JSONObject in) throws JSONException {
		User me = user(str(in, "email"));
		JSONArray out = new JSONArray();
		if (me == null)
			return out;
		for (int i = pokes.size() - 1; i >= 0; i--) {
			Poke p = pokes.get(i);
			User from = users.get(p.from());
			if (p.to() == me.id && !blockedPair(me, from))
				out.put(jsonOf("id", String.valueOf(p.id()), "nickname", from.nickname, "id_user_start", String.valueOf(from.id),
						"data", date(p.time()), "id_chat", String.valueOf(p.chat())));
		}
		return out;
	}

	private JSONObject togglePreferred(JSONObject in) throws JSONException {
		User me = user(str(in, "email")), o = byId(in, "id_user");
		if (me == null || o == null || me == o)
			return unknown();
		if (me.preferiti.remove(o.id))
			return result("NON_PREFERITO", "Utente rimosso dai preferiti");
		me.preferiti.add(o.id);
		return result("PREFERITO", "Utente aggiunto ai preferiti");
	}

	private JSONObject toggleBlocked(JSONObject in) throws JSONException {
		User me = user(str(in, "email")), o = byId(in, "id_user");
		if (me == null || o == null || me == o)
			return unknown();
		if (me.bloccati.remove(o.id))
			return result("SBLOCCATO", "Utente sbloccato");
		me.bloccati.add(o.id);
		return result("BLOCCATO", "Utente bloccato");
	}

	private JSONArray relatedUsers(JSONObject in, String base, boolean blocked) throws JSONException {
		User me = user(str(in, "email"));
		JSONArray out = new JSONArray();
		if (me == null)
			return out;
		for (int id : blocked ? me.bloccati : me.preferiti)
			out.put(userJson(users.get(id), base, false).put("eta", age(users.get(id).dataNascita)));
		return out;
	}

	private JSONObject invite(JSONObject in) throws JSONException {
		User me = user(str(in, "my_email"));
		String invited = str(in, "email_user_ivited");
		if (me == null)
			return unknown();
		if (!EMAIL.matcher(invited).matches())
			return ee("Indirizzo email non valido");
		invites.add(me.email + " -> " + invited);
		// The invite is only recorded and printed; no email is sent, though the reply says the
		// invite went out.
		System.out.println("set_user_invite: " + me.email + " invites " + invited);
		return ok("Invito inviato");
	}

	// ---- gallery and photos

	/** Stores an uploaded photo as the profile photo or in the gallery of the account {@code email}. */
	synchronized JSONObject upload(String email, byte[] data, String fileName, boolean profile, String base) throws JSONException {
		User u = user(email == null ? "" : email.trim());
		if (u == null)
			return unknown();
		if (data == null || data.length == 0)
			return ee("File mancante");
		String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
		String ext = name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : name.endsWith(".webp") ? "webp" : "jpg";
		Photo p = new Photo(nextPhoto++, u.id, data, ext.equals("jpg") ? "image/jpeg" : "image/" + ext, ext);
		photos.put(p.id(), p);
		if (profile) {
			if (u.photoId != 0 && gallery.values().stream().noneMatch(g -> g.photo() == u.photoId))
				photos.remove(u.photoId);
			u.photoId = p.id();
			return ok("Foto profilo salvata").put("link_foto_profilo", photoUrl(base, p.id()));
		}
		GalleryItem g = new GalleryItem(nextGallery++, u.id, p.id());
		gallery.put(g.id(), g);
		return ok("Foto salvata").put("id", String.valueOf(g.id())).put("link_foto_big", photoUrl(base, p.id()));
	}

	synchronized Photo photo(int id) {
		return photos.get(id);
	}

	private JSONArray gallery(JSONObject in, String base) throws JSONException {
		User owner = byId(in, "id_user");
		JSONArray out = new JSONArray();
		if (user(str(in, "email")) == null || owner == null)
			return out;
		for (GalleryItem g : gallery.values())
			if (g.owner() == owner.id) {
				String url = photoUrl(base, g.photo());
				out.put(jsonOf("id", String.valueOf(g.id()), "id_foto", String.valueOf(g.photo()), "link_foto_big", url, "link_foto_thumb", url));
			}
		return out;
	}

	private JSONObject deletePhoto(JSONObject in) throws JSONException {
		User me = user(str(in, "email"));
		GalleryItem g = gallery.get(intOf(str(in, "id_foto")));
		if (me == null || g == null || g.owner() != me.id)
			return ee("Foto non trovata");
		gallery.remove(g.id());
		if (me.photoId != g.photo())
			photos.remove(g.photo());
		return ok("Foto eliminata");
	}

	// ---- premium and coins

	private JSONArray premiumStatus(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		JSONArray out = new JSONArray();
		if (u == null)
			return out;
		boolean premium = u.alwaysPremium || u.premiumUntil > System.currentTimeMillis();
		return out.put(jsonOf("coins", String.valueOf(u.crediti), "is_always_premium", u.alwaysPremium ? "1" : "0",
				"is_premium", premium ? "1" : "0", "data_scadenza_premium", u.premiumUntil == 0 ? "" : date(u.premiumUntil)));
	}

	private JSONObject premium24h(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		if (u == null)
			return unknown();
		if (u.crediti <= 0)
			return ee("Crediti insufficienti: acquista crediti per diventare premium");
		u.crediti--;
		// A period still running is extended by 24 h rather than cut short.
		u.premiumUntil = Math.max(u.premiumUntil, System.currentTimeMillis()) + DAY_MS;
		return ok("Premium attivo fino al " + date(u.premiumUntil));
	}

	private JSONObject addCredit(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		double coins = num(in, "coins");
		if (u == null)
			return unknown();
		if (Double.isNaN(coins) || coins < 1 || coins != Math.floor(coins))
			return ee("Numero di crediti non valido");
		u.crediti += (int) coins;
		return ok("Crediti aggiunti: " + (int) coins);
	}

	private JSONObject alwaysPremium(JSONObject in) throws JSONException {
		User u = user(str(in, "email"));
		if (u == null)
			return unknown();
		u.alwaysPremium = true;
		return ok("Premium per sempre attivo");
	}

	// ---- helpers

	private User addUser(String email) {
		User u = new User(nextUser++, email);
		users.put(u.id, u);
		byEmail.put(key(email), u);
		return u;
	}

	private User user(String email) {
		return byEmail.get(key(email));
	}

	private User byId(JSONObject in, String field) {
		return users.get(intOf(str(in, field)));
	}

	private static String key(String email) {
		return email.trim().toLowerCase(Locale.ROOT);
	}

	private void send(User from, User to, String text, String type, boolean bomb) {
		long now = System.currentTimeMillis();
		Chat c = chatOf(from.id, to.id);
		if (c == null) {
			c = new Chat(nextChat++, from.id, to.id);
			chats.put(c.id, c);
			pokes.add(new Poke(nextPoke++, from.id, to.id, c.id, now));
		}
		c.bomb |= bomb;
		c.msgs.add(new Msg(nextMsg++, from.id, text, type, now));
		c.updated = now;
	}

	private Chat chatOf(int a, int b) {
		for (Chat c : chats.values())
			if (c.has(a) && c.has(b))
				return c;
		return null;
	}

	private static boolean blockedPair(User a, User b) {
		return a.bloccati.contains(b.id) || b.bloccati.contains(a.id);
	}

	private JSONObject userJson(User u, String base, boolean credits) throws JSONException {
		JSONObject o = jsonOf("id", String.valueOf(u.id), "email", u.email, "nickname", u.nickname, "sesso", u.sesso,
				"data_nascita", u.dataNascita, "id_citta", u.idCitta, "nome_citta", cityName(u.idCitta),
				"link_foto_profilo", photoUrl(base, u.photoId), "sesso_preferito", u.sessoPreferito);
		return credits ? o.put("crediti", String.valueOf(u.crediti)) : o;
	}

	private JSONObject personJson(User u, String base) {
		return jsonOf("id_utente", String.valueOf(u.id), "nickname", u.nickname, "sesso", u.sesso,
				"link_foto_profilo", photoUrl(base, u.photoId), "eta", age(u.dataNascita), "lat", u.checkin.lat(), "lng", u.checkin.lng());
	}

	private String photoUrl(String base, int id) {
		Photo p = photos.get(id);
		return p == null ? "" : base + "/photos/" + p.id() + "." + p.ext();
	}

	private String cityName(String id) {
		for (City c : cities)
			if (c.id().equals(id))
				return c.nome();
		return "";
	}

	private static String gender(String s) {
		return s.equals("M") || s.equals("F") ? s : "E";
	}

	private static boolean validPoint(double lat, double lng) {
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;	// false for NaN
	}

	/** Great-circle distance in whole metres. */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	private static LocalDate birthDate(String s) {
		try {
			LocalDate d = LocalDate.parse(s);
			return d.isAfter(LocalDate.now(ZoneOffset.UTC)) ? null : d;
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static Integer ageOf(String birth) {
		LocalDate d = birthDate(birth);
		return d == null ? null : Period.between(d, LocalDate.now(ZoneOffset.UTC)).getYears();
	}

	private static String age(String birth) {
		Integer a = ageOf(birth);
		return a == null ? "" : String.valueOf(a);
	}

	static String date(long ms) {
		return DATE_TIME.format(Instant.ofEpochMilli(ms));
	}

	/** The DataHelper.md5 of the app: md5 of the UTF-8 string, 32 lowercase hex digits. */
	static String md5(String s) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value as sent, "" when absent or null. */
	private static String raw(JSONObject in, String key) {
		Object o = in.opt(key);
		return o == null || o == JSONObject.NULL ? "" : o.toString();
	}

	private static String str(JSONObject in, String key) {
		return raw(in, key).trim();
	}

	/** A number sent as a JSON number or a string (a trailing f is allowed); NaN when absent or not a number. */
	static double num(JSONObject in, String key) {
		return parseNum(str(in, key));
	}

	static double parseNum(String s) {
		s = s.trim();
		if (s.endsWith("f") || s.endsWith("F"))
			s = s.substring(0, s.length() - 1);
		try {
			return s.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?") ? Double.parseDouble(s) : Double.NaN;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static int intOf(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static JSONObject jsonOf(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject result(String result, String message) {
		return jsonOf("result", result, "message", message);
	}

	static JSONObject ok(String message) {
		return result("OK", message);
	}

	static JSONObject ee(String message) {
		return result("EE", message);
	}

	private static JSONObject unknown() {
		return ee("Utente non trovato");
	}

	/** Rows of a small CSV file after its header; fields may be double-quoted. */
	private static List<String[]> readCsv(Path file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + file.toAbsolutePath(), e);
		}
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			if (line.isBlank())
				continue;
			List<String> fields = new ArrayList<>();
			StringBuilder cur = new StringBuilder();
			boolean quoted = false;
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cur.append('"');
					i++;
				} else if (ch == '"') {
					quoted = !quoted;
				} else if (ch == ',' && !quoted) {
					fields.add(cur.toString().trim());
					cur.setLength(0);
				} else {
					cur.append(ch);
				}
			}
			fields.add(cur.toString().trim());
			rows.add(fields.toArray(new String[0]));
		}
		return rows;
	}
}
