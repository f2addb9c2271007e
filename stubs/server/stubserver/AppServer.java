/*
 * A plain stand-in for the app's own server (the "pachibo" CGI scripts), not the real service.
 * Listens on 127.0.0.1:18231 under /pachibo/ (the app's string resource server_url):
 *   hall.cgi     the hall database: gps, near, search, address, city, hall
 *   pachibo.cgi  the machine database (all, search, alphabet, machine), create_machine,
 *                create_hall, transfer upload (write_inherit, read_inherit, read_inherit_error)
 *                and the pings (first, start, result, analysis, color, ... any other mode)
 *   inherit/NNNN.pcb  the transfer download by number
 * Halls and machines come from stubs/server/halls.csv and machines.csv (invented entries) and are
 * searched, counted and extended in memory. Every request is logged for tests (requests()).
 * Written from the app's callers: HttpPoster, HallServer, MachineServer, DataTransferDialog,
 * CalendarView.onStringResult.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class AppServer {

	public static final int PORT = 18231;
	static final String NAME = "AppServer";
	static final String ROOT = "/pachibo/";

	/** Most halls a position search (gps, near) returns. */
	static final int MAX_NEAR = 20;
	/** Most entries a keyword search returns. */
	static final int MAX_SEARCH = 100;
	/** Version of the city lists (must be non-zero: the app takes 0 as "not fetched"). */
	static final int CITY_VERSION = 1;
	/** How long an upload stays fetchable by its number: 24 h. */
	static final long INHERIT_LIFETIME = 24L * 60 * 60 * 1000;

	static final String[] PREFECTURES = {
		"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県",
		"埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
		"岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
		"鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
		"佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県" };

	/** The machine index initials, as the app lists them (ServerUrls.alphabets). */
	static final String INITIALS = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヲン";

	// ---------------------------------------------------------------- test accessors

	/** One request as received. */
	public static final class Request {
		/** The path under /pachibo/: "pachibo.cgi", "hall.cgi" or "inherit/NNNN.pcb". */
		public final String script;
		/** The query's mode, or null. */
		public final String mode;
		/** The query parameters, %XX-decoded as UTF-8. */
		public final Map<String, String> params;
		/** The raw body. */
		public final byte[] body;

		Request(Object[] r) {
			script = (String) r[0];
			mode = (String) r[1];
			@SuppressWarnings("unchecked")
			Map<String, String> p = (Map<String, String>) r[2];
			params = Collections.unmodifiableMap(p);
			body = ((byte[]) r[3]).clone();
		}

		/** The body as UTF-8 text. */
		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The text after "data=" in the body (taken raw), or null when the body has none. */
		public String data() {
			return dataOf(body);
		}

		@Override
		public String toString() {
			return script + "?" + params + (body.length > 0 ? " body=" + bodyText() : "");
		}
	}

	/** Starts the server once per JVM (see StubServers). */
	public static void start() {
		if (StubServers.isRunning(NAME))
			return;
		AppServer server = new AppServer();
		StubServers.startServer(NAME, PORT, server::handle);
	}

	/** Every request received so far, oldest first. */
	public static List<Request> requests() {
		List<Request> list = new ArrayList<>();
		for (Object[] r : log())
			list.add(new Request(r));
		return list;
	}

	/** The requests with this mode, oldest first. */
	public static List<Request> requests(String mode) {
		List<Request> list = new ArrayList<>();
		for (Request r : requests())
			if (mode.equals(r.mode))
				list.add(r);
		return list;
	}

	public static void clearRequests() {
		log().clear();
	}

	/** The message sent in the first/start reply ("" for none). A ',' is sent as '，'. */
	public static void setMessage(String message) {
		shared().put("message", message == null ? "" : message);
	}

	/** The latest version sent in the first/start reply, 0..999 (123 means 1.2.3). Default 100. */
	public static void setLatestVersion(int version) {
		if (version < 0 || version > 999)
			throw new IllegalArgumentException("latest_version must have three digits: " + version);
		shared().put("latest_version", version);
	}

	/** One more name=value entry in the first/start reply (the app keeps it as init_code, e.g. send_result=1). */
	public static void setSetting(String name, String value) {
		settings().put(name, value);
	}

	/** Back to the start: data files reloaded, uploads and log dropped, settings to defaults. */
	public static void reset() {
		Object r = shared().get("reset");
		if (r instanceof Runnable)
			((Runnable) r).run();
		clearRequests();
		shared().remove("message");
		shared().remove("latest_version");
		settings().clear();
	}

	static ConcurrentMap<String, Object> shared() {
		return StubServers.shared(NAME);
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> log() {
		return (List<Object[]>) shared().computeIfAbsent("requests", k -> new CopyOnWriteArrayList<Object[]>());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> settings() {
		return (Map<String, String>) shared().computeIfAbsent("settings",
				k -> Collections.synchronizedMap(new LinkedHashMap<String, String>()));
	}

	// ---------------------------------------------------------------- data

	static final class Hall {
		int id, prefecture;
		String city = "", name, address = "";
		double lat = Double.NaN, lng = Double.NaN;
		boolean fromFile;

		boolean hasPosition() {
			return !Double.isNaN(lat) && !Double.isNaN(lng);
		}
	}

	static final class Machine {
		int id, score;
		String name, reading = "", maker = "", comment = "", sortKey = "";
		boolean fromFile;
	}

	private final List<Hall> halls = new ArrayList<>();
	private final List<Machine> machines = new ArrayList<>();
	/** Uploads by number: {byte[] data, Long expiry}. */
	private final Map<Integer, Object[]> inherits = new HashMap<>();
	private final Random random = new Random();

	AppServer() {
		load();
		shared().put("reset", (Runnable) this::load);
	}

	private synchronized void load() {
		File dir = StubServers.dataDir();
		halls.clear();
		machines.clear();
		inherits.clear();
		for (String[] f : readCsv(new File(dir, "halls.csv"), 7)) {
			Hall h = new Hall();
			h.id = Integer.parseInt(f[0]);
			h.prefecture = Integer.parseInt(f[1]);
			h.city = f[2];
			h.name = f[3];
			h.address = f[4];
			h.lat = Double.parseDouble(f[5]);
			h.lng = Double.parseDouble(f[6]);
			h.fromFile = true;
			halls.add(h);
		}
		for (String[] f : readCsv(new File(dir, "machines.csv"), 7)) {
			Machine m = new Machine();
			m.id = Integer.parseInt(f[0]);
			m.name = f[1];
			m.reading = f[2];
			m.maker = f[3];
			m.comment = f[4];
			m.sortKey = f[5];
			m.score = Integer.parseInt(f[6]);
			m.fromFile = true;
			machines.add(m);
		}
	}

	private static List<String[]> readCsv(File file, int fields) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split(",", -1);
				if (f.length != fields)
					throw new IllegalStateException(file + ": expected " + fields + " fields: " + line);
				rows.add(f);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
		return rows;
	}

	// ---------------------------------------------------------------- HTTP

	MiniHttp.Response handle(MiniHttp.Request r) {
		if (!r.path.startsWith(ROOT))
			return MiniHttp.Response.of(404, "text/plain; charset=UTF-8", "Not Found");
		String script = r.path.substring(ROOT.length());
		Map<String, String> q = r.query();
		String mode = q.get("mode");
		log().add(new Object[] { script, mode, new LinkedHashMap<>(q), r.body });

		if (script.startsWith("inherit/"))
			return download(script);
		String data = dataOf(r.body);
		String payload;
		if (script.equals("hall.cgi"))
			payload = hallScript(mode, q, data);
		else if (script.equals("pachibo.cgi"))
			payload = mainScript(mode, q, data, r.body);
		else
			return MiniHttp.Response.of(404, "text/plain; charset=UTF-8", "Not Found");
		return MiniHttp.Response.of(200, "text/html; charset=UTF-8", "<html><head></head>" + payload + "</html>");
	}

	/** Everything after the first "data=", not form-decoded (the app sends it raw). */
	static String dataOf(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		int p = text.indexOf("data=");
		return p < 0 ? null : text.substring(p + 5);
	}

	private synchronized String hallScript(String mode, Map<String, String> q, String data) {
		if (mode == null)
			return error("modeがありません。");
		switch (mode) {
		case "gps":
			return gps(data);
		case "near":
			return near(q.get("id"));
		case "search":
			return hallSearch(data);
		case "address":
			return address(q.get("id"), data);
		case "city":
			return cities();
		case "hall":
			return chooseHall(q.get("id"));
		default:
			return error("不明なモードです。");
		}
	}

	private synchronized String mainScript(String mode, Map<String, String> q, String data, byte[] body) {
		if (mode == null)
			return error("modeがありません。");
		switch (mode) {
		case "all":
			return machineList(new ArrayList<>(machines));
		case "search":
			return machineSearch(data);
		case "alphabet":
			return alphabet(data);
		case "machine":
			return chooseMachine(q.get("id"));
		case "create_machine":
			return createMachine(q.get("id"), q.get("name"));
		case "create_hall":
			return createHall(q.get("id"), q.get("name"));
		case "write_inherit":
			return writeInherit(q.get("crc"), body);
		case "first":
		case "start":
			return startReply();
		default:
			// read_inherit, read_inherit_error and the pings: logged above.
			return "Success";
		}
	}

	private static String error(String message) {
		return "Error," + clean(message);
	}

	/** Text safe as one field of a reply: no ',' and no line break. */
	static String clean(String s) {
		return s.replace(',', '，').replace("\r", "").replace('\n', ' ');
	}

	// ---------------------------------------------------------------- halls

	private String hallList(List<Hall> list, Map<Hall, Long> distances) {
		StringBuilder sb = new StringBuilder("Success,").append(list.size());
		for (Hall h : list) {
			long x = distances == null ? 0 : distances.get(h);
			sb.append(',').append(h.id).append(',').append(x).append(',').append(clean(h.name)).append(',')
					.append(clean(h.address));
		}
		return sb.toString();
	}

	private String gps(String data) {
		String[] p = data == null ? new String[0] : data.trim().split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(p[0].trim());
			lng = Double.parseDouble(p[1].trim());
		} catch (RuntimeException e) {
			return error("位置情報が正しくありません。");
		}
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
			return error("位置情報が正しくありません。");
		return nearest(lat, lng, null);
	}

	private String near(String idText) {
		Hall center = findHall(idText);
		if (center == null)
			return error("ホールが見つかりません。");
		if (!center.hasPosition())
			return error("このホールには位置情報がありません。");
		return nearest(center.lat, center.lng, center);
	}

	/** The halls with a position nearest to (lat, lng), nearest first, without the excluded one. */
	private String nearest(double lat, double lng, Hall excluded) {
		Map<Hall, Long> distances = new HashMap<>();
		List<Hall> list = new ArrayList<>();
		for (Hall h : halls) {
			if (h == excluded || !h.hasPosition())
				continue;
			distances.put(h, Math.round(distanceMeters(lat, lng, h.lat, h.lng)));
			list.add(h);
		}
		list.sort(Comparator.comparingLong(distances::get));
		if (list.size() > MAX_NEAR)
			list = new ArrayList<>(list.subList(0, MAX_NEAR));
		return hallList(list, distances);
	}

	static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String hallSearch(String data) {
		List<String> words = words(data);
		if (words.isEmpty())
			return error("検索する言葉を入力してください。");
		List<Hall> list = new ArrayList<>();
		for (Hall h : halls) {
			if (matchesAll(words, h.name, h.address) && list.size() < MAX_SEARCH)
				list.add(h);
		}
		return hallList(list, null);
	}

	private String address(String idText, String data) {
		int pref = parseInt(idText, 0);
		if (pref < 1 || pref > 47)
			return error("都道府県が正しくありません。");
		if (data == null || data.trim().isEmpty())
			return error("市区町村を選んでください。");
		String wanted = data.trim();
		List<Hall> list = new ArrayList<>();
		for (Hall h : halls) {
			if (h.prefecture != pref)
				continue;
			if ((PREFECTURES[pref - 1] + h.city).equals(wanted) || (!h.address.isEmpty() && h.address.startsWith(wanted)))
				list.add(h);
		}
		return hallList(list, null);
	}

	/** "Success,<version>" then 47 lines, one per prefecture, of its cities in data-file order. */
	private String cities() {
		StringBuilder sb = new StringBuilder("Success,").append(CITY_VERSION).append('\n');
		for (int pref = 1; pref <= 47; pref++) {
			List<String> names = new ArrayList<>();
			for (Hall h : halls) {
				if (h.prefecture == pref && !h.city.isEmpty() && !names.contains(h.city))
					names.add(h.city);
			}
			for (int i = 0; i < names.size(); i++)
				sb.append(i == 0 ? "" : ",").append(clean(names.get(i)));
			sb.append('\n');
		}
		return sb.toString();
	}

	private String chooseHall(String idText) {
		Hall h = findHall(idText);
		if (h == null)
			return error("ホールが見つかりません。");
		return "Success";
	}

	private String createHall(String idText, String name) {
		int id = parseInt(idText, -1);
		if (id < 0 || name == null || name.trim().isEmpty())
			return error("ホールの登録内容が正しくありません。");
		Hall h = findHall(idText);
		if (h != null && h.fromFile)
			return error("このIDは使われています。");
		if (h == null) {
			h = new Hall();
			h.id = id;
			halls.add(h);
		}
		h.name = clean(name.trim());
		return "Success";
	}

	private Hall findHall(String idText) {
		int id = parseInt(idText, -1);
		for (Hall h : halls)
			if (h.id == id)
				return h;
		return null;
	}

	// ---------------------------------------------------------------- machines

	private String machineList(List<Machine> list) {
		StringBuilder sb = new StringBuilder("Success,").append(list.size());
		for (Machine m : list) {
			sb.append(',').append(m.id).append(',').append(clean(m.name)).append(',').append(clean(m.maker)).append(',')
					.append(clean(m.comment)).append(',').append(clean(m.sortKey)).append(',').append(m.score);
		}
		return sb.toString();
	}

	private String machineSearch(String data) {
		List<String> words = words(data);
		if (words.isEmpty())
			return error("検索する言葉を入力してください。");
		List<Machine> list = new ArrayList<>();
		for (Machine m : machines) {
			if (matchesAll(words, m.name, m.reading, m.maker) && list.size() < MAX_SEARCH)
				list.add(m);
		}
		return machineList(list);
	}

	private String alphabet(String data) {
		String letter = data == null ? "" : data.trim();
		if (letter.length() != 1 || INITIALS.indexOf(letter.charAt(0)) < 0)
			return error("頭文字が正しくありません。");
		List<Machine> list = new ArrayList<>();
		for (Machine m : machines) {
			if (letter.equals(initial(m.reading.isEmpty() ? m.name : m.reading)))
				list.add(m);
		}
		return machineList(list);
	}

	/** Each choice of a machine raises its score (the popularity the app sorts its second tab by). */
	private String chooseMachine(String idText) {
		Machine m = findMachine(idText);
		if (m == null)
			return error("機種が見つかりません。");
		m.score++;
		return "Success";
	}

	private String createMachine(String idText, String name) {
		int id = parseInt(idText, -1);
		if (id < 0 || name == null || name.trim().isEmpty())
			return error("機種の登録内容が正しくありません。");
		Machine m = findMachine(idText);
		if (m != null && m.fromFile)
			return error("このIDは使われています。");
		if (m == null) {
			m = new Machine();
			m.id = id;
			m.sortKey = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
			machines.add(m);
		}
		m.name = clean(name.trim());
		return "Success";
	}

	private Machine findMachine(String idText) {
		int id = parseInt(idText, -1);
		for (Machine m : machines)
			if (m.id == id)
				return m;
		return null;
	}

	/** The index initial of a reading: katakana, without voicing marks, small kana made large. */
	static String initial(String reading) {
		String s = toKatakana(Normalizer.normalize(reading.trim(), Normalizer.Form.NFKC));
		if (s.isEmpty())
			return "";
		String first = Normalizer.normalize(s.substring(0, 1), Normalizer.Form.NFD).replace("\u3099", "").replace("\u309A", "");
		first = Normalizer.normalize(first, Normalizer.Form.NFC);
		int small = "ァィゥェォッャュョヮヵヶ".indexOf(first);
		return small < 0 ? first : String.valueOf("アイウエオツヤユヨワカケ".charAt(small));
	}

	static String toKatakana(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			sb.append(c >= '\u3041' && c <= '\u3096' ? (char) (c + 0x60) : c);
		return sb.toString();
	}

	/** Text for matching: NFKC, lower case, hiragana as katakana. */
	static String fold(String s) {
		return toKatakana(Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT));
	}

	private static List<String> words(String data) {
		List<String> words = new ArrayList<>();
		if (data != null)
			for (String w : fold(data).split("[\\s\u3000]+"))
				if (!w.isEmpty())
					words.add(w);
		return words;
	}

	/** Every word is found in at least one of the fields. */
	private static boolean matchesAll(List<String> words, String... fields) {
		for (String w : words) {
			boolean found = false;
			for (String f : fields)
				found |= f != null && fold(f).contains(w);
			if (!found)
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- transfer

	private String writeInherit(String crcText, byte[] body) {
		if (body.length == 0)
			return error("データがありません。");
		CRC32 crc = new CRC32();
		crc.update(body, 0, body.length);
		if (crcText == null || !crcText.trim().equals(Long.toString(crc.getValue())))
			return error("データが壊れています。");
		dropExpired();
		if (inherits.size() >= 9999)
			return error("ただいま混み合っています。");
		int num;
		do
			num = 1 + random.nextInt(9999);
		while (inherits.containsKey(num));
		inherits.put(num, new Object[] { body.clone(), System.currentTimeMillis() + INHERIT_LIFETIME });
		return String.format("inherit_num=%04d", num);
	}

	private synchronized MiniHttp.Response download(String script) {
		Matcher m = Pattern.compile("inherit/(\\d{4})\\.pcb").matcher(script);
		dropExpired();
		Object[] entry = m.matches() ? inherits.get(Integer.parseInt(m.group(1))) : null;
		if (entry == null)
			return MiniHttp.Response.of(404, "text/plain; charset=UTF-8", "Not Found");
		return MiniHttp.Response.bytes(200, "application/octet-stream", ((byte[]) entry[0]).clone());
	}

	private void dropExpired() {
		long now = System.currentTimeMillis();
		inherits.values().removeIf(e -> (Long) e[1] <= now);
	}

	// ---------------------------------------------------------------- first / start

	/** message=...,latest_version=NNN[,name=value...] as CalendarView.onStringResult reads it. */
	private static String startReply() {
		Object message = shared().get("message");
		Object version = shared().get("latest_version");
		StringBuilder sb = new StringBuilder("message=").append(clean(message == null ? "" : (String) message));
		sb.append(",latest_version=").append(String.format("%03d", version == null ? 100 : (Integer) version));
		synchronized (settings()) {
			for (Map.Entry<String, String> e : settings().entrySet())
				sb.append(',').append(clean(e.getKey())).append('=').append(clean(e.getValue()));
		}
		return sb.toString();
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
