/*
 * Builds a vertical drum picker for one field, chosen by the XML attribute type. A ScrollView
 * holds the labels repeated several times so the drum seems endless, covered by a fade overlay and
 * a highlighted middle row. When scrolling has been still for 50 ms, the scroller snaps to the
 * nearest item and wraps back into the second copy. The listener then gets the value of the middle
 * row. Item height starts as a dp estimate and is replaced by the measured label height in
 * onWindowFocusChanged, which also applies any value stored through setPendingPosition.
 */
package jp.obrorex.pachibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 縦ドラムタイプのスピナーを構成するクラス
 */
public class DrumView extends FrameLayout {
    /**
     * Size of one item in dp. The width is the column width for type 0 and is doubled for types 2
     * to 5.
     */
    int itemWidthDp =45;
    int itemHeightDp =40;

    /**
     * Pixel height of one label, which all scroll arithmetic divides by. It comes from
     * itemHeightDp here and is replaced later by the measured height.
     */
    private int itemPixelHeight =0;
    private int drumPixelWidth=100;

    /**
     * Value to scroll to once the real item height is known; -1 means none is pending.
     */
    private int pendingPosition =-1;
    /**
     * 0 is a plain digit, 1 year, 2 month, 3 day, 4 hour and 5 minute. Types 6 to 9 are minutes in
     * steps of 5, 10, 15 and 30, set by setMinuteStep.
     */
    private int type;
    private int columnWidth;
    /**
     * Number of values in one copy of the drum; value-to-position arithmetic works modulo this.
     */
    private int count;
    private LinearLayout row;
    private OnSettledListener changeListener =null;
    private TextView sampleLabel;
    private int listenerId;
    private DrumScrollView scroller;

    /**
     * コンストラクタ
     */
    public DrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar cal= Calendar.getInstance();

        // attrs must be non-null. A missing or unknown type leaves type at its default of 0.
        String typeName=attrs.getAttributeValue(null,"type");
        if (typeName!=null){
            if (typeName.equals("none")){
                type=0;
            }
            if (typeName.equals("year")){
                type=1;
            }
            if (typeName.equals("month")){
                type=2;
            }
            if (typeName.equals("day")){
                type=3;
            }
            if (typeName.equals("hour")){
                type=4;
            }
            if (typeName.equals("minute")){
                type=5;
            }
        }

        setWillNotDraw(false);

        itemPixelHeight = toPixels(itemHeightDp);

        columnWidth= itemWidthDp;
        switch (type){
            // count is the current year minus 2000, plus 5, so the labels run from 2000 to four
            // years after the current year.
            case 1:count=cal.get(Calendar.YEAR)-2000+5;columnWidth=110;break;
            case 2:count=12;columnWidth= itemWidthDp *2;break;
            case 3:count=31;columnWidth= itemWidthDp *2;break;
            case 4:count=24;columnWidth= itemWidthDp *2;break;
            case 5:count=60;columnWidth= itemWidthDp *2;break;
            case 0:count=10;columnWidth= itemWidthDp;break;
            default:break;
        }
        drumPixelWidth=toPixels(columnWidth);

        // (縦ドラムをカラム数だけ表示する)行
        row=new LinearLayout(context,attrs);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        // 基底FrameLayout内に横方向行を配する
        LayoutParams rowParam=new LayoutParams(toPixels(columnWidth),3*toPixels(itemHeightDp));
        rowParam.gravity= Gravity.CENTER;
        addView(row,rowParam);

        // ドラムのスクロールするビュー
        scroller =new DrumScrollView(getContext());
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setFadingEdgeLength(0);
        scroller.setOnSettledListener(new OnSettledListener(){
            public void onSettled(int id, int selectedValue) {
                if (changeListener!=null){
                    changeListener.onSettled(listenerId,getCurrentValue());
                }
            }
        });

        // アイテムを配置する
        populateItems();

        // スクロールと陰影部分を重ね合わせるレイアウト
        FrameLayout drumFrame=new FrameLayout(getContext());
        drumFrame.addView(scroller ,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        // Added after the scroller, so the fade overlay draws on top of the labels.
        drumFrame.addView(createOverlay(),new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));

