/*
 * Maps a color set id and a slot index to a color int, from seven built-in palettes or from
 * user-defined sets kept in the "user" SharedPreferences. Ids 0 to 6 pick rows of pal. Id 100 + n
 * names custom set n: its name is under "color_custom" + n, its per-slot colors are under
 * "color_custom" + n + "_" + slot, and the count of allocated indexes is under "color_custom". The
 * static helpers read and write these keys directly, and an instance caches all 21 slot colors of
 * one set.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.content.SharedPreferences;

public class ColorPalette {
	
    /**
     * Names by preset id; getColorName reads this array only for ids below 100.
     */
    static final String[] colorSetNames = {
        "デフォルト",
        "ブルー",
        "ピンク",
        "グリーン",
        "イエロー",
        "ブラック",
        "グレー",
        "カスタム",
    };
    /**
     * Names for the 21 slot indexes, in the same order as the columns of each pal row and the
     * entries of colors.
     */
    static final String[] colorSlotNames = {
        "タイトル背景",
        "リスト背景",
        "テキスト",
        "曜日バー(平日)",
        "日付背景",
        "ツールバー",
        "カレンダーライン",
        "カレンダーテキスト",
        "グラフ",
        
        "平日",
        "平日日付",
        "日曜",
        "日曜日付",
        "土曜",
        "土曜日付",
        "プラス数値",
        "マイナス数値",
        "当日",
        "選択",
        "曜日バー(土)",
        "曜日バー(日)",
    };
    
    /**
     * One row per preset id 0 to 6, each with 21 values indexed by slot. Row 0 also fills unset
     * slots of custom sets.
     */
    static final int pal[][] = {
    	//default
    	{ 0x202020,0x000000,0xffffff,0x404040,0x808080,0x202020,0x808080,0x000000,
        	0x0080ff,0xffffff,0x000000,0xffeeee,0xff1919,0xd0e6ff,0x1e6cc3,0x0050dc,0xff1919,0xffffa2a4,0xffff7f,0x0e355d,0xbd1919},
        //blue
        {0xdbeeff,0xe9f5ff,0x1959b5,0x8cb6ff,0xb4c8ff,0x6f94d0,0xb5dcff,0x1959b5,
            0x0080ff,0xffffff,0x1959b5,0xffeeee,0xff1919,0xd0e6ff,0x1e6cc3,0x0050dc,0xff1919,0xffffa2a4,0xffff7f,0x0e355d,0xbd1919},
        //pink
        {0xffe9f3,0xfff7f9,0xe0136f,0xff8aca,0xfdabda,0xefabd2,0xffc3ea,0xe0136f,
            0x0080ff,0xffffff,0xe0136f,0xffdff7,0xe82d6e,0xd2bbfd,0x1e6cc3,0x0050dc,0xff1919,0xffffa2a4,0xffff7f,0x0e355d,0xbd1919},
        //green
        {0xe7ffe9,0xf4fff4,0x107b3e,0x52c294,0x9cda90,0x50c090,0xc3fdd4,0x107b3e,
            0x0080ff,0xffffff,0x048831,0xffece6,0xff1919,0xd0f5ef,0x1e6cc3,0x0050dc,0xff1919,0xffffa2a4,0xffff7f,0x0e355d,0xbd1919},
        //yellow
        {0xffffca,0xffffea,0xb86c2f,0xfff394,0xfff090,0xe4c75d,0xf3f99c,0xb86c2f,
            0x0080ff,0xffffff,0xb86c2f,0xffefca,0xff1919,0xd0e6e2,0x1e6cc3,0x0050dc,0xff1919,0xffffa2a4,0xffff7f,0x0e355d,0xbd1919},
        //black
        {0x202020,0x000000,0xffffff,0x404040,0x404040,0x202020,0xffffff,0xffffff,
            0x0080ff,0x000000,0xffffff,0x3a1410,0xe66563,0x00003a,0x4344ae,0x0050dc,0xff1919,0xffffa2a4,0xdfbf3f,0x0e355d,0xbd1919},
        //grey
        {0x808080,0xc0c0c0,0x404040,0xd0d0d0,0x808080,0x606060,0x808080,0x000000,
            0x0080ff,0xdcdce1,0x404040,0xdcdce1,0x404040,0xdcdce1,0x404040,0x00489a,0xcc1919,0xff7ba2f0, 0xffffce, 0xccccd0, 0xd0cccc},
    };

    int colors[];
    public ColorPalette(){
    	colors = new int[21];
    }
    static boolean deleteCustomColor(Context context, int colorid ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	// Removing only the name key is enough for getColorCount, slotToColorId and
    	// allocateCustomSlot to treat the index as free.
    	if( colorid < 100 )
    		return false; //プリセットのカラーセットは削除出来ない
    	pref.edit().remove("color_custom" + (colorid-100)).commit();
    	return true;
    }
    static int getColorForSlot( Context context, int slot ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	int colorid = pref.getInt("color_set", 0);
    	return resolveColor(context, colorid, slot ); 
    }
    static int resolveColor( Context context, int colorid, int slot ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	int ret = 0;
    	// Callers must pass 0 to 6 or 100 and above, because any other value below 100 indexes
    	// past the seven rows of pal.
    	if( colorid < 100 )
    		ret = pal[colorid][slot];
    	else {
    		int cid = colorid - 100;
    		// A slot never saved for a custom set falls back to the default row, so a fresh custom
    		// set reads the same as preset 0.
    		if( pref.contains("color_custom" + cid + "_" + slot ) )
    			ret = pref.getInt("color_custom" + cid + "_" + slot, 0 );
    		else
    			ret = pal[0][slot];
    	}
    	// Subtracting 0x1000000 sets the top byte of a 24-bit entry to 0xff: 0x202020 becomes the
    	// int 0xff202020, and 0xffffff becomes -1.
    	return ret - 0x1000000;
    }
    static int getColorCount( Context context ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	int size = pref.getInt("color_custom", 0);
    	int count = 0;
    	for( int i=0; i<size; i++ ){
    		if( pref.contains("color_custom"+i) )
    			count++;
    	}
    	return count + 7 ; 
    }
    /**
     * Maps a list position to a set id: positions 0 to 6 are the presets, followed by named custom
     * indexes in ascending order. With a stored count of 3 and names only at 0 and 2, position 7
     * gives 100, 8 gives 102, and 9 falls through to 0.
     */
    static int slotToColorId( Context context, int slot ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	if( slot < 7 )
    		return slot;
    	int size = pref.getInt("color_custom", 0);
    	int count = 0;
    	for( int i=0; i<size; i++ ){
    		if( pref.contains("color_custom"+i) ){
    			if( slot - 7 == count )
    				return i+100;
    			count ++;
    		}
    	}
    	return 0;
    }
    static String getColorName( Context context, int colorid ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	if( colorid < 100 )
    		return colorSetNames[colorid];
    	else
    		return pref.getString("color_custom" + (colorid-100), "");
    }
    /**
     * Returns the lowest index below the stored count that has no name, or else raises the count
     * by one and returns the new last index. An index counts as used only after setCustomColorName
     * saves a name under it, so two calls without that step return the same index.
     */
    static int allocateCustomSlot( Context context  ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	int size = pref.getInt("color_custom", 0);
    	//空きを探す
    	for( int i=0; i<size; i++ ){
    		if( pref.contains( "color_custom" + i ) == false )
    			return i;
    	}
    	//空きが無かったので数を増やす
    	size++;
    	pref.edit().putInt("color_custom", size ).commit();
    	
    	return size-1;
    }
    static boolean setCustomColorName( Context context, int colorid, String name ){
    	SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    	if( colorid < 100 )
    		return false; //プリセットのカラーセットはネーム変更できない
    	pref.edit().putString("color_custom" + (colorid-100), name).commit();
    	return true;
    }
    /**
     * Returns 0 until loadColors has filled the cache.
     */
    int getCachedColor(int slot){
    	return colors[slot];
    }
    void loadColors( Context context, int colorid ){
    	for( int i=0; i<21; i++ ){
    		colors[i] = resolveColor(context, colorid, i );
    	}
    }
}
