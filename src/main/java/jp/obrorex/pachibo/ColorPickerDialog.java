/*
 * A dialog fragment that lets the user pick a color from a hue-saturation wheel, with a brightness
 * slider and a preview square, and reports it with a caller-supplied index. readExtras must run
 * before the dialog is built, because the wheel view's constructor reads the fragment's color and
 * onCreateDialog reads the title. The wheel view keeps the current HSV triple and rebuilds its
 * paints as touches move the marker or the slider. It writes each resulting color back into the
 * fragment's color field. OK passes that field and the index to the listener from setListener;
 * Cancel closes without a callback.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorPickerDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getContext());
        // The window feature must be requested before setContentView, or Android throws. The
        // transparent background leaves only the layout's own views visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_color_picker);
        super.onCreate(savedInstanceState);

        ((TextView)dialog.findViewById(R.id.title)).setText(title);
        ((Button)dialog.findViewById(R.id.ok)).setOnClickListener(this);
        ((Button)dialog.findViewById(R.id.cancel)).setOnClickListener(this);
        ((LinearLayout)dialog.findViewById(R.id.main)).addView(new ColorWheelView(getContext()));
 
        return dialog;
    }

    /**
     * Drawing and touch use wheel-centered coordinates below a 100px preview strip. onTouchEvent
     * subtracts centerX + 5 and centerY + 5 + 100 from the raw touch position, as onDraw's
     * translate adds them.
     */
    public class ColorWheelView extends View {
        Context context;
        int originX;
        int originY;
        private int centerX;
        private int centerY;
        /**
         * Seven stops with red at both ends, so the hue wraps smoothly around the full turn; each
         * of the six segments spans one sixth of it.
         */
        private final int[] HUE_COLORS = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        private Paint ringPaint;
        private Paint ringShadowPaint = null;
        private Paint valuePaint;
        private Paint previewPaint;
        private Paint blackStrokePaint;
        private Paint whiteStrokePaint;
        /**
         * Current hue in degrees, saturation and value. A wheel drag replaces the array, while the
         * slider changes its value in place.
         */
        private float[] hsv;
        /**
         * The constructor overwrites this with (800 - 100) / 3, which is 233 under int division,
         * the same as this initial value.
         */
        private int radius = 233;
        private int sliderWidth = 100;
        /**
         * Marker position relative to the wheel centre, in the translated drawing coordinates used
         * by both onDraw and onTouchEvent.
         */
        private float xCenter;
        private float yCenter;
        /**
         * Slider handle's y in the same coordinates, ranging from -radius at the top to +radius at
         * the bottom.
         */
        private float yPosition;
        /**
         * Set on ACTION_DOWN by where the touch starts, so a drag that wanders off the wheel or
         * slider keeps editing the same control.
         */
        private boolean dragSlider = false;
        private boolean dragColor = false;
        Paint coordinatePaint;
        Paint paint;
        Paint accentPaint;
        public ColorWheelView(Context ctx) {
            super(ctx);
            context = ctx;
            originX = 0; originY = 0;
            
            blackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blackStrokePaint.setStyle(Paint.Style.STROKE);
            blackStrokePaint.setStrokeWidth(1);
            blackStrokePaint.setColor(Color.BLACK);

            whiteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            whiteStrokePaint.setStyle(Paint.Style.STROKE);
            whiteStrokePaint.setStrokeWidth(1);
            whiteStrokePaint.setColor(Color.WHITE);
            
            int color = ColorPickerDialog.this.color;
            
            // The centre and radius share one value, 233. With the 5 px offset added in onDraw,
            // the wheel's left edge sits 5 px from the view's edge.
            this.centerX = radius = (800 - sliderWidth)/3;
            this.centerY = this.centerX;
            hsv = new float[3];
            // Order matters: the ring paints need radius, the value gradient and marker need hsv,
            // and updateColor builds the preview paint that onDraw uses on its first pass.
            Color.colorToHSV(color, hsv);
            initRingPaints();
            initValueGradient(hsv);
            updateMarkerFromHsv(hsv);
            updateSliderFromHsv(hsv);
            updateColor(hsv);

            coordinatePaint = new Paint();
            coordinatePaint.setStrokeWidth(1f);
            coordinatePaint.setTextSize(20);
            coordinatePaint.setColor(Color.argb(0x80, 0x80, 0x80, 0x80));
            paint = new Paint();
            paint.setTextSize(20);
            paint.setColor(Color.argb(0x80, 0x00, 0x80, 0xFF));
            accentPaint = new Paint();
            accentPaint.setStrokeWidth(3);
            accentPaint.setColor(Color.argb(0x80, 0x00, 0x80, 0xFF));
        }

        private int interpolate(int start, int end, float factor) {
            // Rounds to the nearest step: interpolate(255, 0, 0.5) is 255 + round(-127.5) = 128.
            return start + Math.round(factor * (end - start));
        }
        
        private void updateColor(float[] hsv) {
            final int color = Color.HSVToColor(hsv);
            // Both gradient ends use the same color, so the preview is a solid fill. Storing the
            // color back into the fragment is what OK later reports.
            final LinearGradient grad = new LinearGradient(0.f, -centerX, 0.f, centerX, color, color, Shader.TileMode.CLAMP);
            previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            previewPaint.setStyle(Paint.Style.FILL);
            previewPaint.setShader(grad);
            ColorPickerDialog.this.color = color;
        }


        private void initRingPaints() {
            // The sweep puts hue around the centre. The radial gradient runs from white at the
            // centre to black at radius, and SCREEN blending whitens the middle while leaving the
            // rim at full hue.
            final Shader s = new SweepGradient(0, 0, HUE_COLORS, null);
            final Shader shader = new ComposeShader(s, new RadialGradient(0, 0, radius, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP), PorterDuff.Mode.SCREEN);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setShader(shader);
            ringPaint.setStyle(Paint.Style.STROKE);
            // With a stroke as wide as radius, and onDraw's oval radius of centerX - stroke/2 (233
            // - 116.5 = 116.5), the stroke covers 0 to 233 from the centre: a full disc, not a
            // thin ring.
            ringPaint.setStrokeWidth(radius);

            ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringShadowPaint.setStyle(Paint.Style.STROKE);
            ringShadowPaint.setStrokeWidth(radius+1);
            ringShadowPaint.setDither(true);
            // A second pass, one pixel wider, is multiplied over the ring.
            ringShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            final float[] hsv = {0, 0, 255};
            ringShadowPaint.setColor(Color.HSVToColor(hsv));
        }

        private void initValueGradient(float[] startHsv) {

            // The slider gradient runs from this hue and saturation at full value at the top
            // (-centerX) to black at the bottom (+centerX), matching the slider rect's vertical
            // span.
            final float[] endHsv = {startHsv[0], startHsv[1], 1};
            final int color = Color.HSVToColor(endHsv);
            final LinearGradient grad = new LinearGradient(0.f, -centerX, 0.f, centerX, color, 0xFF000000, Shader.TileMode.CLAMP);
            valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setStyle(Paint.Style.FILL);
            valuePaint.setShader(grad);
        }

        private void updateMarkerFromHsv(float[] hsv) {
            // Converts the hue from degrees to radians, then places the marker saturation × radius
            // from the centre, with y negated. Saturation 0 puts the marker at the centre and 1
            // puts it on the rim.
            final float hueInRadians = (hsv[0] / 180.f) * 3.1415925f;
            final float x = (float) (hsv[1] * radius * Math.cos(hueInRadians));
            final float y = (float) (hsv[1] * radius * -1 * Math.sin(hueInRadians));
            xCenter = x;
            yCenter = y;
        }

        /**
         * With radius 233, value 1 gives -233, 0.5 gives 0 and 0 gives 233.
         */
        private void updateSliderFromHsv(float[] hsv) {
            // hsv[2]: 1 = top, 0 = bottom
            yPosition = (radius - (radius * 2 * hsv[2]));
        }

        /**
         * Returns the color at fraction pos of the stop list by blending each ARGB channel between
         * the two neighbouring stops. Example: pos 0.25 gives colorPosition 1.5, so i = 1 and p =
         * 0.5. That is halfway from 0xFFFF00FF to 0xFF0000FF, giving 0xFF8000FF.
         */
        private int sampleHueColor(int[] colors, float pos) {
            if (pos <= 0f) return colors[0];
            // Handling the ends here also keeps i + 1 inside the array, since any pos below 1
            // gives i at most 5.
            if (pos >= 1f) return colors[colors.length - 1];

            final float colorPosition = pos * (colors.length - 1);
            final int i = (int) colorPosition;
            final float p = colorPosition - i;

            final int c0 = colors[i];
            final int c1 = colors[i + 1];
            final int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
            final int r = interpolate(Color.red(c0), Color.red(c1), p);
            final int g = interpolate(Color.green(c0), Color.green(c1), p);
            final int b = interpolate(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	// This local radius (116.5) shadows the field and is used only for the ring ovals; see
        	// initRingPaints for why the stroke fills the disc.
        	final float radius = centerX - ringPaint.getStrokeWidth() * 0.5f;

            // Drawn before translate, so the preview stays at the view's top-left 100 × 100 px.
            canvas.drawRect(new RectF(0, 0, 100, 100), previewPaint);
        	int PREVIEW_SIZE = 100;
        	int MARGIN = PREVIEW_SIZE / 10;
        	// For centerX 233 the origin lands at (238, 338), just below the preview square.
        	int ox = (centerX + 5), oy = centerX + 5 + PREVIEW_SIZE;
            canvas.translate(ox,oy);
            
            canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringPaint);
            canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringShadowPaint);
            // The marker is a white ring plus a black ring around (xCenter, yCenter), so it stays
            // visible on both light and dark areas.
            canvas.drawOval(new RectF(xCenter - 5, yCenter - 5, xCenter + 3, yCenter + 3), whiteStrokePaint);
            canvas.drawOval(new RectF(xCenter - 4, yCenter - 4, xCenter + 4, yCenter + 4), blackStrokePaint);
            // The slider spans x from centerX + 10 to centerX + 110 (243 to 343) and y from -233
            // to 233.
            canvas.drawRect(new RectF(centerX + MARGIN, -centerX, centerX + MARGIN + sliderWidth, centerX), valuePaint);
            // Handle outlines at yPosition, white first and then black, mirroring the marker.
            canvas.drawRect(new RectF(centerX + MARGIN - 4, yPosition - 4, centerX + MARGIN + sliderWidth + 2, yPosition + 2), whiteStrokePaint);
            canvas.drawRect(new RectF(centerX + MARGIN - 3, yPosition - 3, centerX + MARGIN + sliderWidth + 3, yPosition + 3), blackStrokePaint);
        }

    	@Override
        public boolean onTouchEvent(MotionEvent event) {
            final float x = event.getX() - centerX - 5;
            float y = event.getY() - centerY - 5 - 100.f;
            final float radialDistance = x * x + y * y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Compares squared distances to avoid a square root; the field radius 233
                    // matches the full disc drawn in onDraw.
                    if (radialDistance < radius * radius) {
                        dragColor = true;
                        dragSlider = false;
                    }else {
                        final float r = radius;
                        // Slider hit area: x between 243 and 353, which reaches 10 px past the
                        // drawn slider on the right, and y strictly inside ±233.
                        if (x > r + 10 && x < r + 20 + sliderWidth && y > -r && y < r) {
                            dragSlider = true;
                        }else
                        	dragSlider = false;
                        dragColor = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // tmp keeps the pre-drag HSV, so a wheel drag can carry over the current value
                    // and the slider can edit it in place.
                    final float[] tmp = hsv;
                    if (dragColor) {
                        dragSlider = false;
                        // atan2 returns -π to π. Dividing by 2π and adding 1 to negatives maps it
                        // to 0 to 1. Example: a touch at x 0, y 116.5 gives π/2, position 0.25 and
                        // hue color 0xFF8000FF.
                        final float angleRadians = (float) Math.atan2(y, x);
                        float position = angleRadians / 6.283185f;
                        if (position < 0.f) {
                            position += 1.f;
                        }
                        final float[] hsv = {0.f, 0.f, 0.f};
                        final int color = sampleHueColor(HUE_COLORS, position);
                        Color.colorToHSV(color, hsv);
                    	if (radialDistance < radius * radius) {
                    		xCenter = x;
                    		yCenter = y;
                    		// Saturation is the distance over the radius, so 116.5 / 233 gives
                    		// 0.5.
                    		hsv[1] = (float) (Math.sqrt(x*x+y*y) / radius);
                    	} else {
                    		// Outside the disc the marker is projected onto the rim and saturation
                    		// is clamped to 1.
                    		xCenter = (float) (x / Math.sqrt(radialDistance) * radius);
                    		yCenter = (float) (y / Math.sqrt(radialDistance) * radius);
                    		hsv[1] = 1.f;
                    	}
                        // Replaces the value of the pure stop color with the previous value, so
                        // the slider position is kept.
                        hsv[2] = tmp[2];
                        // Only a wheel drag changes hue or saturation, so only this branch
                        // rebuilds the slider gradient.
                        initValueGradient(hsv);
                        this.hsv = hsv;
                    } else if (dragSlider) {
                        dragColor = false;
                        final float r = radius;
                        // Clamps y to ±radius, so the handle sticks to an end when dragged beyond
                        // it.
                        if (-r < y && r > y) {
                            yPosition = y;
                        } else if (y >= r) {
                            y = r;
                            yPosition = y;
                        } else if (y <= -r) {
                        	y = -r;
                            yPosition = y;
                        }
                        // Maps -233 to 1, 0 to 0.5 and 233 to 0, the inverse of
                        // updateSliderFromHsv.
                        tmp[2] = 1 - (yPosition + r) / (2 * r);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    dragColor = false;
                    dragSlider = false;
                    break;
            }
            // Runs for every event, including a tap with no movement, so the fragment's color
            // always matches hsv.
            updateColor(hsv);
            // Returning true on ACTION_DOWN makes Android deliver the following MOVE and UP events
            // to this view.
            return true;
        }        
    }

    /**
     * Starts as the readExtras value (0 when the extra is missing), then tracks the live selection
     * written by updateColor.
     */
    private int color;
    private String title;
    
    public void readExtras(Intent intent) {
        color = intent.getIntExtra("color", 0);
        title = intent.getStringExtra("title");
    }

    /**
     * Passed back unchanged with the picked color in onResult.
     */
    private int index;
    public interface ColorPickedListener {
        void onResult(int color, int index);
    }
    private ColorPickedListener listener;
    void setListener(ColorPickedListener listener, int index) { this.listener = listener; this.index = index; }
    
    @Override
    public void onClick(View v) {
        // OK reports the last color written by updateColor; Cancel dismisses without calling the
        // listener.
        if (v.getId() == R.id.ok) {
            listener.onResult(color, index);
            try { dismiss(); } catch (Exception e) { }
        }
        if (v.getId() == R.id.cancel) {
            dismiss();
        }
        // Runs for both buttons, after dismissal; it vibrates only when enabled in settings.
        AppUtils.vibrate2(getContext());
    }
}
