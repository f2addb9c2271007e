/*
 * Lets the user choose an analysis filter, a month range and a hall, and reports the choice
 * through FilterListener when OK is pressed. onCreateDialog seeds periodStart, periodEnd and
 * hallId from the "user" preferences. Each click then toggles a flag or opens DateDialog or
 * ActionMenuDialog with this fragment as the target. Their picks come back through onResult, which
 * updates the fields and calls refreshLabels. Dates are YYYYMMDD ints; on OK the period is saved
 * only while the period filter is on, but the hall id is always saved.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FilterDialog extends DialogFragment implements View.OnClickListener , DateDialog.DatePickListener, ActionMenuDialog.OnIntItemSelectedListener {
    Dialog dialog;
    Context context;
    /**
     * Zero means unset, and onCreateDialog then takes the first hall in the list, so a nonzero
     * value set before showing is kept.
     */
    int hallId;
    int periodStart;
    int periodEnd;
    /**
     * Both flags start false in a new instance, and onCreateDialog does not load them from
     * preferences.
     */
    boolean usePeriod;
    boolean useHallFilter;
    void showDatePicker( int ymd, int viewId ){
		DateDialog dp = new DateDialog();
		// Only year and month are chosen, matching the labels refreshLabels draws.
		dp.hideDay();
		dp.setResultTarget( this, viewId);
		dp.setDate( ymd );
		dp.show(  getActivity().getSupportFragmentManager(),"");
    }
    void showHallPicker(){
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        ActionMenuDialog lp = new ActionMenuDialog();

        //ホール情報を取得する
        List<String> items =new ArrayList<String>();
        // Scans halllist1 to halllist599 and skips gaps, so a name's position in the menu is its
        // order among the entries present. onResult repeats this scan to turn a position back into
        // a hall id.
        for( int i=1; i<600; i++ ){
        	if( !pref.contains("halllist" + i + "_id") )
        		continue;
        	int id = pref.getInt("halllist" + i + "_id", 0);
        	String s = pref.getString("hall"+id+"_name", "");
        	items.add(s);
        }
        lp.setOptions( items );
        // R.id.hall is the id onResult receives, which tells a hall pick apart from a date pick.
        lp.setIntListener(this, R.id.hall );
        Intent intent = new Intent();
        intent.putExtra("title", "ホール");
        intent.putExtra("padding", 15);
        lp.readArguments(intent);
        lp.show(  getActivity().getSupportFragmentManager(),"");
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        context = getActivity();

		dialog = new Dialog( getActivity() );
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_filter );
        super.onCreate(savedInstanceState);
    	Calendar calendar = Calendar.getInstance();

        //デフォルトホールを決める
    	if( hallId == 0 ){
            for( int i=1; i<600; i++ ){
            	if( !pref.contains("halllist" + i + "_id") )
            		continue;
            	hallId = pref.getInt("halllist" + i + "_id", 0);
            	break;
            }
    	}
        //開始年月/終了年月を初期化する
    	{
    		periodStart = pref.getInt("analysis_period_start", 0);
    		// With no saved start, the period begins on January 1 of the first result's year,
    		// taken as its value divided by 10000, or of the current year when there is no first
    		// result.
    		if( periodStart == 0 ){
    			int dt = pref.getInt("first_result", 0);
    			int yy = calendar.get(Calendar.YEAR);
    			if( dt != 0 )
    				yy = dt/10000;
    			periodStart = yy*10000 + 101;
    		}

    		periodEnd = pref.getInt("analysis_period_end", 0);
    		// Likewise the end defaults to December 31 of the last result's year, or of the
    		// current year.
    		if( periodEnd == 0 ){
    			int dt = pref.getInt("last_result", 0);
    			int yy = calendar.get(Calendar.YEAR);
    			if( dt != 0 ){
    				yy  = dt/10000;
    				periodEnd = yy*10000 + 1231;
    			} else {
    				yy = calendar.get(Calendar.YEAR);
    				periodEnd = yy*10000 + 1231;

    			}
    		}
    	}
    	dialog.findViewById(R.id.all).setOnClickListener(this);
    	dialog.findViewById(R.id.period).setOnClickListener(this);
    	dialog.findViewById(R.id.start).setOnClickListener(this);
    	dialog.findViewById(R.id.end).setOnClickListener(this);
    	dialog.findViewById(R.id.filter_hall).setOnClickListener(this);
    	dialog.findViewById(R.id.hall).setOnClickListener(this);
    	((Button)dialog.findViewById(R.id.ok)).setOnClickListener(this);
        refreshLabels();
        return dialog;
    }

    /**
     * Redraws everything from the fields. check_box0 takes the on image (check_box1) only when
     * both filters are off, the reverse of the other two boxes. (value/100)%100 extracts the
     * month, so each label shows only the year and a two-digit month.
     */
    void refreshLabels(){
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		((ImageView)dialog.findViewById(R.id.check_box0)).setImageResource( (usePeriod || useHallFilter ) ? R.drawable.check_box0 : R.drawable.check_box1 );
		((ImageView)dialog.findViewById(R.id.check_box1)).setImageResource( usePeriod ? R.drawable.check_box1 : R.drawable.check_box0 );
		((ImageView)dialog.findViewById(R.id.check_box2)).setImageResource( useHallFilter ? R.drawable.check_box1 : R.drawable.check_box0 );
		((TextView)dialog.findViewById(R.id.start)).setText( String.format("%d年%02d月", periodStart/10000, (periodStart/100)%100) );
		((TextView)dialog.findViewById(R.id.end)).setText( String.format("%d年%02d月末", periodEnd/10000, (periodEnd/100)%100) );
		((TextView)dialog.findViewById(R.id.hall)).setText( pref.getString("hall"+hallId+"_name", "")  );
    }
    public interface FilterListener{
    	public void onFilterChanged( boolean usePeriod, int beginYYYYMMDD, int endYYYYMMDD, boolean useHallFilter, int hallid );
    }
    private FilterListener listener;
    /**
     * Must be set before OK is pressed, because OK calls listener without a null check.
     */
    void setFilterListener(FilterListener listener){
    	this.listener = listener;
    }
	/**
	 * Receives picks from both child dialogs, where id is the target view id given to them. For a
	 * hall pick, with halllist1 and halllist3 present, position 1 selects the id stored under
	 * halllist3.
	 */
	@Override
	public void onResult(int ymd, int id) {
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		
		if( id == R.id.start )
			periodStart = ymd;
		if( id == R.id.end )
			periodEnd = ymd;
		if( id == R.id.hall ){
			// ymd は選択されたホールの位置
			int index = 0;
            for( int i=1; i<600; i++ ){
            	if( !pref.contains("halllist"+i+"_id") )
            		continue;
            	if( index == ymd ){
            		hallId = pref.getInt("halllist" + i + "_id", 0);
            		break;
            	}
            	index++;
            }
		}
		refreshLabels();
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Sets the dialog to 90% of the screen width, for example 972 px on a 1080 px screen.
        lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.9);
        dialog.getWindow().setAttributes(lp);
    }	
	@Override
	public void onClick(View v) {
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

		if( v.getId() == R.id.all ){
			usePeriod = false;
			useHallFilter = false;
			refreshLabels();
		}
		if( v.getId() == R.id.period ){
			usePeriod = !usePeriod;
			refreshLabels();
		}
		if( v.getId() == R.id.filter_hall ){
			useHallFilter = !useHallFilter;
			refreshLabels();
		}
		if( v.getId() == R.id.hall ){
			// Tapping the hall name also turns the hall filter on. The label is refreshed now and
			// again when onResult delivers the pick.
			useHallFilter = true;
			showHallPicker();
			refreshLabels();
		}
		
		if( v.getId() == R.id.start ){
			showDatePicker( periodStart, R.id.start );
		}
		if( v.getId() == R.id.end ){
			showDatePicker( periodEnd, R.id.end );
		}
		if( v.getId() == R.id.ok ){
			if( usePeriod ){
				// An end before the start is raised to the start before saving and reporting. For
				// example, start 20220101 with end 20211231 saves and reports 20220101 for both.
				if( periodEnd < periodStart ){
					periodEnd	= periodStart;
				}
				pref.edit().putInt("analysis_period_start", periodStart).commit();
				pref.edit().putInt("analysis_period_end", periodEnd).commit();
				
			}
			// The hall id is saved even when the hall filter is off, and the listener receives
			// both flags so it can decide which values apply.
			pref.edit().putInt("analysis_filter_hall", hallId ).commit();
			listener.onFilterChanged( usePeriod, periodStart, periodEnd, useHallFilter, hallId );
			dismiss();
		}
		AppUtils.vibrate2( getActivity() );
	}
}
