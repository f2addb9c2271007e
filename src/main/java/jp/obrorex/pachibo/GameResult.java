/*
 * Lets the user enter a new play record or edit a saved one: hall, machine, date, play times,
 * invest and recovery amounts (in yen or in balls or medals at a rate), savings flags, machine
 * number, memo, tags and images. onCreate reads the intent extras, loads either the stored record
 * or per-hall defaults into the fields, wires every button to onClick and calls refreshViews. Taps
 * open dialogs whose callbacks (onResult, onTagsSelected, onPathsChanged, setHall, setMachine)
 * write fields and call refreshViews, which redraws every view from the fields. Saving runs
 * saveResult, which writes the record to the "user" SharedPreferences under keys
 * "itemYYYYMMDD_<idx>_...", storing amounts as yen, then finishes the activity.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GameResult  extends FragmentActivity
		implements View.OnClickListener,
		AmountDialog.OnAmountSetListener,
		DateDialog.DatePickListener,
		TimeDialog.OnTimeSetListener,
		ImageListDialog.OnPathsChangedListener,ConversionListDialog.ConversionSelectListener,TagDialog.TagListener
{
		private int index; // 編集中の記録番号(-1 = 新規)
		private boolean editing=false; // 既存の記録を編集中なら true

		Context context;

		/**
		 * 0 means no machine chosen; refreshViews, showTagPicker, showConversionPicker and
		 * setMachine treat 0 as a separate case, and saveResult reads a stored name only for ids
		 * of 80000 and up.
		 */
		private int machineId;
		private int hallId;
		/**
		 * Date as year*10000+month*100+day, the same form used to build the "item%d%02d%02d_" key
		 * prefix.
		 */
		private int date;
		/**
		 * Duration in HHMM form (hours*100+minutes), 0 when not entered; when non-zero it takes
		 * priority over start and end in getPlayTime.
		 */
		private int playTime;
		/**
		 * Clock times in HHMM form, -1 when not entered; the getters derive a missing one from the
		 * other and playTime.
		 */
		private int startTime;
		private int endTime;
		/**
		 * While a conversion rate is set these hold a ball or medal count; saveResult stores them
		 * as yen and onCreate turns the yen back into a count.
		 */
		private int recoveryAmount;
		private int investAmount;
		/**
		 * When true, the second amount row is shown and investAmount2 or recoveryAmount2 is added
		 * to the yen total; when false saveResult stores that second amount as 0.
		 */
		private boolean investCash;
		private boolean recoveryCash;
		private int investAmount2;
		private int recoveryAmount2;
		/**
		 * Machine number, shown zero-padded to four digits.
		 */
		private int number;
		private String memo;
		/**
		 * tags holds user tag ids and tagMask the selected built-in tags as bits; both go to
		 * TagDialog for the label and are saved separately.
		 */
		private List<Integer> tags=new ArrayList<Integer>();
		private int tagMask;
		/**
		 * Image paths; all are saved, but only the first 7 get a thumbnail slot.
		 */
		private List<String> images=new ArrayList<String>();
		/**
		 * Count from SavingsDialog.countHallResults, passed to computeSavings so the displayed
		 * savings cover the right records before this one.
		 */
		private int savingsOrder;

		private ThumbnailLoader thumbnailLoader;
		/**
		 * Bitmap set on thumbnail slots that have no image.
		 */
		private Bitmap noImage;

		private int investConversion; // 0 = 円、それ以外は交換比率 x100
		private int recoveryConversion; // 0 = 円、それ以外は交換比率 x100
		/**
		 * When set, invested yen is taken from and recovered yen added to the hall's savings total
		 * in refreshViews and saveResult.
		 */
		private boolean investStore,recoveryStore;

		/**
		 * Splits a rate kept x100 into whole and hundredths, e.g. 400 gives "4.00" and 2150 gives
		 * "21.50".
		 */
		static String formatRate(int a) // 1玉または1枚あたりの円
		{
				return String.format("%d.%02d",a/100,a%100);
		}

		/**
		 * Builds thousands groups by division rather than a locale format: 1234567 splits into 1,
		 * 234 and 567; -42 gives "-42"; 42 with sign gives "+42"; 0 never gets a sign.
		 */
		static String formatAmount(int a,boolean sign) // 1234567 --> 1,234,567
		{
				String str="";
				if(a<0){
						a=Math.abs(a);
						str="-";
				}
				else if(a!=0){
						if(sign) {
								str = "+";
						}
				}
				if(a<1000){
						return String.format("%s%d",str,a);
				}
				else if(a<1000000){
						return String.format("%s%d,%03d",str,a/1000,a%1000);
				}
				else{
						return String.format("%s%d,%03d,%03d",str,a/1000000,(a/1000)%1000,a%1000);
				}
		}


		/**
		 * Both values are HHMM, converted to minutes, subtracted and converted back. Example 1030
		 * to 1215: 630 and 735 minutes differ by 105, giving 145 (1h45). An earlier time2 gives a
		 * negative result such as -145, which callers test with >= 0.
		 */
		static int subtractTimes(int time1,int time2) //time2 - time1
		{
				int min,min1,min2;

				min1=time1/100*60+time1%100;
				min2=time2/100*60+time2%100;
				min=min2-min1;
				return min/60*100+min%60;
		}

		/**
		 * Adds two HHMM values through minutes with no wrap at midnight, e.g. 2230 plus 0300 gives
		 * 2530.
		 */
		static int addTimes(int time1,int time2)
		{
				int min,min1,min2;

				min1=time1/100*60+time1%100;
				min2=time2/100*60+time2%100;
				min=min1+min2;
				return min/60*100+min%60;
		}

		static String buildTagLabel(Context context,int tagMask,List<Integer> tags)
		{
				return TagDialog.getSelectedTagNames(context,tagMask,tags);
		}

		/**
		 * A stored duration wins; otherwise end minus start, and an end earlier than the start (or
		 * any missing time) gives 0.
		 */
		int getPlayTime() // 稼働時間 を返す
		{
				if(playTime!=0) {
						return playTime; // 稼働時間 優先
				}
				if(startTime!=-1 && endTime!=-1) {
						int min=subtractTimes(startTime, endTime);
						if(min>=0) {
								return min;
						}
						else{
								return 0;
						}
				}
				return 0;
		}

		/**
		 * Play time from start to end, both HHMM, as HHMM, as the instance getPlayTime derives it;
		 * an end earlier than the start gives 0.
		 */
		static int getPlayTime(int start,int end)
		{
				int min=subtractTimes(start, end);
				if(min>=0) {
						return min;
				}
				return 0;
		}

		/**
		 * Without a stored start, start is end minus duration, e.g. end 1800 and duration 0230
		 * give 1530; -1 means neither route is possible.
		 */
		int getStartTime() // 開始時間を返す
		{
				if(startTime!=-1) {
						return startTime; // 開始時間 優先
				}
				if(playTime!=0 && endTime!=-1) {
						int e=subtractTimes(playTime, endTime);
						if(e>=0) {
								return e;
						}
						else{
								return 0;
						}
				}
				return -1; // 不明
		}

		/**
		 * Without a stored end, end is start plus duration, e.g. start 1000 and duration 0330 give
		 * 1330; the result can pass 2359 because addTimes does not wrap.
		 */
		int getEndTime() // 終了時間を返す
		{
				if(endTime!=-1) {
						return endTime; // 終了時間 優先
				}
				if(playTime!=0 && startTime!=-1) {
						int e=addTimes(startTime, playTime);
						if(e>=0) {
								return e;
						}
						else{
								return 0;
						}
				}
				return -1; // 不明
		}


		/**
		 * yen is an amount in yen and rate is yen per ball x100. 10000/rate is balls
		 * per 100 yen, and the integer path is used when that is within 0.02 of a whole number, to
		 * avoid float error. Example at rate 400: 25 per 100 yen, so 1000 yen gives 250 balls.
		 * Other rates use yen*100/rate, e.g. 1000 yen at 350 gives 285. rate must not be 0, and
		 * yen*100 overflows int above about 21 million.
		 */
		static int calcPachiBalls(int yen,int rate) // 円を玉数に換算
		{
				double ballsPer100Yen=(double)10000/(double)rate;
				// 10000/333 is about 30.03, outside the 0.02 window, so rate 333 is forced onto
				// the integer path with 30 balls per 100 yen.
				if(ballsPer100Yen%1>0.98 || ballsPer100Yen%1<0.02 || rate==333) {

						// Adding 0.02 before truncating lifts values like 24.99 to 25 so they
						// match the whole number the window accepted.
						ballsPer100Yen=(double)((int)(ballsPer100Yen+0.02));
						return yen * (int) ballsPer100Yen / 100;
				}
				else{
						return yen * 100 / rate;
				}
		}

		/**
		 * Same scheme as calcPachiBalls per 1000 yen: rate is yen per medal x100, so 100000/rate
		 * is medals per 1000 yen. Example rate 2000: 50 per 1000 yen, so 1000 yen gives 50 medals;
		 * rate 2150 (46.51 per 1000 yen) uses yen*100/rate, so 1000 yen gives 46. rate must not be
		 * 0.
		 */
		static int calcSlotMedals(int yen,int rate) // 円をメダル数に換算
		{
				double medalsPer1000Yen=(double)100000/(double)rate;
				if(medalsPer1000Yen%1>0.98 || medalsPer1000Yen%1<0.02) {

						medalsPer1000Yen=(double)((int)(medalsPer1000Yen+0.02));
						return yen * (int) medalsPer1000Yen / 1000;
				}
				else{
						return yen * 100 / rate;
				}
		}

		/**
		 * Turns a ball or medal count into yen. Any remainder rounds up by one yen so that
		 * calcPachiBalls or calcSlotMedals turns the saved yen back into the entered count. Example
		 * at rate 350: 285 balls gives 997 yen, which converts back to only 284, so 998 is returned,
		 * and 998 converts back to 285. conversionRate must not be 0.
		 */
		static int calcYen(int count,int conversionRate,boolean bPachi) // 玉数またはメダル数 --> 円
		{
				if(bPachi) { // パチンコ玉
						double ballsPer100Yen = (double) 10000 / (double) conversionRate;
						if (ballsPer100Yen%1>0.98 || ballsPer100Yen%1<0.02 || conversionRate == 333) {

								ballsPer100Yen = (double) ((int) (ballsPer100Yen + 0.02));
								// Integer path mirrors calcPachiBalls. Example with 28 balls per
								// 100 yen: 10 balls gives 1000/28 = 35 yen, which converts back to
								// only 9, so 36 is returned.
								int yen = count * 100 / (int) ballsPer100Yen;
								int ball = yen * (int) ballsPer100Yen / 100;
								if(count == ball) {
										return yen;
								}
								else{
										return yen + 1; // 端数を切り上げ
								}
						}
						int yen=count * conversionRate / 100;
						if(count==yen * 100 / conversionRate){
								return yen;
						}
						else{
								return yen + 1; // 端数を切り上げ
						}
				}
				else{ // スロメダル
						double medalsPer1000Yen=(double)100000/(double)conversionRate;
						if(medalsPer1000Yen%1>0.98 || medalsPer1000Yen%1<0.02) {

								medalsPer1000Yen=(double)((int)(medalsPer1000Yen+0.02));
								// Example at rate 2000 (50 medals per 1000 yen): 7 medals gives
								// 7000/50 = 140 yen, and 140 converts back to 7, so 140 is
								// returned unchanged.
								int yen=count*1000/(int)medalsPer1000Yen;
								int medal=yen*(int)medalsPer1000Yen/1000;
								if(count==medal){
										return yen;
								}
								else{
										return yen+1; // 端数を切り上げ
								}
						}
						int yen=count*conversionRate/100;
						if(count==yen*100/conversionRate){
								return yen;
						}
						else{
								return yen+1; // 端数を切り上げ
						}
				}
		}

		/**
		 * Both branches show a sign; only the color differs, palette slot 16 for a loss and 15
		 * otherwise.
		 */
		static void setAmountText(TextView tx,int amount)
		{
				if(amount<0){
						tx.setText(formatAmount(amount, true));
						tx.setTextColor(ColorPalette.getColorForSlot(tx.getContext(),16));
				}
				else {
						tx.setText(formatAmount(amount, true));
						tx.setTextColor(ColorPalette.getColorForSlot(tx.getContext(),15));
				}
		}

		/**
		 * Created in onCreate; onResume loads it and onPause pauses it, so those callbacks depend
		 * on onCreate having run.
		 */
		private AdBanner adManager;
		@Override
		protected void onPause()
		{
				super.onPause();
				adManager.pause();
		}

		@Override
		protected void onDestroy()
		{
				super.onDestroy();
				// Ends the thumbnail loader's thread, which would otherwise keep this activity.
				thumbnailLoader.stopWorker();
		}

		/**
		 * The ad container is filled only when AppUtils.shouldShowAds allows it, otherwise it is
		 * removed from layout.
		 */
		@Override public void onResume()
		{
				super.onResume();
				LinearLayout ad=(LinearLayout)findViewById(R.id.ad);
				if(AppUtils.shouldShowAds(this)) {
						adManager.loadAd(this,ad);
				}
				else{
						ad.setVisibility(View.GONE);
				}
		}
        
		/**
		 * Opens this screen for a record; year, month and day choose the date key, index picks the
		 * record on that date with -1 for a new one, and bAnalysis hides the sharing row. The
		 * class name is built from the caller's package, so the caller must sit in this package.
		 */
		static void startResultActivity(Context context,int year,int month,int day,int index,boolean bAnalysis)
		{
				final Intent intent=new Intent();
				intent.setClassName(context.getPackageName(),context.getClass().getPackage().getName()+".GameResult");
				intent.putExtra("year",year);
				intent.putExtra("month",month);
				intent.putExtra("day",day);
				intent.putExtra("index",index);
				intent.putExtra("analysis",bAnalysis);
				context.startActivity(intent);
		}

		private int defaultStart,defaultEnd;
        
		/**
		 * Date the record was loaded under; saveResult compares it with date to detect a moved
		 * record.
		 */
		private int originalDate;

		/**
		 * Writes every field of the record with one editor, then hall defaults, and finally
		 * recomputes the hall savings total after a commit. A new record takes the next slot from
		 * the date's count key.
		 */
		void saveResult()
		{
				SharedPreferences prefs=getSharedPreferences("user",MODE_PRIVATE);
				// When an edited record's date changed, only the old "_type" key is removed, which
				// marks the old slot empty; index becomes -1 so the record is written as a new one
				// under the new date.
				if(index!=-1 && originalDate!=date){

						final String keyTop0=String.format("item%d%02d%02d_",(originalDate)/10000,(originalDate)/100%100,(originalDate)%100);
						prefs.edit().remove(keyTop0+index+"_type").commit();
						index=-1;
				}

				SharedPreferences.Editor editor=prefs.edit();
					
				final String keyTop=String.format("item%d%02d%02d_",date/10000,date/100%100,date%100);
		
				final int itemCount;
				int idx;

				// New record: its index is the current count for that date, and the count is
				// raised by one in the same editor.
				if(index==-1){
						idx=prefs.getInt(keyTop+"count",0);
						editor.putInt(keyTop+"count",idx+1);

						final String name;
						// Only machines with ids of 80000 and up send a name; newlines are
						// replaced so the name fits in one field of the comma-joined values.
						if(machineId>=80000){
								name=prefs.getString("machine"+machineId+"_name", "").replaceAll("\n","_");
						}
						else{
								name="";
						}

				// 当日の成績をサーバーに送信する
				Calendar calendar=Calendar.getInstance();
				// Today in the same year*10000+month*100+day form as date, with Calendar months
				// counted from 0.
				int today=calendar.get(Calendar.YEAR)*10000 + (calendar.get(Calendar.MONTH)+1)*100 + calendar.get(Calendar.DATE);
				// Only a new record whose date is today is posted, and only for premium users with
				// the "send_result" setting equal to 1. Invest and recovery go as yen totals from
				// toYenTotal.
				if(today==date && AppUtils.isPremium(this) && AdBanner.readIntSetting(this,"send_result",0) == 1) {
						final String values=String.format("%d,%d,%d,%d,%d,%s",hallId,machineId,toYenTotal(investAmount,investConversion,investCash,investAmount2),toYenTotal(recoveryAmount,recoveryConversion,recoveryCash,recoveryAmount2), images.size(),name);
						HttpPoster.postForm(null,null,0,0,ServerUrls.getBaseUrl(this)+"?mode=result&id="+machineId+"&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this),"",values);
				}

						// Remembered so the next new record in onCreate starts with this hall and
						// machine.
						editor.putInt("cash_hall_id",hallId);
						editor.putInt("cash_machine_id",machineId);
				}
				else{
						idx=index;
				}

				// first_result and last_result keep the earliest and latest dates that have any
				// record; 0 means none yet.
				final int itemMin=prefs.getInt("first_result",0);
				final int itemMax=prefs.getInt("last_result",0);
				if(itemMin==0 || date < itemMin){
						editor.putInt("first_result",date);
				}
				if(itemMax==0 || date > itemMax){
						editor.putInt("last_result",date);
				}

				// Type 1 marks the slot as holding a record; the date-change branch above removes
				// this key to drop a record.
				editor.putInt(keyTop+idx+"_type",1);
				editor.putInt(keyTop+idx+"_hall_id",hallId);
				editor.putInt(keyTop+idx+"_machine_id",machineId);

				boolean bPachi=MachineLocal.isPachinkoId(machineId);

				// Counts become yen before storing, so stored "_invest" and "_recovery" are always
				// yen; the rate is stored beside them so onCreate can restore the count.
				int calcInvest=investAmount,calcReco=recoveryAmount;
				if(investConversion!=0){
						calcInvest=calcYen(calcInvest,investConversion,bPachi);
				}
				if(recoveryConversion!=0) {
						calcReco=calcYen(calcReco,recoveryConversion,bPachi);
				}

				editor.putInt(keyTop+idx+"_invest",calcInvest); // 円
				// The field itself is zeroed, so a hidden second amount cannot leak into the saved
				// record.
				if(!investCash){
						investAmount2=0;
				}
				editor.putInt(keyTop+idx+"_invest2",investAmount2);
				editor.putBoolean(keyTop+idx+"_invest_cash",investCash);
				editor.putInt(keyTop+idx+"_recovery",calcReco); // 円
				if(!recoveryCash){
						recoveryAmount2=0;
				}
				editor.putInt(keyTop+idx+"_recovery2",recoveryAmount2);
				editor.putBoolean(keyTop+idx+"_recovery_cash",recoveryCash);
				editor.putInt(keyTop+idx+"_time",playTime);
				editor.putInt(keyTop+idx+"_start",startTime);
				editor.putInt(keyTop+idx+"_end",endTime);
				editor.putInt(keyTop+idx+"_number",number);
				editor.putInt(keyTop+idx+"_tag",tagMask);
				editor.putInt(keyTop+idx+"_tag_count",tags.size());
				// One key per user tag, with "_tag_count" saying how many to read back.
				for(int i=0;i<tags.size();i++){
						editor.putInt(keyTop+idx+"_tag"+i,tags.get(i));
				}
				editor.putString(keyTop+idx+"_memo",memo);

				itemCount=images.size();
				editor.putInt(keyTop+idx+"_image_count",itemCount);
				// One key per image path, with "_image_count" giving how many onCreate reads back.
				for(int i=0;i<itemCount;i++){
						editor.putString(keyTop+idx+"_image"+i,images.get(i));
				}
			
				editor.putInt(keyTop+idx+"_invest_conversion",investConversion);
				editor.putInt(keyTop+idx+"_recovery_conversion",recoveryConversion);
				editor.putBoolean(keyTop+idx+"_invest_store",investStore);
				editor.putBoolean(keyTop+idx+"_recovery_store",recoveryStore);

				// Both calls run for new and edited records alike.
				HallLocal.recordVisit(this,hallId);
				MachineLocal.recordMachineUse(this, machineId);

				// 店舗ごとの交換比率と貯玉設定を保存
				if(MachineLocal.isPachinkoId(machineId)){
						editor.putInt("hall"+hallId+"_invest_conversion_pachi",investConversion);
						editor.putInt("hall"+hallId+"_recovery_conversion_pachi",recoveryConversion);
						editor.putBoolean("hall"+hallId+"_invest_store_pachi",investStore);
						editor.putBoolean("hall"+hallId+"_recovery_store_pachi",recoveryStore);
						// This commit writes the record and hall defaults before
						// SavingsDialog.computeSavings is called. The savings total is then written and
						// committed separately.
						editor.commit();
						if(investStore || recoveryStore) {
							editor.putInt("hall"+hallId+"_savings_pachi",
								(SavingsDialog.computeSavings(this,hallId,0,0,true)))
							.commit();
						}
				}
				else{
						// Slot counterpart of the pachinko branch, with "_slot" keys and
						// computeSavings told false.
						editor.putInt("hall"+hallId+"_invest_conversion_slot",investConversion);
						editor.putInt("hall"+hallId+"_recovery_conversion_slot",recoveryConversion);
						editor.putBoolean("hall"+hallId+"_invest_store_slot",investStore);
						editor.putBoolean("hall"+hallId+"_recovery_store_slot",recoveryStore);
						editor.commit();
						if(investStore || recoveryStore) {
							editor.putInt("hall"+hallId+"_savings_slot",
								(SavingsDialog.computeSavings(this,hallId,0,0,false)))
							.commit();
						}
				}
		}

		/**
		 * Each id check is independent, and every tap, whatever its target, ends with
		 * AppUtils.vibrate2.
		 */
		@Override
		public void onClick(View view)
		{
				if(view.getId()==R.id.option){
						showOptionsDialog();
				}
				if(view.getId()==R.id.hall){
						pickHall();
				}
				if(view.getId()==R.id.machine){
						pickMachine();
				}
				if(view.getId()==R.id.date){
						showDatePicker();
				}
				if(view.getId()==R.id.invest){
						showAmountPicker(view.getId());
				}
				if(view.getId()==R.id.invest2){
						showAmountPicker(view.getId());
				}
				// Tapping the invest label flips cash mode, which shows or hides the second invest
				// row.
				if(view.getId()==R.id.item3){
						investCash=!investCash;
						refreshViews();
				}
				if(view.getId()==R.id.recovery){
						showAmountPicker(view.getId());
				}
				if(view.getId()==R.id.recovery2){
						showAmountPicker(view.getId());
				}
				if(view.getId()==R.id.item4){
						recoveryCash=!recoveryCash;
						refreshViews();
				}
				if(view.getId()==R.id.invest_mode){
						showConversionPicker(view.getId());
				}
				if(view.getId()==R.id.recovery_mode){
						showConversionPicker(view.getId());
				}
				// Toggling savings also sets cash mode to match and clears the second amount, so
				// the second row starts empty each time it appears.
				if(view.getId()==R.id.invest_store){
						investStore=!investStore;
						investCash=investStore;
						investAmount2=0;
						refreshViews();
				}
				if(view.getId()==R.id.recovery_store){
						recoveryStore=!recoveryStore;
						recoveryCash=recoveryStore;
						recoveryAmount2=0;
						refreshViews();
				}
				if(view.getId()==R.id.time){
						showTimePicker(view.getId());
				}
				if(view.getId()==R.id.start){
						showTimePicker(view.getId());
				}
				if(view.getId()==R.id.end){
						showTimePicker(view.getId());
				}
				if(view.getId()==R.id.number){
						showNumberPicker(view.getId());
				}
				if(view.getId()==R.id.memo){
						showMemoEditor();
				}
				if(view.getId()==R.id.tag){
						showTagPicker();
				}
				if(view.getId()==R.id.image){
						pickImages();
				}
				if(view.getId()==R.id.twitter){
						shareResult();
				}
				// Clears both built-in and user tags and blanks the label without a full refresh.
				if(view.getId()==R.id.clear){
						tagMask=0;
						tags.clear();
						((Button)findViewById(R.id.tag)).setText("");
				}
				// The "refresh" flag is committed before saving and the activity then closes.
				if(view.getId()==R.id.save){
						final SharedPreferences prefs=GameResult.this.getSharedPreferences("user"
								,MODE_PRIVATE);
						prefs.edit().putBoolean("refresh",true).commit();
						saveResult();
						GameResult.this.finish();
				}
				AppUtils.vibrate2(this);
		}

		/**
		 * Returning false keeps the system menu from showing; the menu key opens the custom
		 * options dialog instead.
		 */
		@Override public boolean onCreateOptionsMenu(Menu menu)
		{
				super.onCreateOptionsMenu(menu);
				showOptionsDialog();
				return false;
		}

		/**
		 * Request code 1 is matched in onActivityResult, which reads the "hall" extra and calls
		 * setHall.
		 */
		public void pickHall() // 店を現状のリストから選択して決定
		{
				final Intent intent=new Intent();
				intent.setClassName(getPackageName(),getClass().getPackage().getName()+".HallLocal");
				intent.putExtra("result",1);
				startActivityForResult(intent,1);
		}

		/**
		 * Request code 2 is matched in onActivityResult, which reads the "machine" extra and calls
		 * setMachine.
		 */
		public void pickMachine() // 機種を現状のリストから選択して決定
		{
				final Intent intent = new Intent();
				intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".MachineLocal");
				intent.putExtra("result", 1);
				startActivityForResult(intent, 2);
		}

		/**
		 * The dialog returns the new date to onResult under R.id.date.
		 */
		public void showDatePicker()
		{
				DateDialog df=new DateDialog();
				df.setResultTarget(this, R.id.date);
				df.setDate(date);
				df.show(getSupportFragmentManager(), "");
		}

		/**
		 * The dialog starts from the derived value; an unknown start or end (-1) falls back to the
		 * "hall_start" or "hall_end" setting, 1000 and 2300 when unset. The chosen value returns
		 * to onResult keyed by id.
		 */
		public void showTimePicker(int id)
		{
				final TimeDialog df=new TimeDialog();
				df.setCallback(this,id);
				int time=0;
				if(id==R.id.time){
						time=getPlayTime();
						df.setShowNow(false);
						df.setTitle("稼働時間");
				}
				if(id==R.id.start){
						time=getStartTime();
						if(time==-1){
								time=defaultStart;
						}
						df.setShowNow(true);
						df.setTitle("開始時間");
				}
				if(id==R.id.end){
						time=getEndTime();
						if(time==-1){
								time=defaultEnd;
						}
						df.setShowNow(true);
						df.setTitle("終了時間");
				}
				df.setTime(time);
				df.show(getSupportFragmentManager(), "");
		}

		/**
		 * The value shown is whichever of the four amounts matches id, and the dialog reports back
		 * to onResult with that same id.
		 */
		public void showAmountPicker(int id) // 投資額・回収額を入力
		{
				final AmountDialog df=new AmountDialog();
				df.setTitle((id==R.id.recovery || id==R.id.recovery2) ? "回収" : "投資");
				int amount=0;
				if(id==R.id.invest){
						amount=investAmount;
				}
				if(id==R.id.invest2){
						amount=investAmount2;
				}
				if(id==R.id.recovery){
						amount=recoveryAmount;
				}
				if(id==R.id.recovery2){
						amount=recoveryAmount2;
				}
				df.setAmount(amount);
				df.setCallback(this,id);
				df.setWideAmount(true);
				df.show(getSupportFragmentManager(), "");
		}

		/**
		 * requestCode is the view id given to each dialog's setCallback or setResultTarget, so a
		 * single callback serves every picker.
		 */
		@Override public void onResult(int value,int requestCode) // 各ダイアログの入力結果が返る
		{
				if(requestCode==R.id.invest) {
						investAmount=value;
				}
				if(requestCode==R.id.invest2) {
						investAmount2=value;
				}
				if(requestCode==R.id.recovery) {
						recoveryAmount=value;
				}
				if(requestCode==R.id.recovery2) {
						recoveryAmount2=value;
				}
				if(requestCode==R.id.number) {
						number=value;
				}
				if(requestCode==R.id.time) {
						playTime=value;
				}
				if(requestCode==R.id.start) {
						startTime=value;
				}
				if(requestCode==R.id.end) {
						endTime=value;
				}
				if(requestCode==R.id.invest_mode) {
						investConversion=value;
				}
				if(requestCode==R.id.recovery_mode) {
						recoveryConversion=value;
				}
				if(requestCode==R.id.date) {
						date=value;
				}
				// Every result, whatever its key, ends with a full redraw.
				refreshViews();
		}

		/**
		 * Reuses AmountDialog; the entered value comes back to onResult under the given id.
		 */
		public void showNumberPicker(int id) // 台番号を入力
		{
				final AmountDialog df=new AmountDialog();
				df.setAmount((id==R.id.time) ? playTime : number);
				df.setTitle("台番号");
				df.setCallback(this,id);
				df.show(getSupportFragmentManager(), "");
		}

		public void showTagPicker()
		{
				final TagDialog df=new TagDialog();
				Intent args=new Intent();
				// With no machine chosen both pachinko and slot tags are offered.
				args.putExtra("pachi",machineId==0 || MachineLocal.isPachinkoId(machineId));
				args.putExtra("slot",machineId==0 || MachineLocal.isSlotId(machineId));
				args.putExtra("tag",tagMask);
				df.readArguments(args,tags);
				df.setListener(this,0);
				df.show(getSupportFragmentManager(), "");
		}

		/**
		 * Redraws every view from the fields; it holds no state of its own and is called after
		 * every change.
		 */
		void refreshViews()
		{
				final SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);
				findViewById(R.id.clear).setVisibility(tagMask==0 && tags.size()==0 ? View.GONE :View.VISIBLE);

				Calendar c=Calendar.getInstance();
				// clear() removes the current time so only the record's date is set; DAY_OF_WEEK
				// runs from 1 (Sunday), so subtracting 1 gives an index from 0 to 6 into
				// WEEKDAY_NAMES.
				c.clear();
				c.set(Calendar.YEAR,date/10000);
				c.set(Calendar.MONTH,date/100%100-1);
				c.set(Calendar.DATE,date%100);
				int dow=c.get(Calendar.DAY_OF_WEEK)-1;
				((Button) findViewById(R.id.date)).setText(String.format("%d年%02d月%02d日(%s)",date/10000,date/100%100,date%100,Analysis.WEEKDAY_NAMES[dow]));

				((Button) findViewById(R.id.hall)).setText(prefs.getString("hall"+hallId+"_name", ""));
				((Button) findViewById(R.id.machine)).setText(prefs.getString("machine"+machineId + "_name", ""));
				final Button infokeyInvest=(Button) findViewById(R.id.invest);
				infokeyInvest.setText(formatAmount(investAmount, false));
				final Button infokeyInvest2=(Button) findViewById(R.id.invest2);
				infokeyInvest2.setText(formatAmount(investAmount2, false));

				final Button infokeyReco=(Button) findViewById(R.id.recovery);
				infokeyReco.setText(formatAmount(recoveryAmount, false));
				final Button infokeyReco2=(Button) findViewById(R.id.recovery2);
				infokeyReco2.setText(formatAmount(recoveryAmount2, false));

				((Button) findViewById(R.id.number)).setText(String.format("%04d",number));
				((TextView) findViewById(R.id.item3)).setText(investCash ? "貯玉投資" : "投資");
				((TextView) findViewById(R.id.item4)).setText(recoveryCash ? "貯玉回収" : "回収");
				((TextView) findViewById(R.id.item3)).setTextSize(investCash ? 12 : 16);
				((TextView) findViewById(R.id.item4)).setTextSize(recoveryCash ? 12 : 16);
				// Second amount rows are visible only in cash mode.
				findViewById(R.id.invest2_layout).setVisibility(investCash ? View.VISIBLE : View.GONE);
				findViewById(R.id.recovery2_layout).setVisibility(recoveryCash ? View.VISIBLE : View.GONE);

				// The mode buttons show the unit the amount is entered in, and the info lines show
				// the rate and the yen equivalent from calcYen.
				boolean bPachi=MachineLocal.isPachinkoId(machineId);

				((Button) findViewById(R.id.invest_mode)).setText(investConversion == 0 ? "円" : (bPachi ? "玉" : "枚"));
				((TextView) findViewById(R.id.invest_info)).setText(investConversion == 0 ? "" : formatRate(investConversion));
				((TextView) findViewById(R.id.invest_info2)).setText(investConversion == 0 ? "" : formatAmount(calcYen(investAmount,investConversion,bPachi),false)+"円");

				((Button) findViewById(R.id.recovery_mode)).setText(recoveryConversion == 0 ? "円" : (MachineLocal.isPachinkoId(machineId) ? "玉" : "枚"));
				((TextView) findViewById(R.id.recovery_info)).setText(recoveryConversion == 0 ? "" : formatRate(recoveryConversion));
				((TextView) findViewById(R.id.recovery_info2)).setText(recoveryConversion == 0 ? "" : formatAmount(calcYen(recoveryAmount,recoveryConversion,bPachi),false)+"円");

				findViewById(R.id.invest_store_check).setBackgroundResource(investStore ? R.drawable.check_box1 : R.drawable.check_box0);
				findViewById(R.id.recovery_store_check).setBackgroundResource(recoveryStore ? R.drawable.check_box1 : R.drawable.check_box0);

				// Yen values of the two amounts, the same conversion saveResult applies before
				// storing.
				int calcInvest=investAmount;
				if(investConversion!=0)
				{
						calcInvest=calcYen(investAmount,investConversion,bPachi)
				;}

				int calcReco=recoveryAmount;
				if(recoveryConversion!=0){
						calcReco=calcYen(recoveryAmount,recoveryConversion,bPachi)
				;}

				// Savings before this record, less invested yen if taken from savings (clamped at
				// 0), plus recovered yen if stored.
				int calcSaving=SavingsDialog.computeSavings(this,hallId,date,savingsOrder,MachineLocal.isPachinkoId(machineId));
				if(investStore){
						calcSaving-=calcInvest;
				}
				if(calcSaving<0){
						calcSaving=0;
				}
				if(recoveryStore){
						calcSaving+=calcReco;
				}

				// Net yen result, recovery plus its second amount minus invest and its second
				// amount.
				int cash=calcReco+recoveryAmount2-calcInvest-investAmount2;
				// Savings are shown in yen when no rate is set or no machine is chosen, otherwise
				// as balls or medals at the recovery rate, or the invest rate when recovery has
				// none.
				if(calcSaving==0 && !investStore && !recoveryStore) {
						((TextView) findViewById(R.id.info)).setText("");
				}
				else if((recoveryConversion==0 && investConversion==0) || machineId==0){
						((TextView) findViewById(R.id.info)).setText(MachineLocal.isPachinkoId(machineId) ? "貯玉保有"+formatAmount(calcSaving,false)+"円" : "貯メダル保有"+formatAmount(calcSaving,false)+"円");
				}
				else{
						((TextView) findViewById(R.id.info)).setText(MachineLocal.isPachinkoId(machineId) ? "貯玉保有"+calcPachiBalls(calcSaving,recoveryConversion!=0 ? recoveryConversion : investConversion)+"玉" : "貯メダル保有"+calcSlotMedals(calcSaving,recoveryConversion!=0 ? recoveryConversion : investConversion)+"枚");
				}
				// With a recovery rate the net is also shown as balls or medals at that rate, with
				// "+" only above zero.
				if(recoveryConversion!=0){
						((TextView) findViewById(R.id.revenue)).setText(formatAmount(cash, true)+"円");

						((TextView) findViewById(R.id.revenue2)).setText(MachineLocal.isPachinkoId(machineId) ?
								(calcPachiBalls(cash,recoveryConversion)>0 ? "+" : "")+calcPachiBalls(cash, recoveryConversion)+"玉" :
								(calcSlotMedals(cash,recoveryConversion)>0 ? "+" : "")+calcSlotMedals(cash, recoveryConversion)+"枚");
				}
				else{
						((TextView) findViewById(R.id.revenue)).setText(formatAmount(cash,true));
						((TextView) findViewById(R.id.revenue2)).setText("");
				}

				// Shown as hours and minutes from the HHMM value; an unknown duration leaves the
				// button blank.
				int time=getPlayTime();
				((Button) findViewById(R.id.time)).setText(time != 0 ? String.format("%2d時間%02d分",time  /100,time   %100) : "");

				Button timeButton=(Button) findViewById(R.id.start);
				final int startTime=getStartTime();
				// Known times are shown as H:MM in black; unknown ones show the placeholder label
				// in gray.
				if(startTime!=-1) {
						timeButton.setText(String.format("%2d:%02d", startTime / 100, startTime % 100));
						timeButton.setTextColor(Color.BLACK);
				}
				else{
						timeButton.setText("開始時間");
						timeButton.setTextColor(0xFF606060);
				}

				timeButton=(Button) findViewById(R.id.end);
				final int endTime=getEndTime();
				if(endTime != -1) {
						timeButton.setText(String.format("%2d:%02d", endTime/100, endTime%100));
						timeButton.setTextColor(Color.BLACK);
				}
				else{
						timeButton.setText("終了時間");
						timeButton.setTextColor(0xFF606060);
				}

				((Button) findViewById(R.id.tag)).setText(buildTagLabel(this,tagMask,tags));
				((Button) findViewById(R.id.memo)).setText(memo);
				final String packageName=getPackageName();
				int imageCount=images.size();
				if(imageCount>7){
						imageCount=7;
				}
				// Slot views are looked up by the names "image0" to "image6"; slots past the image
				// count get noImage so an earlier thumbnail does not stay behind.
				for(int i=0;i<7;i++){
						final int id=getResources().getIdentifier(String.format("image%d",i),"id",packageName);
						if(i<imageCount){
								thumbnailLoader.load(images.get(i),(ImageView)findViewById(id));
						}
						else{
								((ImageView)findViewById(id)).setImageBitmap(noImage); // clear away
						}
				}
		}

		@Override protected void onCreate(Bundle bundle)
		{
				// Later steps rely on the layout being set before any findViewById, including the
				// thumbnail loads in the edit branch.
				SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);
				super.onCreate(bundle);

				context=this;

				thumbnailLoader=new ThumbnailLoader(null, this, 0);
				adManager= new AdBanner(1,"ca-app-pub-0000000000000000/0000000000",
					"YOUR_AD_NETWORK_KEY","YOUR_AD_NETWORK_IDS","NDc4MjU%3D%0A");
				setContentView(R.layout.activity_result);

				final Intent intent=getIntent();
				// Fallback start and end for the time pickers when the record has no time yet.
				defaultStart=prefs.getInt("hall_start",1000);
				defaultEnd=prefs.getInt("hall_end",2300);
				int year=intent.getIntExtra("year", 0);
				int month=intent.getIntExtra("month", 0);
				int day=intent.getIntExtra("day", 0);
				index=intent.getIntExtra("index", 0);
				// originalDate keeps the loaded date so saveResult can tell whether the user moved
				// the record.
				originalDate=date=(year * 10000 + month * 100 + day);
				final boolean bAnalysis=intent.getBooleanExtra("analysis",false);

				index=intent.getIntExtra("index",0);
				int idx=index;
				String keyTop;

				// Any index other than -1 loads that stored record; -1 starts a blank one.
				if(idx!=-1){
						editing=true;
						// 保存済みの記録を読み込む
						keyTop=String.format("item%d%02d%02d_",year,month,day);
						hallId=prefs.getInt(keyTop+idx+"_hall_id",0);
						machineId=prefs.getInt(keyTop+idx+"_machine_id",0);
						investAmount=prefs.getInt(keyTop+idx+"_invest", 0);
						investAmount2=prefs.getInt(keyTop+idx+"_invest2", 0);
						investCash=prefs.getBoolean(keyTop+idx+"_invest_cash", false);
						recoveryAmount=prefs.getInt(keyTop+idx+"_recovery", 0);
						recoveryAmount2=prefs.getInt(keyTop+idx+"_recovery2", 0);
						recoveryCash=prefs.getBoolean(keyTop+idx+"_recovery_cash", false);
						playTime=prefs.getInt(keyTop+idx+"_time", 0);
						startTime=prefs.getInt(keyTop+idx+"_start", -1);
						endTime=prefs.getInt(keyTop+idx+"_end", -1);
						number=prefs.getInt(keyTop + idx + "_number", 0);
						tagMask=prefs.getInt(keyTop + idx + "_tag", 0);

						final int tagCount=prefs.getInt(keyTop + idx + "_tag_count", 0);
						for(int i=0;i<tagCount;i++){
								int tag=prefs.getInt(keyTop+idx+"_tag"+i,0);
								tags.add(tag);
						}
						memo=prefs.getString(keyTop+idx+"_memo","");
						int imageCount=prefs.getInt(keyTop+idx+"_image_count",0);
						// Every path is kept, so saving after an edit writes them all back; only the
						// first 7 have a thumbnail slot.
						for(int p=0;p<imageCount;p++){
								final String name=prefs.getString(keyTop+idx+"_image"+p, "");
								final int imageStashId=getResources().getIdentifier(String.format("image%d",p),"id",getPackageName());
								images.add(name);
								if(p<7){
										thumbnailLoader.load(name,(ImageView)findViewById(imageStashId));
								}
						}
						// Counts this hall's results on the date before this record, for the
						// savings display.
						savingsOrder=SavingsDialog.countHallResults(context,date,hallId,idx);

						// 保存値は円なので玉数またはメダル数に戻す
						investConversion=prefs.getInt(keyTop+idx+"_invest_conversion",0);
						recoveryConversion=prefs.getInt(keyTop+idx+"_recovery_conversion",0);
						final boolean bPachi=MachineLocal.isPachinkoId(machineId);
						// Stored amounts are yen; with a rate they are turned back into counts.
						// Example at rate 350: 998 yen gives 998*100/350 = 285 balls, the count
						// that was entered.
						if(investConversion!=0){
								investAmount=bPachi ? calcPachiBalls(investAmount,investConversion) : calcSlotMedals(investAmount,investConversion);
						}
						if(recoveryConversion!=0){
								recoveryAmount=bPachi ? calcPachiBalls(recoveryAmount,recoveryConversion) : calcSlotMedals(recoveryAmount,recoveryConversion);
						}
						investStore=prefs.getBoolean(keyTop+idx+"_invest_store",false);
						recoveryStore=prefs.getBoolean(keyTop+idx+"_recovery_store",false);
				}
				else{
						editing=false;
						// A new record starts at the hall and machine of the last new record
						// saved.
						hallId=prefs.getInt("cash_hall_id",0);
						machineId=prefs.getInt("cash_machine_id",0);
						investAmount=0;
						recoveryAmount=0;
						investAmount2=0;
						recoveryAmount2=0;
						investCash=false;
						recoveryCash=false;
						playTime=0;
						number=0;
						endTime=-1;
						startTime=-1;
						tagMask=0;
						tags.clear();
						memo="";
						// -1 as index makes the count include all existing results for the hall on
						// that date.
						savingsOrder=SavingsDialog.countHallResults(context,date,hallId,-1);

						// Rates and savings flags come from the hall's defaults for the machine
						// type, or are cleared with no machine.
						if(machineId==0) {
								investConversion=recoveryConversion=0;
								investStore=recoveryStore=false;
						}
						else if(MachineLocal.isPachinkoId(machineId)){
								investConversion=prefs.getInt("hall"+hallId+"_invest_conversion_pachi",0);
								recoveryConversion=prefs.getInt("hall"+hallId+"_recovery_conversion_pachi",0);
								investStore=prefs.getBoolean("hall"+hallId+"_invest_store_pachi",false);
								recoveryStore=prefs.getBoolean("hall"+hallId+"_recovery_store_pachi",false);
						}
						else{
								investConversion=prefs.getInt("hall"+hallId+"_invest_conversion_slot",0);
								recoveryConversion=prefs.getInt("hall"+hallId+"_recovery_conversion_slot",0);
								investStore=prefs.getBoolean("hall"+hallId+"_invest_store_slot",false);
								recoveryStore=prefs.getBoolean("hall"+hallId+"_recovery_store_slot",false);
						}
				}

				final Button infokeyOption=(Button)findViewById(R.id.option);
				final Button infokeyHall=(Button) findViewById(R.id.hall);
				final Button infokeyMachine=(Button) findViewById(R.id.machine);
				final Button infokeyDate=(Button) findViewById(R.id.date);

				final TextView investLabel=(TextView) findViewById(R.id.item3);
				investLabel.setClickable(true);
				investLabel.setOnClickListener(this);
                
				final Button infokeyInvest=(Button) findViewById(R.id.invest);
				final Button infokeyInvest2=(Button) findViewById(R.id.invest2);
                
				final TextView recoveryLabel=(TextView) findViewById(R.id.item4);
				recoveryLabel.setClickable(true);
				recoveryLabel.setOnClickListener(this);
                
				final Button infokeyReco=(Button) findViewById(R.id.recovery);
				final Button infokeyReco2=(Button) findViewById(R.id.recovery2);

				final Button infokeyTime=(Button) findViewById(R.id.time);
				final Button infokeyNumber=(Button) findViewById(R.id.number);
				final Button infokeyMemo=(Button) findViewById(R.id.memo);
				final Button infokeyTag=(Button) findViewById(R.id.tag);
				final Button infokeyImage=(Button) findViewById(R.id.image);

				final Button infokeySave=(Button) findViewById(R.id.save);
				final Button infokeyClear=(Button) findViewById(R.id.clear);
				final Button infokeyStart=(Button) findViewById(R.id.start);
				final Button infokeyEnd=(Button) findViewById(R.id.end);
				final Button twitterButton=(Button) findViewById(R.id.twitter);
				final Button investKey=(Button) findViewById(R.id.invest_mode);
				final Button recoKey=(Button) findViewById(R.id.recovery_mode);
				final View investStoreKey=findViewById(R.id.invest_store);
				final View recoStoreKey=findViewById(R.id.recovery_store);
                
				infokeyOption.setOnClickListener(this);
				infokeyHall.setOnClickListener(this);
				infokeyMachine.setOnClickListener(this);
				infokeyDate.setOnClickListener(this);
				infokeyInvest.setOnClickListener(this);
				infokeyInvest2.setOnClickListener(this);
				infokeyReco.setOnClickListener(this);
				infokeyReco2.setOnClickListener(this);
				infokeyTime.setOnClickListener(this);
				infokeyNumber.setOnClickListener(this);
				infokeyMemo.setOnClickListener(this);
				infokeyTag.setOnClickListener(this);
				infokeyImage.setOnClickListener(this);
				infokeySave.setOnClickListener(this);
				infokeyClear.setOnClickListener(this);
				infokeyStart.setOnClickListener(this);
				infokeyEnd.setOnClickListener(this);
				twitterButton.setOnClickListener(this);
				investKey.setOnClickListener(this);
				recoKey.setOnClickListener(this);
				investStoreKey.setOnClickListener(this);
				recoStoreKey.setOnClickListener(this);

				// Opened from analysis, the sharing row is hidden.
				if(bAnalysis){
						twitterButton.setVisibility(View.GONE);
						findViewById(R.id.twitter_root).setVisibility(View.GONE);
				}

				if(AppUtils.shouldShowAds(GameResult.this)) {
						findViewById(R.id.title_bg).setVisibility(View.GONE);
				}

				// Colors come from palette slots: 0 title background, 1 page, 4 revenue area, 2
				// labels and info text.
				findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this,0));
				((TextView)findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this,2));
				findViewById(R.id.layout).setBackgroundColor(ColorPalette.getColorForSlot(context,1));
				findViewById(R.id.revenue_bg).setBackgroundColor(ColorPalette.getColorForSlot(context,4));
				((TextView)findViewById(R.id.invest_info)).setTextColor(ColorPalette.getColorForSlot(context,2));
				((TextView)findViewById(R.id.invest_info2)).setTextColor(ColorPalette.getColorForSlot(context,2));
				((TextView)findViewById(R.id.recovery_info)).setTextColor(ColorPalette.getColorForSlot(context,2));
				((TextView)findViewById(R.id.recovery_info2)).setTextColor(ColorPalette.getColorForSlot(context,2));
				// Labels are found by the names "item0" to "item11", so the layout must define all
				// twelve.
				for(int i=0;i<12;i++){
						final int labelId=getResources().getIdentifier(String.format("item%d",i),"id",getPackageName());
						((TextView)findViewById(labelId)).setTextColor(ColorPalette.getColorForSlot(context,2));
				}

				refreshViews();
		}

		public void showMemoEditor()
		{
				final EditText edit=new EditText(this);
				edit.setText(memo);

				AlertDialog.Builder builder=new AlertDialog.Builder(this);

				builder.setTitle("編集");
				builder.setView(edit);

				// Only OK stores the text; dismissing the dialog leaves the memo unchanged.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
								memo=edit.getText().toString();
								((Button)findViewById(R.id.memo)).setText(memo);
						}
				});

				final AlertDialog dialog=builder.create();
				// Once the text field gains focus the soft keyboard is forced visible in the
				// dialog window.
				edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
						@Override
						public void onFocusChange(View v,boolean hasFocus)
						{
								if(hasFocus)
								{
										dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
						}
				});

				dialog.show();
		}

		/**
		 * Reuses HallPickerDialog as a plain list of two entries, camera (id 1) and help (id 2).
		 */
		void showOptionsDialog()
		{

				final List<HallPickerDialog.HallItem> items=new ArrayList<HallPickerDialog.HallItem>();
				final HallPickerDialog df=new HallPickerDialog();

				items.add(df.new HallItem("カメラ",R.drawable.icon_camera,1));
				items.add(df.new HallItem("ヘルプ",R.drawable.icon_question,2));
				df.setCancelable(true);
				df.setHalls(items);
				df.setListener(new HallPickerDialog.OnHallClickListener(){
								@Override
								public void onHallClicked(int id)
								{
										switch(id){
										case 1:
												// カメラの起動
												final Intent camera=new Intent();
												camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
												// Request code 0 matches neither hall nor machine in
												// onActivityResult.
												startActivityForResult(camera, 0);
												break;
										case 2:
												// ヘルプを表示
												startActivity(new Intent().setClassName(getPackageName(),getClass().getPackage().getName()+".HelpList"));
												break;
										case 3:
												// 投資モード反転
												investCash=!investCash;
												refreshViews();
												break;
										case 4:
												// 回収モード反転
												recoveryCash=!recoveryCash;
												refreshViews();
												break;
										}
								}
						});
				df.show(getSupportFragmentManager(), "");
		}

		/**
		 * With no machine chosen both kinds of rate are offered; otherwise pachinko rates unless
		 * the machine is a slot. onResult stores the chosen rate under R.id.invest_mode or
		 * R.id.recovery_mode.
		 */
		public void showConversionPicker(int id) // 交換比率を選択
		{
				final ConversionListDialog df=new ConversionListDialog();

				Intent args=new Intent();
				if(machineId==0){
						args.putExtra("pachi",true);
						args.putExtra("slot",true);
				}
				else{
						args.putExtra("pachi",!MachineLocal.isSlotId(machineId));
						args.putExtra("slot",MachineLocal.isSlotId(machineId));
				}

				df.readArguments(args);
				df.setSelectListener(this,id);
				df.show(getSupportFragmentManager(), "");
		}

		/**
		 * The dialog gets each current path, and its edits come back through onPathsChanged.
		 */
		public void pickImages() // 画像リストを表示
		{
				final ImageListDialog df=new ImageListDialog();
				df.setListener(this);
				for(int i=0;i<images.size();i++){
						df.addPath(images.get(i));
				}
				df.show(getSupportFragmentManager(), "");
		}

		@Override
		public void onTagsSelected(int mask,List<Integer> userTagIds,int requestCode)
		{
				tagMask=mask;
				// The field now refers to the list passed in, not to a copy.
				tags=userTagIds;
				refreshViews();
		}

		@Override
		public void onPathsChanged(List<String> paths)
		{
				// Copied into the existing list, so later changes to paths do not reach images.
				images.clear();
				for(int i=0;i<paths.size();i++){
						images.add(paths.get(i));
				}
				refreshViews();
		}

		/**
		 * Yen total as saveResult stores it: a count entered at a rate is turned into yen, and the
		 * second amount is added in cash mode.
		 */
		int toYenTotal(int amount,int conversion,boolean cash,int amount2)
		{
				if(conversion!=0){
						amount=calcYen(amount,conversion,MachineLocal.isPachinkoId(machineId));
				}
				return cash ? amount+amount2 : amount;
		}

		/**
		 * The dialog gets yen totals from toYenTotal, matching what saveResult would store, plus
		 * the tag label and memo.
		 */
		void shareResult(){
				final TwitterDialog df=new TwitterDialog();
				Intent args=new Intent();
				args.putExtra("invest",toYenTotal(investAmount,investConversion,investCash,investAmount2));
				args.putExtra("recovery",toYenTotal(recoveryAmount,recoveryConversion,recoveryCash,recoveryAmount2));
				args.putExtra("machine",machineId);
				args.putExtra("hall",hallId);
				args.putExtra("tag",buildTagLabel(this,tagMask,tags));
				args.putExtra("memo",memo);
				df.readIntentExtras(args);
				df.show(getSupportFragmentManager(), "");
		}

		@Override
		protected void onActivityResult(int requestCode,int resultCode,Intent data)
		{
				super.onActivityResult(requestCode,resultCode,data);
				// Results without data are ignored; an "upgrade" result is passed on to this
				// screen's caller and the screen closes.
				if(data!=null){
						Bundle bundle=data.getExtras();
						if(resultCode==RESULT_OK){
								final boolean bUpgrade=bundle.getBoolean("upgrade",false);
								if(bUpgrade){
										setResult(RESULT_OK,data);
										GameResult.this.finish();
								}
								else{
										if(requestCode==1) {
											setHall(bundle.getInt("hall"));
										}
										if(requestCode==2) {
											setMachine(bundle.getInt("machine"));
										}
								}
						}
				}
		}

		/**
		 * Rates are reloaded from the new hall's defaults for the current machine type only when
		 * the hall really changes, so picking the same hall keeps rates the user set.
		 */
		void setHall(int hallId)
		{
				final SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);

				if(this.hallId!=hallId){
						this.hallId=hallId;
						if(MachineLocal.isPachinkoId(machineId)){
								investConversion=prefs.getInt("hall"+hallId+"_invest_conversion_pachi",0);
								recoveryConversion=prefs.getInt("hall"+hallId+"_recovery_conversion_pachi",0);
						}
						else{
								investConversion=prefs.getInt("hall"+hallId+"_invest_conversion_slot",0);
								recoveryConversion=prefs.getInt("hall"+hallId+"_recovery_conversion_slot",0);
						}
				}
				((Button) findViewById(R.id.hall)).setText(prefs.getString("hall"+hallId+"_name", ""));
				refreshViews();
		}

		/**
		 * Choosing no machine clears both rates; rates are reloaded from the hall's defaults only
		 * when the type changes between pachinko and non-pachinko, and the id is compared before
		 * this.machineId is overwritten.
		 */
		void setMachine(int machineId)
		{
				final SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);

				if(machineId==0){
						investConversion=recoveryConversion=0;
				}
				else if(MachineLocal.isPachinkoId(this.machineId)!=MachineLocal.isPachinkoId(machineId)){
						if(MachineLocal.isPachinkoId(machineId)){
								investConversion=prefs.getInt("hall"+hallId+"_invest_conversion_pachi",0);
								recoveryConversion=prefs.getInt("hall"+hallId+"_recovery_conversion_pachi",0);
						}
						else{
								investConversion=prefs.getInt("hall"+hallId+"_invest_conversion_slot",0);
								recoveryConversion=prefs.getInt("hall"+hallId+"_recovery_conversion_slot",0);
						}
				}
				this.machineId=machineId;
				((Button) findViewById(R.id.machine)).setText(prefs.getString("machine"+machineId+"_name", ""));
				refreshViews();
		}
}
