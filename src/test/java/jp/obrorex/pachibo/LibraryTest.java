/*
 * Checks library helpers as the app uses them: the colour-set list, whose swatch icons are tinted
 * from ColorPalette colours, and two text helpers, JavaStringEscaper's quoting and
 * ExceptionHelper's wrapped runtime exceptions.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.text.ExceptionHelper;
import app.text.JavaStringEscaper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the library calls (app.image.PixelBitmap through its caller, app.text). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void colourSetListTintsEachSwatch() throws Exception {
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		calendar.findViewById(R.id.display).performClick();
		shown(calendar, DisplayOptionsDialog.class).getDialog().findViewById(R.id.color).performClick();
		idle();
		ListView list = calendar.findViewById(R.id.color_list);
		assertTrue(list.isShown() && list.getCount() > 1);
		for (int i = 0; i < list.getCount(); i++) {
			// slotToColorId maps a list position to a colour id; the fill uses variant 4 for ids
			// below 6 and variant 0 otherwise, while the border always uses variant 1.
			int id = ColorPalette.slotToColorId(calendar, i);
			int back = ColorPalette.resolveColor(calendar, id, id < 6 ? 4 : 0);
			int border = ColorPalette.resolveColor(calendar, id, 1);
			ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.icon);
			Bitmap swatch = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			// icon_base is opaque white: the top row takes the fill, the bottom row nears the border
			assertEquals(0xFF000000 | back, swatch.getPixel(0, 0));
			int bottom = swatch.getPixel(0, swatch.getHeight() - 1);
			// A tolerance of 12 per channel allows for the bottom edge only nearing the border
			// colour.
			assertEquals(Color.red(border), Color.red(bottom), 12);
			assertEquals(Color.green(border), Color.green(bottom), 12);
			assertEquals(Color.blue(border), Color.blue(bottom), 12);
			assertEquals(255, Color.alpha(bottom));
		}
	}

	@Test
	public void javaStringEscaperQuotesEveryEscape() {
		assertEquals("\"a\\\"b\\\\c\\n\\r\\t\\000\\u001f ~\\u007f\\u00e9\\u6f22\"",
				JavaStringEscaper.quote("a\"b\\c\n\r\t\0\u001f ~\u007f\u00e9\u6f22"));
		// Empty input still yields a pair of quotes.
		assertEquals("\"\"", JavaStringEscaper.quoteString(""));
	}

	@Test
	public void exceptionHelperKeepsTheCause() {
		IOException cause = new IOException("disk full");
		RuntimeException e = ExceptionHelper.newRuntimeException("save", cause);
		// The message is the given context, a colon and a space, then the cause's message; the
		// cause object itself is kept as the cause.
		assertEquals("save: disk full", e.getMessage());
		assertSame(cause, e.getCause());
	}
}
