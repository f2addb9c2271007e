/*
 * A plain stand-in for the Dropbox sign-in page (OAuth 2 authorize step, token flow), not the real
 * service. Listens on 127.0.0.1:18233:
 *   GET /oauth2/authorize?client_id=..&redirect_uri=..&state=..
 *       a small sign-in page with a "許可" (allow) link and a "キャンセル" link;
 *   "許可" redirects to
 *       <redirect_uri>#access_token=<new token>&token_type=bearer&uid=1&account_id=<id>&state=<state>
 *   "キャンセル" redirects to
 *       <redirect_uri>#error=access_denied&error_description=...&state=<state>
 * (state is left out when the request had none). Issued tokens are kept for tests (issuedTokens()).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DropboxServer {

	public static final int PORT = 18233;
	static final String NAME = "DropboxServer";
	/** The one local account every sign-in gets. */
	public static final String UID = "1";
	public static final String ACCOUNT_ID = "dbid:AAAlocalstubaccount0001";
	public static final String EMAIL = "pachibo.tester@example.com";

	public static void start() {
		if (StubServers.isRunning(NAME))
			return;
		StubServers.startServer(NAME, PORT, new DropboxServer()::handle);
	}

	/** The access tokens issued so far, oldest first. */
	public static List<String> issuedTokens() {
		List<String> list = new ArrayList<>();
		for (Object[] t : tokenList())
			list.add((String) t[0]);
		return list;
	}

	/** Whether this token was issued here (the app may show it to a stand-in API). */
	public static boolean isIssued(String token) {
		return issuedTokens().contains(token);
	}

	/** {token, client_id, time} */
	@SuppressWarnings("unchecked")
	private static List<Object[]> tokenList() {
		return (List<Object[]>) shared().computeIfAbsent("tokens", k -> new CopyOnWriteArrayList<Object[]>());
	}

	private static ConcurrentMap<String, Object> shared() {
		return StubServers.shared(NAME);
	}

	MiniHttp.Response handle(MiniHttp.Request r) {
		if (!r.path.equals("/oauth2/authorize"))
			return MiniHttp.Response.of(404, "text/html; charset=utf-8", page("<p>ページが見つかりません。</p>"));
		Map<String, String> p = r.query();
		p.putAll(r.form());
		String clientId = p.get("client_id"), redirect = p.get("redirect_uri"), state = p.get("state");
		if (clientId == null || clientId.isEmpty() || redirect == null || !redirect.contains(":"))
			return MiniHttp.Response.of(400, "text/html; charset=utf-8",
					page("<p>リクエストが正しくありません: client_id と redirect_uri が必要です。</p>"));
		String stateTail = state == null ? "" : "&state=" + MiniHttp.encode(state);

		if (p.containsKey("allow")) {
			String token = "sl." + TwitterServer.randomText(60);
			tokenList().add(new Object[] { token, clientId, System.currentTimeMillis() });
			return MiniHttp.Response.redirect(redirect + "#access_token=" + token + "&token_type=bearer&uid=" + UID
					+ "&account_id=" + MiniHttp.encode(ACCOUNT_ID) + stateTail);
		}
		if (p.containsKey("cancel"))
			return MiniHttp.Response.redirect(redirect + "#error=access_denied&error_description="
					+ MiniHttp.encode("The user chose not to give your app access to their Dropbox account.") + stateTail);

		String base = "/oauth2/authorize?client_id=" + MiniHttp.encode(clientId) + "&redirect_uri=" + MiniHttp.encode(redirect)
				+ (state == null ? "" : "&state=" + MiniHttp.encode(state)) + "&response_type=token";
		return MiniHttp.Response.of(200, "text/html; charset=utf-8", page(
				"<h1>Dropbox</h1>"
				+ "<p>" + MiniHttp.html(EMAIL) + " としてログインしています。</p>"
				+ "<p>アプリ「" + MiniHttp.html(clientId) + "」が Dropbox のファイルとフォルダへのアクセスを求めています。</p>"
				+ "<p><a id=\"allow\" href=\"" + MiniHttp.html(base + "&allow=1") + "\">許可</a> "
				+ "<a id=\"cancel\" href=\"" + MiniHttp.html(base + "&cancel=1") + "\">キャンセル</a></p>"));
	}

	private static String page(String content) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Dropbox - API リクエストの承認</title></head><body>"
				+ content + "</body></html>";
	}
}
