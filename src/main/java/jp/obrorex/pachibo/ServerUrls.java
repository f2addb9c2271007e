package jp.obrorex.pachibo;

import android.content.Context;

/**
 * The app's server addresses and the tables shared with it. The server root comes from the
 * string resource {@code server_url}.
 */
public class ServerUrls {

	/** The 47 prefectures in JIS order; prefecture n is prefectureNames[n-1]. */
	static final String[] prefectureNames = {
		"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県",
		"埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
		"岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
		"鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
		"佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県" };

	/** The initials of the machine database index, as the server files titles under them. */
	static final String[] alphabets = {
		"ア", "イ", "ウ", "エ", "オ", "カ", "キ", "ク", "ケ", "コ", "サ", "シ", "ス", "セ", "ソ",
		"タ", "チ", "ツ", "テ", "ト", "ナ", "ニ", "ヌ", "ネ", "ノ", "ハ", "ヒ", "フ", "ヘ", "ホ",
		"マ", "ミ", "ム", "メ", "モ", "ヤ", "ユ", "ヨ", "ラ", "リ", "ル", "レ", "ロ", "ワ", "ヲ", "ン" };

	/** The main script: pings, machine database, transfer. */
	static String getBaseUrl(Context context) {
		return getRoot(context) + "pachibo.cgi";
	}

	/** The hall database script. */
	static String getSearchUrl(Context context) {
		return getRoot(context) + "hall.cgi";
	}

	static String getRoot(Context context) {
		return context.getString(R.string.server_url);
	}

	/** A cursor over a server reply: fields end at ',', records at '\n'; null at the end. */
	static class ResponseReader {
		private final String text;
		private int pos = 0;

		ResponseReader(String text) {
			this.text = text == null ? "" : text;
		}

		String nextField() {
			if (pos >= text.length()) return null;
			int end = pos;
			while (end < text.length() && text.charAt(end) != ',' && text.charAt(end) != '\n') end++;
			String field = text.substring(pos, end);
			pos = end + 1;
			return field.endsWith("\r") ? field.substring(0, field.length() - 1) : field;
		}

		String next() {
			return nextField();
		}

		String nextToken() {
			return nextField();
		}

		String nextRecord() {
			if (pos >= text.length()) return null;
			int end = text.indexOf('\n', pos);
			if (end < 0) end = text.length();
			String record = text.substring(pos, end);
			pos = end + 1;
			return record.endsWith("\r") ? record.substring(0, record.length() - 1) : record;
		}

		String readString(int n) {
			int end = Math.min(pos + n, text.length());
			String s = text.substring(Math.min(pos, end), end);
			pos = end;
			if (pos < text.length() && text.charAt(pos) == ',') pos++;
			return s;
		}

		int position() {
			return pos;
		}
	}
}