        // 行に加える
        row.addView(drumFrame,toPixels(columnWidth),3*toPixels(itemHeightDp));

        // 範囲を示す矩形ビュー生成。ビューに直接描画するのではなくビットマップを介して描画するため生成時は何も行わない
        View area=new View(getContext()){
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawHighlight(this,canvas);
            }
        };
        rowParam.gravity= Gravity.CENTER;
        addView(area,rowParam);
    }

    /**
     * ラベルを追加する
     */
    private void addLabel(String text,ViewGroup rowLayout,int id){
        TextView view=new TextView(getContext());
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setId(id);
        // Holds the last label created. Only its measured height is read, in onWindowFocusChanged.
        sampleLabel =view;
        rowLayout.addView(view,new LayoutParams(LayoutParams.FILL_PARENT, toPixels(itemHeightDp)));
    }

    /**
     * 陰影部分を生成する
     */
    private LinearLayout createOverlay(){
        LinearLayout overlay=new LinearLayout(getContext()){
            private Bitmap overlayBitmap;
            private Paint fadePaint = new Paint();

            @Override
            protected void onDraw(Canvas canvas) {
                if (getWidth()>0&&getHeight()>0) {
                    if (overlayBitmap == null) {
                        // Built once, at the first nonzero size, and reused on every later draw.
                        overlayBitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas overlayCanvas = new Canvas(overlayBitmap);

                        final int FADE_RANGE = 60;
                        // The fade runs over 60 pixels, not dp, from opaque black down to
                        // transparent (colour 0).
                        LinearGradient shader = new LinearGradient(0, 0, 0, FADE_RANGE,
                                Color.BLACK, 0, Shader.TileMode.CLAMP);
                        fadePaint.setShader(shader);

                        overlayCanvas.drawRect(0,0,overlayBitmap.getWidth(),overlayBitmap.getHeight(),fadePaint);
                        // A 180-degree turn about the centre makes the same drawRect put a
                        // mirrored fade along the bottom edge.
                        overlayCanvas.rotate(180,overlayBitmap.getWidth()/2,overlayBitmap.getHeight()/2);
                        overlayCanvas.drawRect(0,0,overlayBitmap.getWidth(),overlayBitmap.getHeight(),fadePaint);

                        Paint framePaint=new Paint();
                        framePaint.setColor(Color.DKGRAY);
                        framePaint.setStrokeWidth(4);
                        framePaint.setStyle(Paint.Style.STROKE);
                        framePaint.setAlpha(100);
                        overlayCanvas.drawRect(2,2,overlayBitmap.getWidth()-2,overlayBitmap.getHeight()-2,framePaint);

                        overlayCanvas.rotate(180,overlayBitmap.getWidth()/2,overlayBitmap.getHeight()/2);
                    }
                    canvas.drawBitmap(overlayBitmap,0,0,fadePaint);
                }
            }
        };
        overlay.setWillNotDraw(false);
        return overlay;
    }

    Bitmap highlightBitmap=null;
    private void drawHighlight(View rowView,Canvas canvas){
        if (highlightBitmap==null) {
            // ビットマップ生成
            if (rowView.getWidth()>0&&rowView.getHeight()>0) {
                // The band is one column wide and one item tall, a third of the three-item view.
                highlightBitmap = Bitmap.createBitmap(drumPixelWidth, rowView.getHeight()/3, Bitmap.Config.ARGB_8888);
                Canvas rowCanvas = new Canvas(highlightBitmap);
                Paint rowPaint = new Paint();
                rowPaint.setColor(Color.GRAY);
                rowPaint.setStyle(Paint.Style.STROKE);
                rowPaint.setStrokeWidth(2);
                rowPaint.setAlpha(180);
                rowCanvas.drawLine(0,1,highlightBitmap.getWidth(),1,rowPaint);
                rowCanvas.drawLine(0, highlightBitmap.getHeight()-1,highlightBitmap.getWidth(), highlightBitmap.getHeight()-1,rowPaint);
                rowPaint.setColor(Color.argb(96,166,202,240));
                rowPaint.setStyle(Paint.Style.FILL);
                rowCanvas.drawRect(0,1,highlightBitmap.getWidth(),highlightBitmap.getHeight()-1,rowPaint);
                // This paints the lower half a second time, so it looks denser than the upper
                // half.
                rowCanvas.drawRect(0,1+highlightBitmap.getHeight()/2,highlightBitmap.getWidth()
                        ,highlightBitmap.getHeight()-1,rowPaint);
            }
        }
        if (highlightBitmap!=null){
            // Centred on both axes, so the band sits over the middle item.
            canvas.drawBitmap(highlightBitmap, rowView.getWidth()/2-(drumPixelWidth/2),rowView.getHeight()/2-(highlightBitmap.getHeight()/2),null);
        }
    }

    // アイテム登録
    public void populateItems(){
        // A fresh list is built on each call and replaces the previous content through
        // removeAllViews below.
        LinearLayout layout= new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        // Copies 0 to 2 hold all count values and copy 3 only the first two, giving 3*count+2
        // labels; for month that is 38. Because the snap keeps the top item in copy 1, rows always
        // exist above and below it.
        for (int loop=0;loop<4;++loop){
            for (int sub=0;sub<count;++sub) {
                String text = "";
                switch (type) {
                    case 1:
                        text = sub+2000+ "年";
                        // The id encodes copy*10000 plus the number shown.
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    case 2:
                        text = sub+1+ "月";
                        addLabel(text,layout,loop*10000+sub+1);
                        break;
                    case 3:
                        text = sub+1+ "日";
                        addLabel(text,layout,loop*10000+sub+1);
                        break;
                    case 4:
                        text = sub+ "時";
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    case 5:
                        text = String.format("%02d分", sub);
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    case 6:
                        // The label repeats every 12 items; for example sub 13 shows 05分.
                        text = String.format("%02d分",(sub%12)* 5);
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    case 7:
                        text = String.format("%02d分",(sub%6)*10);
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    case 8:
                        text = String.format("%02d分",(sub%4)*15);
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    case 9:
                        text = String.format("%02d分",(sub%2)*30);
                        addLabel(text,layout,loop*10000+sub);
                        break;
                    default:
                        text = sub + "";
                        addLabel(text,layout,loop*10000+sub);
                        break;
                }
                // Stops after sub 1 of the last copy has been added.
                if (loop==3 && sub >=1){
                    break;
                }
            }

        }
        scroller.removeAllViews();
        scroller.addView(layout);
    }

    /**
     * dpからピクセルに変換する
     */
    int toPixels(int dp){
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; at density 1.5, 45 dp gives 67.5+0.5, which becomes 68 px.
        return (int)(dp*scale+0.5f);
    }

    /**
     * 現在値を取得する
     */
    public int getCurrentValue(){
        // Avoids dividing by zero before any height is known.
        if (itemPixelHeight==0){
            return 0;
        }
        // scrollY/itemPixelHeight is the top visible item, and +1 picks the middle row. For month
        // with h=80 and scrollY=960: 12%12=0, +1 gives 1, and the month offset below gives 2,
        // which matches the label 2月 at index 13.
        int value=(((scroller.getScrollY()/ itemPixelHeight)%count)+1)%count;
        if (type==1){
            value+=2000;
        }
        if (type==2){
            value+=1;
        }
        if (type==3){
            value+=1;
        }
        if (type==6){
            value=(value%12)*5;
        }
        if (type==7){
            value=(value%6)*10;
        }
        if (type==8){
            value=(value%4)*15;
        }
        if (type==9){
            value=(value%2)*30;
        }
        return value;
    }

    public void setPendingPosition(int position){
        pendingPosition=position;
    }

    /**
     * Any other step keeps the current type but still rebuilds the labels.
     */
    public void setMinuteStep(int step){
        if (step==5){
            type=6;
        }
        if (step==10){
            type=7;
        }
        if (step==15){
            type=8;
        }
        if (step==30){
            type=9;
        }
        populateItems();
    }

    /**
     * 指定の値となるようにスクロールする
     */
    public void scrollToValue(int value){
        // Reverses getCurrentValue, turning a shown value into an item index within one copy.
        if (type==1){
            value=value-2000;
        }
        if (type==2){
            value=value-1;
        }
        if (type==3){
            value=value-1;
        }
        if (type==6){
            value/=5;
        }
        if (type==7){
            value/=10;
        }
        if (type==8){
            value/=15;
        }
        if (type==9){
            value/=30;
        }
        // Shifts the index into copy 1, then scrolls so the top item is index-1 and that copy's
        // item sits in the middle row. For month 2: 1 becomes 13, and the target is 12*h. An index
        // of 0 puts the top at count-1, which the snap then moves to 2*count-1, showing the same
        // label.
        value+=count;
        int scrollSize = ((value-1)* itemPixelHeight)-scroller.getScrollY();
        // This scroll fires onScrollChanged, so a snap and a listener call follow about 50 ms
        // later.
        scroller.scrollBy(0,scrollSize);

    }

    /**
     * 選択変更時処理を行うリスナーオブジェクト
     */
    public interface OnSettledListener {
        public void onSettled(int id,int selectedValue);
    }

    /**
     * The listener receives this id, not the scroller's 0, and the value from getCurrentValue
     * rather than the snapped index.
     */
    public void setOnChangeListener(OnSettledListener listener,int id){
        changeListener =listener;
        listenerId = id;
    }

    /**
     * アイテムの高さを取得し、保留中の値があればその位置へスクロールする
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        // The label's laid-out height replaces the dp estimate; a label not laid out yet (height 0)
        // keeps the estimate. A pending value is applied only now, because scrolling depends on
        // that height.
        if (sampleLabel.getHeight()!=0){
            itemPixelHeight= sampleLabel.getHeight();
        }
        if (pendingPosition !=-1) {
            scrollToValue(pendingPosition);
            // Cleared so that later focus changes do not scroll again.
            pendingPosition =-1;
        }
    }

    /**
     * ドラムスクロールビューを構成するクラス
     */
    class DrumScrollView extends ScrollView {
        /**
         * Replaced on every scroll change, so only the last scheduled settle task runs.
         */
        Timer settleTimer=null;
        /**
         * A Handler made with no Looper binds to the thread that builds the view, so snapToItem
         * runs there and not on the Timer thread.
         */
        Handler handler=new Handler();

        public DrumScrollView(Context context) {
            super(context);
        }

        private OnSettledListener listener =null;

        /**
         * 最も近いアイテムの位置にスクロールを合わせる
         */
        private void snapToItem(int position){
            // Rounds to the nearest item, then moves the index into copy 1, [count, 2*count). For
            // example, with h=80, count=12 and position=500: 500/80 is 6, remainder 20, so the
            // index stays 6. That is below 12, so it becomes 18 and the view scrolls by 940,
            // showing the same label one copy down.
            int number=position/ itemPixelHeight;
            int mod= position % itemPixelHeight;
            if (mod > itemPixelHeight /2){
                number+=1;
            }
            if (number<count||number>=count*2){
                number=count+(number%count);
            }
            // If this moves the view, onScrollChanged schedules one more pass that finds nothing
            // to move, so the listener can be called twice for one gesture.
            scrollBy(0, (number)*itemPixelHeight-position);

            if (listener !=null){
                listener.onSettled(0,number);
            }
        }

        public void setOnSettledListener(OnSettledListener listener){
            this.listener =listener;
        }

        /**
         * スクロール停止後に位置を補正するタスク
         */
        class ScrollSettleTask extends TimerTask {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Reads the scroll position when the task runs, not when it was scheduled.
                        snapToItem(getScrollY());
                    }
                });
            }
        }

        /**
         * スクロール変更時に呼び出される処理
         */
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (settleTimer!=null){
                settleTimer.cancel();
            }
            settleTimer =null;

            // アイテムの中央のところにスクロールする
            settleTimer =new Timer();
            // Snaps only once scrolling has been still for 50 ms.
            settleTimer.schedule(new ScrollSettleTask(),50);
        }

        /**
         * タッチイベント処理
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }
}
