/*
 * Moves the user preferences store named "user" in and out of the app, chosen by `mode`. Mode 0
 * uploads a backup to the server to get a four-digit transfer number, mode 1 downloads a backup by
 * that number, modes 2 and 4 write a backup or a history CSV to `fileUri`, and modes 3 and 5 read
 * one back in. The caller sets title, message, mode, fileUri and inheritNumber before the dialog
 * is created, and onCreateDialog starts the work on a worker thread. Workers report only through
 * postProgress, whose handler updates the bar and, on the final message, shows the result and arms
 * the OK button. Server replies arrive in onBytesResult.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class DataTransferDialog extends DialogFragment implements View.OnClickListener, HttpPoster.HttpCallback {

    /**
     * Built in onCreateDialog; the handler and showInheritNumber look up views in it, so neither
     * may run before the dialog exists.
     */
    Dialog dialog;
	String message;
	String title;
	/**
	 * Source or target document for modes 2 to 5, opened through the content resolver.
	 */
	Uri fileUri;
	int mode;
	/**
	 * Four-digit transfer number: the one to fetch in mode 1, or an already issued one to show
	 * again in mode 0.
	 */
	int inheritNumber;
	/**
	 * Set by the OK button and cleared by startTransfer; the import loops check it once per row or
	 * entry and stop.
	 */
	boolean cancelled;
	
	/**
	 * Called when the dialog closes through either OK handler.
	 */
	private OnCloseListener listener = null;

	public interface OnCloseListener {
		public void onClose();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	dialog = new Dialog(getActivity());

        dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
        		                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_data);
    	super.onCreate(savedInstanceState);

    	((TextView)dialog.findViewById(R.id.title)).setText(title);
    	((TextView)dialog.findViewById(R.id.message)).setText(message);
   		dialog.findViewById(R.id.ok).setOnClickListener(this);
    	dialog.setCanceledOnTouchOutside(false);
		ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
		pb.setMax(100);
		pb.setProgress(0);
    	// Mode 0 with a number already set only shows that number and starts no upload.
    	if (mode == 0 && inheritNumber != 0) {
    		showInheritNumber(inheritNumber);
    		return dialog;
    	}
    	startTransfer();

    	return dialog;
	}
	
	/**
	 * Only onActivityResult with this code writes `saveData`.
	 */
	int requestCode = 0x80;
	
	/**
	 * One progress update from a worker; done set true marks the last one, and a null errorText
	 * then means success.
	 */
	class ProgressMessage {
		int progress;
		int max;
		boolean done;
		String errorText;
	}
	
    /**
     * Handler() with no looper binds to the thread that constructs the fragment, so handleMessage
     * runs there, not on the worker that posted.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	ProgressMessage progMsg = (ProgressMessage)msg.obj;

        	ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress);
        	// The final message hides the bar and shows either a success text picked by mode or
        	// the given errorText in the message view.
        	if (progMsg.done) {
        		pb.setVisibility(View.GONE);
        		if (progMsg.errorText == null) {
        			// Modes 0 and 1 say completed, 2 and 4 say saved, and 3 and 5 fall to the
        			// loaded text.
        			if (mode == 0 || mode == 1) {
        				((TextView)dialog.findViewById(R.id.message)).setText("完了しました。");
        			}
        			else if (mode == 2 || mode == 4) {
        				((TextView)dialog.findViewById(R.id.message)).setText("保存しました。");
        			}
        			else {
        				((TextView)dialog.findViewById(R.id.message)).setText("読み込みました。");
        			}
        		}
        		else {
        			((TextView)dialog.findViewById(R.id.message)).setText(progMsg.errorText);
        		}
        		((TextView)dialog.findViewById(R.id.ok)).setText("OK");
        		// Replaces the onClick listener, so closing after completion skips the vibration
        		// and the cancel flag.
        		dialog.findViewById(R.id.ok).setOnClickListener(v->{dismissDialog(v);});
        	}
        	else {
        		pb.setMax(progMsg.max);
        		pb.setProgress(progMsg.progress);
        	}
        }

        private void dismissDialog(View v)
        {
        	if (listener != null) listener.onClose();
	    	dialog.dismiss();
        }
    };
    

	/**
	 * Builds the history CSV from day records of type 1 only, with the invest and recovery pairs
	 * summed and balance as recovery minus invest. It scans every month and days 1 to 31 of each
	 * year in the stored range; keys for days that do not exist just read a count of 0. Returns
	 * null if the Shift_JIS encoding is unavailable.
	 */
	byte []buildHistoryCsv() {
    	final String SP_FILE = "user";
    	StringBuilder csv = new StringBuilder();
    	SharedPreferences settings = getActivity().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

		csv.append("日付,ホール,タイプ,機種,投資,回収,収支,時間,メモ\n");

		int firstResult = settings.getInt("first_result", 0);
		int lastResult = settings.getInt("last_result", 0);
		
		for (int yyyy = firstResult / 10000; yyyy <= (lastResult / 10000); ++yyyy) {
			for (int mm = 1; mm <= 12; ++mm) {
				for (int dd = 1; dd <= 31; ++dd) {
					// For month 4, day 5 this gives "item" + year + "0405_".
					String item = String.format("item%d%02d%02d_",yyyy,mm,dd);
					int count = settings.getInt(item + "count", 0);
					for (int ii = 0; ii < count; ++ii) {
						int type = settings.getInt(item + ii + "_type", 0);
						if (type == 1) {
							String typeName;
							String hallName;
							String machineName;
							int hallId = settings.getInt(item + ii + "_hall_id", 0);
							int machineId = settings.getInt(item + ii + "_machine_id", 0);
							if (MachineLocal.isSlotId(machineId))
								typeName = "スロット";
							else
								typeName = "パチンコ";
							// Each total adds the second stored amount, which a missing key leaves
							// at 0.
							int invest = settings.getInt(item + ii + "_invest", 0) + settings.getInt(item + ii + "_invest2", 0);
							int recovery = settings.getInt(item + ii + "_recovery", 0) + settings.getInt(item + ii + "_recovery2", 0);
							int total = recovery - invest;
							int gameHours = settings.getInt(item + ii + "_time", 0);
							int start = settings.getInt(item + ii + "_start", -1);
							int end = settings.getInt(item + ii + "_end", -1);
							// Time is kept as hours times 100 plus minutes; when none is stored it
							// is derived from start and end, and a negative result is treated as
							// no time.
							if (gameHours == 0 && start != -1 && end != -1) {
								gameHours = GameResult.subtractTimes(start, end);
								if (gameHours < 0) gameHours = 0;
							}
							String gameHoursText = "";
							if (gameHours != 0) {
								// 130 prints as "1:30"; a zero time leaves the field empty.
								gameHoursText = String.format("%d:%02d", gameHours / 100, gameHours % 100);
							}
							String memo = settings.getString(item + ii + "_memo", "");
							// Newlines are replaced so that each record stays on a single CSV
							// line.
							memo = memo.replaceAll("\n"," ");
							hallName = settings.getString("hall" + hallId + "_name", "");
							machineName = settings.getString("machine" + machineId +"_name", "");
							// The date is written without zero padding, e.g. year/4/5, which
							// importCsv accepts since it splits on "/" and parses each part.
							csv.append(yyyy + "/" + mm + "/" + dd + "," + csvField(hallName) + "," + typeName + "," + csvField(machineName) + "," + invest + "," + recovery + "," + total + "," + gameHoursText + "," + csvField(memo) + "\n");
						}
					}
				}
			}
		}

		byte[] b = null;
		try {
			b = csv.toString().getBytes("SJIS");
		} catch (UnsupportedEncodingException e) {
			b = null;
		}
    	return b;
    }

    /** A field holding a comma or quote is quoted, its quotes doubled, so the import reads it whole. */
    static String csvField(String value) {
    	// For example a"b becomes "a""b", while plain text is returned unchanged.
    	return value.indexOf(',') == -1 && value.indexOf('"') == -1 ? value : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /*
     * バックアップ作成(SharedPrefrences)
     */
    byte []buildBackupBytes() {
    	final String SP_FILE = "user";
		StringBuilder strlist = new StringBuilder();
    	SharedPreferences settings = getActivity().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
    	String str;

    	try {
	    	// 本体の使用値
	    	Map<String, ?> map = settings.getAll();
	    	int count = 0;
	    	for (Map.Entry<String, ?> item : map.entrySet()) {
	    		String key = item.getKey();
	    		// Keys starting with "city", the premium flag, the two token keys and null values
	    		// are left out of the backup.
	    		if (key.length() >=4 && key.substring(0, 4).equals("city")) continue; // 除外
	    		if (key.equals("premium_version")) continue; // 除外
	    		if (key.equals("twitter_token") || key.equals("twitter_secret")) continue; // 除外
	    		if (item.getValue() == null) continue;
	    		StringBuilder strbuf = new StringBuilder();
	    		String typeName;
	    		if (item.getValue().getClass().equals(Boolean.class)) typeName = "Boolean";
	    		else if (item.getValue().getClass().equals(Float.class)) typeName = "Float";
	    		else if (item.getValue().getClass().equals(Integer.class)) typeName = "Integer";
	    		else if (item.getValue().getClass().equals(Long.class)) typeName = "Long";
	    		else if (item.getValue().getClass().equals(String.class)) typeName = "String";
	    		else typeName = "";
	    		strbuf.append(String.format("%s,%s,%d,%s,",
	    				typeName,
	    				key, 
	    				item.getValue().toString().length(),
	    				item.getValue()
	    				));
	    		strlist.append(strbuf.toString());
	    		++count;

				postProgress(count - 1, map.size(), false, null);
	    	}

	    	str = strlist.toString();
		} catch (OutOfMemoryError e) {
			// The failure is posted as the final message here, so callers only need to skip a null
			// result.
			postProgress(0,0,true,"メモリが不足しています。\n携帯を再起動して再度試してみてください。");
			return null;
		}

    	// XORかける
    	byte b[] = str.getBytes();
    	for (int ii = 0; ii < b.length; ++ii) {
    		// XOR with 0xff inverts each byte; applying it again in importBackup restores the
    		// text.
    		b[ii] ^= 0xff;
    	}
		postProgress(100, 100, false, null);

		// Holds the worker for two seconds after the bar reads full, before the result is used.
		try {Thread.sleep(2000);} catch (InterruptedException e2) {}

    	return b;
    }

    /**
     * Runs runTransfer off the calling thread, because it does file, network and preference work.
     */
    public void startTransfer() {
    	cancelled = false;
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				runTransfer();
			}
    	});
    	t.start();
    }

    /**
     * Does the step for the current mode. Only modes 2 to 5 post their final message here; modes 0
     * and 1 finish in onBytesResult.
     */
    void runTransfer() {
		Calendar c = Calendar.getInstance();

    	byte []result = null;
    	if (mode == 0) {
    		result = buildBackupBytes();
    		CRC32 crc = new CRC32();
    		// The checksum covers exactly the uploaded bytes and goes in the query string with the
    		// device id and app version.
    		crc.update(result, 0, result.length);

        	String uri = ServerUrls.getBaseUrl(getActivity());
        	uri += "?mode=write_inherit";
        	uri += "&did=" + AppUtils.getDeviceId(getActivity());
        	uri += "&ver=" + AppUtils.getAppVersion(getActivity());
        	uri += "&crc=" + crc.getValue();

        	HttpPoster.postBytes(null, this, mode, 0, uri, "", result);
    	}
    	if (mode == 1) {
    		// The number is zero padded, so 42 requests inherit/0042.pcb.
    		String uri = ServerUrls.getRoot(getActivity()) + String.format("inherit/%04d.pcb",inheritNumber);
        	HttpPoster.postBytes(null, this, mode, 0, uri, "", null);
    	}

    	if (mode == 2) {
    		result = buildBackupBytes();
    	}
    	if (mode == 4) {
    		result = buildHistoryCsv();
    	}

    	if (mode == 2 || mode == 4) {
	    	// A null result has already reported its failure, or came from a failed encoding, so
	    	// nothing is written.
	    	if (result != null) {
				writeOutput(result);
			}
    	}
		
    	if (mode == 3) {
    		result = readInputFile(false);
    		if (result != null) {
    			// A null return means success, and the handler then shows the loaded message.
    			String errorStr = importBackup(result);
				postProgress(0, 0, true, errorStr);
			}
    	}

    	if (mode == 5) {
    		result = readInputFile(true);
    		if(result != null) {
    			String errorStr = importCsv(result);
			    postProgress(0, 0, true, errorStr);
    		}
		}
    }

    /**
     * Scans hall list slots 1 to 599 and returns the id of the first hall with exactly this name;
     * otherwise HallLocal allocates a new id.
     */
    int findOrCreateHallId(String hallname) {
    	SharedPreferences settings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

		// ホール名から検索
		int hallid = 0;
		for (int ii = 1; ii < 600; ++ii) {
			if (!settings.contains("halllist" + ii + "_id")) continue;
			hallid = settings.getInt("halllist" + ii + "_id", 0);
			String cmp = settings.getString("hall" + hallid + "_name", "");
			if (cmp.equals(hallname)) {
				return hallid;
			}
		}
		return HallLocal.allocateHallId(getActivity(), hallname);
    }

    /**
     * Same scan over machine list slots 1 to 899; the type flag is only used when a new machine id
     * is allocated.
     */
    int findOrCreateMachineId(String machinename, boolean pachinko) {
		// 機種名から検索
    	SharedPreferences settings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		int machineid = 0;
		for (int ii = 1; ii < 900; ++ii) {
			if (!settings.contains("machinelist" + ii + "_id")) continue;
			machineid = settings.getInt("machinelist" + ii + "_id", 0);
			String cmp = settings.getString("machine" + machineid + "_name", "");
			if (cmp.equals(machinename)) {
				return machineid;
			}
		}
		return MachineLocal.allocateMachineId(getActivity(), pachinko, machinename);
    }

    /**
     * Null, empty and unparseable text all give 0, so " 5" and "12a" give 0 because parseInt does
     * not trim. Callers treat 0 as missing.
     */
    static int parseIntOrZero(String value) {
    	if (value == null) return 0;
    	if (value.length() == 0) return 0;
    	try {
    		return Integer.parseInt(value);
    	}
    	catch (NumberFormatException e) {
    		return 0;
    	}
    }
    /**
     * Imports CSV rows as type 1 records and returns null on success or a message to show. The
     * first row names the columns in any order; memo and time are optional. Each row is appended
     * after the records that day already has, so importing a file twice stores its rows twice.
     */
    String importCsv(byte[] b) {
    	final int DATE = 0;
    	final int HALL = 1;
    	final int MACHINE = 2;
    	final int INVEST = 3;
    	final int RECOVERY = 4;
    	final int MEMO = 5;
    	final int TYPE = 6;
    	final int PLAY_TIME = 7;
    	int indexes[] = {-1,-1,-1,-1,-1,-1,-1,-1};
    	
		try {
			SharedPreferences settings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
			// One editor is shared by all rows and committed after each row.
			SharedPreferences.Editor ed = settings.edit();

			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			InputStreamReader isr = new InputStreamReader(bais);
			CSVReader reader = new CSVReader(isr);
		    List<String[]> allItems = reader.readAll();
			int firstResult = settings.getInt("first_result", 0);
			int lastResult = settings.getInt("last_result", 0);

		    // 1行目(タイトル)を分析
		    // An empty file has no header line, so it fails the 日付 check below.
		    String[] line0 = allItems.isEmpty() ? new String[0] : allItems.get(0);
		    if (line0 == null) {
		    	return null;
		    }
		    for (int ii = 0; ii < line0.length; ++ii) {
		    	if (line0[ii].equals("日付")) indexes[DATE] = ii;
		    	if (line0[ii].equals("ホール")) indexes[HALL] = ii;
		    	if (line0[ii].equals("機種")) indexes[MACHINE] = ii;
		    	if (line0[ii].equals("投資")) indexes[INVEST] = ii;
		    	if (line0[ii].equals("回収")) indexes[RECOVERY] = ii;
		    	if (line0[ii].equals("メモ")) indexes[MEMO] = ii;
		    	if (line0[ii].equals("タイプ")) indexes[TYPE] = ii;
		    	if (line0[ii].equals("時間")) indexes[PLAY_TIME] = ii;
		    }
		    // The first missing required column ends the import with its message before any row is
		    // written; the balance column is never read.
		    if (indexes[DATE] == -1) {
		    	return "日付のタグが見つかりません。";
		    }
		    if (indexes[HALL] == -1) {
		    	return "ホールのタグが見つかりません。";		    	
		    }
		    if (indexes[MACHINE] == -1) {
		    	return "機種のタグが見つかりません。";		    	
		    }
		    if (indexes[INVEST] == -1) {
		    	return "投資のタグが見つかりません。";		    	
		    }
		    if (indexes[RECOVERY] == -1) {
		    	return "回収のタグが見つかりません。";		    	
		    }
		    if (indexes[TYPE] == -1) {
		    	return "タイプのタグが見つかりません。";		    	
		    }
		    // A row must reach the last required column; the optional memo and time may be cut off.
		    int lastRequired = Math.max(Math.max(indexes[DATE], indexes[HALL]),
		    		Math.max(Math.max(indexes[MACHINE], indexes[INVEST]), Math.max(indexes[RECOVERY], indexes[TYPE])));
		    
		    // Row 0 is the header.
		    for (int ii = 1; ii < allItems.size(); ++ii) {
		    	// Rows committed before the cancel stay stored.
		    	if (cancelled) return "キャンセル";

				postProgress(ii, allItems.size(), false, null);
		    	
		    	String[] item = allItems.get(ii);
		    	// Rows too short to hold every required column are skipped without a message.
		    	if (item.length <= lastRequired) {
		    		continue;
		    	}
		    	String date = item[indexes[DATE]];
		    	String[] ymd = date.split("/",0);
		    	// Dates need exactly three parts, and a zero or unparseable part skips the row.
		    	if (ymd.length != 3) {
		    		continue;
		    	}
		    	int yyyy = parseIntOrZero(ymd[0]);
		    	int mm = parseIntOrZero(ymd[1]);
		    	int dd = parseIntOrZero(ymd[2]);
		    	if (yyyy == 0 || mm == 0 || dd == 0) {
		    		continue;
		    	}
				// Year y, month 4, day 5 give y*10000 + 405, the form kept in first_result and
				// last_result.
				int yyyymmdd = yyyy * 10000 + mm * 100 + dd;
				
				String prefixItem = SavingsDialog.buildDayPrefix(yyyy,mm,dd);

				// アイテムの個数
				int itemCount = settings.getInt(prefixItem + "count", 0);

		    	String hall = item[indexes[HALL]];
		    	int hallId = findOrCreateHallId(hall);
		    	// Only the exact text パチンコ marks pachinko; any other type value counts as slot.
		    	boolean pachinko = item[indexes[TYPE]].equals("パチンコ");
		    	String machine = item[indexes[MACHINE]];
		    	int machineId = findOrCreateMachineId(machine, pachinko);
		    	int invest = parseIntOrZero(item[indexes[INVEST]]);
		    	int recovery = parseIntOrZero(item[indexes[RECOVERY]]);

	    		ed.putInt(prefixItem + itemCount + "_type", 1);
		    	ed.putInt(prefixItem + itemCount + "_hall_id", hallId);
		    	ed.putInt(prefixItem + itemCount + "_machine_id", machineId);
		    	ed.putInt(prefixItem + itemCount + "_invest", invest);
		    	ed.putInt(prefixItem + itemCount + "_recovery", recovery);
		    	if (indexes[MEMO] != -1 && indexes[MEMO] < item.length) {
					ed.putString(prefixItem + itemCount + "_memo", item[indexes[MEMO]]);
		    	}
		    	if (indexes[PLAY_TIME] != -1 && indexes[PLAY_TIME] < item.length) {
		    		String playTime = item[indexes[PLAY_TIME]];
		    		if (playTime.length() != 0) {
			    		if (playTime.indexOf(":") != -1) {
			    			// "1:30" becomes 130, the hours-times-100-plus-minutes form that
			    			// buildHistoryCsv prints back as 1:30.
			    			playTime = playTime.replaceAll(":", "");
			    			int playTime100 = parseIntOrZero(playTime);
				    		ed.putInt(prefixItem + itemCount + "_time", playTime100);
			    		}
			    		else if (playTime.indexOf(".") != -1) {
			    			int pos = playTime.indexOf(".");
			    			String str1 = playTime.substring(0, pos);
			    			String str2 = playTime.substring(pos + 1);
			    			int hour = parseIntOrZero(str1);
			    			// Decimal hours: the first two digits of the fraction are hundredths, so 1.5 is 1:30.
			    			int hundredths = parseIntOrZero((str2 + "00").substring(0, 2));
			    			// "1.25" gives hundredths 25, so 1*100 + 25*60/100 = 115, that is
			    			// 1:15; "2.5" pads to "50" and gives 230.
			    			ed.putInt(prefixItem + itemCount + "_time", hour * 100 + (hundredths * 60 / 100));
			    		}
			    		else {
			    			// Text with no colon or point is stored as is, taken to be already in
			    			// that form.
			    			int playTime100 = parseIntOrZero(playTime);
				    		ed.putInt(prefixItem + itemCount + "_time", playTime100);
			    		}

		    		}
		    	}
		    	// 日付更新
		    	if (firstResult == 0 || yyyymmdd < firstResult) {firstResult = yyyymmdd;}
		    	// A stored 0 means no range yet, so the first row's date sets both ends.
		    	if (lastResult == 0 || yyyymmdd > lastResult) {lastResult = yyyymmdd;}

	    		itemCount ++;
				ed.putInt(prefixItem + "count", itemCount);
		    	ed.commit();
		    }

			// The range keys are written once after the loop, after every row.
			settings.edit().putInt("first_result",firstResult).commit();
			settings.edit().putInt("last_result",lastResult).commit();

		} catch (IOException e) {
			return "読み込みが失敗しました。";
		}

    	return null;
    }

    /**
     * With shiftJisText set, the file is decoded as Shift_JIS line by line, each line ending in a
     * single newline, and encoded again with the default charset that importCsv's reader also
     * uses. Otherwise the bytes are copied unchanged in 8192-byte chunks. Any IOException posts
     * the final failure message and returns null.
     */
    byte []readInputFile(boolean shiftJisText) {
    	try {
    		if (shiftJisText) {
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
	    		InputStream is = getActivity().getContentResolver().openInputStream(fileUri);
	    		
	    		InputStreamReader isr = new InputStreamReader(is, "Shift_JIS");
				BufferedReader reader = new BufferedReader (isr);

			    while(true){
			        String readedString = reader.readLine();
			        if(readedString == null){
			            break;
			        }
			        readedString += "\n";
			        byte []readedbytes = readedString.getBytes();
			        ba.write(readedbytes, 0, readedbytes.length);
			    }
			    reader.close();

				return ba.toByteArray();
    		}

    		
	    	InputStream is = getActivity().getContentResolver().openInputStream(fileUri);
	    	ByteArrayOutputStream ba = new ByteArrayOutputStream();
	    	byte[] buf = new byte[8192];
	    	int len;
	    	while ((len = is.read(buf)) != -1) {
	    		ba.write(buf, 0, len);
	    	}
	    	is.close();
	    	return ba.toByteArray();
    	}
    	catch(IOException e) {
    		postProgress(0, 0, true, "読み込みが失敗しました。");
    		return null;
    	}
    }
    
    /**
     * Restores a buffer from buildBackupBytes into the preferences and returns null on success or
     * a failure message. It inverts the bytes in place, so the caller's array is changed, then
     * reads type, key and length tokens and exactly that many characters for each value. All
     * entries are written in one commit after the loop, so a parse failure or a cancel before the
     * end writes nothing; keys absent from the backup keep their values.
     */
    String importBackup(byte b[]) {
    	SharedPreferences settings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor ed = settings.edit();

    	try {
   			for (int ii = 0; ii < b.length; ++ii) {
 				b[ii] ^= 0xff;
   			}

   			String str = new String(b, "UTF-8");

    		ServerUrls.ResponseReader reader = new ServerUrls.ResponseReader(str);
    		while (!cancelled) {
    			// Progress is measured by the reader's position against the byte count of the
    			// buffer.
    			postProgress(reader.position(), b.length, false, null);

    			String type = reader.nextToken();
    			if (type == null) break;
    			String key = reader.nextToken();
    			String valueLen = reader.nextToken();
    			String value = reader.readString(Integer.parseInt(valueLen));
    			
    			if (type.equals("Boolean")) ed.putBoolean(key, Boolean.valueOf(value));
    			if (type.equals("Float")) ed.putFloat(key, Float.valueOf(value));
    			if (type.equals("Integer")) ed.putInt(key, Integer.valueOf(value));
    			if (type.equals("Long")) ed.putLong(key, Long.valueOf(value));
    			if (type.equals("String")) ed.putString(key, value);
    		}
   			ed.commit();
   			
   			postProgress(100, 100, false, null);

   			try {Thread.sleep(2000);} catch (InterruptedException e2) {}

    	}
    	catch (IOException | NumberFormatException | NullPointerException e) {
    		return "失敗しました。";
    	}

    	return null;
    }
    
    /**
     * Safe to call from any thread, since it only sends a message to the handler; a max of 0 is
     * passed only with done set.
     */
    void postProgress(int progress, int max, boolean done, String errorText) {
 		ProgressMessage progMsg = new ProgressMessage();

 		Message msg = new Message();
 		progMsg.progress = progress;
 		progMsg.max = max;
 		progMsg.done = done;
 		progMsg.errorText = errorText;
 		msg.obj = progMsg;
 		handler.sendMessage(msg);
    }
    
    void setListener(OnCloseListener listener) {
		this.listener = listener;
    }

    /**
     * The number is zero padded to four digits, so 7 shows as 0007, between two fixed lines of
     * text.
     */
    void showInheritNumber(int inheritNumber) {
		((TextView)dialog.findViewById(R.id.message)).setText("引き継ぎナンバーは");
		((TextView)dialog.findViewById(R.id.message_num)).setText(String.format("%04d", inheritNumber));
		((TextView)dialog.findViewById(R.id.message2)).setText(
				"です。\n\nこの番号の有効期限は24時間です。\n24時間以内に引き継ぎ先の携帯で\nこの引き継ぎナンバーを入力し、\nデータを取得してください。");
		((TextView)dialog.findViewById(R.id.ok)).setText("OK");
    }

    @Override
    public void onStringResult(int requestCode, int resultCode,
    		String body) {
    }

    static byte[] saveData;

    /**
     * Any exception while opening or writing is reported as the final message.
     */
    boolean writeOutput(byte[] data) {
		try {
			OutputStream os = getActivity().getContentResolver().openOutputStream(fileUri);
			os.write(data);
			os.close();
			postProgress(0, 0, true, null);
		}
		catch(Exception e) {
			postProgress(0, 0, true, "失敗しました。 Exception");
		}
		return false;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Acts only on a successful pick with this fragment's request code; other results post
		// nothing.
		if(Activity.RESULT_OK == resultCode && requestCode == this.requestCode)
		{
			// 保存先のURIを取得
			String err = "失敗しました。 IOException";
			try {
				OutputStream os = getActivity().getContentResolver().openOutputStream(intent.getData());
				OutputStream bos = new BufferedOutputStream(os);
				DataOutputStream dos = new DataOutputStream(bos);
				dos.write(saveData);
				dos.flush();
				dos.close();
				bos.close();
				os.close();
				postProgress(0, 0, true, null);
				return;
			}
			catch (FileNotFoundException e) {
				// A missing target gets its own message, and any other IOException keeps the
				// default one.
				err = "失敗しました。 FileNotFoundException";
			}
			catch (IOException e) {
			}
			postProgress(0, 0, true, err);
		}
	}

    @Override
    public void onBytesResult(int requestCode, int resultCode,
    		byte[] result) {
    	// Code 0 answers the upload. The number follows the text "inherit_num=" (12 characters) in
    	// the body between the head and html closing tags, and the four characters after it are
    	// parsed. If either tag is missing, nothing is posted.
    	if (requestCode == 0) {
        	String text = "";
			try {
				text = new String(result, "UTF-8");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			int pos1 = text.indexOf("</head>");
			int pos2 = text.indexOf("</html>");
			if (pos1 != -1 && pos2 != -1) {
				// Adding 7 skips the closing head tag itself.
				text = text.substring(pos1 + 7, pos2);
 				pos1 = text.indexOf("inherit_num=");
 				if (pos1 == -1) {
	 				postProgress(0, 0, true, "エラーが発生しました。");
 					return;
 				}
 				// Passed as errorText so that the handler puts this leading text in the message
 				// view while showInheritNumber fills in the number.
 				postProgress(0,0,true,"引き継ぎナンバーは");
 				int num = Integer.parseInt(text.substring(pos1 + 12, pos1 + 12 + 4));
 				showInheritNumber(num);
 				
 		    	if (getActivity() == null) {
 	 				postProgress(0, 0, true, "エラーが発生しました。 getActivity() == null");
	 		    	return;
 		    	}
 				
 				SharedPreferences settings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
 				// The number and the time it was issued, in milliseconds, are kept in the
 				// preferences.
 				settings.edit().putInt("inherit_num", num).commit();
 				settings.edit().putLong("inherit_time", System.currentTimeMillis()).commit();
			}
    	}
    	if (requestCode == 1) {
    		// An empty body is handled as an unknown number: the server is told, the error message
    		// is shown, and the error count and time are stored.
    		if (result.length == 0) {
    			// 引き継ぎナンバーが不正だった通知
				String uri = ServerUrls.getBaseUrl(getActivity());
				uri += "?mode=read_inherit_error";
				uri += "&did=" + AppUtils.getDeviceId(getActivity());
				uri += "&ver=" + AppUtils.getAppVersion(getActivity());
				uri += "&num=" + inheritNumber;

				HttpPoster.postForm(null, this, mode, 0, uri, "", null);

	    		((TextView)dialog.findViewById(R.id.message)).setText(
	    				"引き継ぎナンバーが間違っています。");

	    		SharedPreferences settings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
	    		// エラーのカウントアップ
	    		int count = settings.getInt("inherit_error_count", 0);
	    		settings.edit().putInt("inherit_error_count", ++count).commit();
	    		settings.edit().putLong("inherit_error_time", System.currentTimeMillis()).commit();
    		}
    		else {
    			String uri = ServerUrls.getBaseUrl(getActivity());
    			uri += "?mode=read_inherit";
    			uri += "&did=" + AppUtils.getDeviceId(getActivity());
    			uri += "&ver=" + AppUtils.getAppVersion(getActivity());
    			uri += "&num=" + inheritNumber;

    			HttpPoster.postForm(null, this, mode, 0, uri, "", null);


    			// The import runs on its own thread because importBackup sleeps and posts
    			// progress; it is started only after the notice to the server is sent.
    			new Thread(new Runnable() {
    				@Override
    				public void run() {
    					String err = importBackup(result);
    					postProgress(0, 0, true, err);
    				}
    			}).start();
    		}
    	}
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ok)
		{
			// Setting the flag stops a running import at its next check, and the dialog closes
			// without waiting for the worker.
			cancelled = true;

			AppUtils.vibrate2(getActivity());
			if (listener != null) listener.onClose();
			dismiss();
		}
	}
}
