/*
 * A ten-slot bitmap cache keyed by string, held in static fields so all instances share it.
 * putBitmap overwrites slots in turn, and findBitmap returns the first used slot whose key
 * matches.
 */
package jp.obrorex.pachibo;

import android.app.Application;
import android.graphics.Bitmap;

public class ApplicationEx extends Application {
	static int cacheSize=10;
	static int writeIndex=0;
	static CacheSlot cacheSlots[]=new CacheSlot[200];
	boolean ready=false;
	
	class CacheSlot{
		public String key;
		public Bitmap bitmap;
		public boolean used=false;
	}
	
	public Bitmap findBitmap(String key){
		for(int i=0;i<cacheSize;++i){
			if (cacheSlots[i]==null){
				continue;
			}
			if (cacheSlots[i].used&&key.equals(cacheSlots[i].key)){
				return cacheSlots[i].bitmap;
				
			}
		}
		return null;
	}
	
	public void putBitmap(Bitmap bitmap,String key){
		if (cacheSlots[writeIndex]==null){
			cacheSlots[writeIndex]=new CacheSlot();
			if (cacheSlots[writeIndex]==null){
				return;
			}
		}
		cacheSlots[writeIndex].used=true;
		cacheSlots[writeIndex].key=key;
		cacheSlots[writeIndex].bitmap=bitmap;
		// The index wraps at cacheSize, so the eleventh put overwrites slot 0 and that entry can
		// no longer be found.
		writeIndex++;
		if (writeIndex>=cacheSize){
			writeIndex=0;
		}
	}
}
