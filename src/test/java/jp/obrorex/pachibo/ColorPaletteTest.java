/*
 * Checks ColorPalette's id scheme on a fresh Robolectric app. There are seven preset colors whose
 * slot and id match, and custom colors whose ids are 100 plus the slot that allocateCustomSlot
 * returned.
 */
package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorPaletteTest {

	@Test
	public void presetsCustomSetsIdsNamesAndGaps() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(7, ColorPalette.getColorCount(c));
		assertEquals(6, ColorPalette.slotToColorId(c, 6));
		assertEquals("ブルー", ColorPalette.getColorName(c, 1));
		assertEquals(0xFF202020, ColorPalette.resolveColor(c, 0, 0));
		assertEquals(0xFFB5DCFF, ColorPalette.resolveColor(c, 1, 6));
		// Id 1 is a preset, so renaming or deleting it returns false and its name stays.
		assertFalse(ColorPalette.setCustomColorName(c, 1, "x"));
		assertFalse(ColorPalette.deleteCustomColor(c, 1));
		assertEquals("ブルー", ColorPalette.getColorName(c, 1));

		int first = ColorPalette.allocateCustomSlot(c);
		ColorPalette.setCustomColorName(c, 100 + first, "A");
		int second = ColorPalette.allocateCustomSlot(c);
		ColorPalette.setCustomColorName(c, 100 + second, "B");
		assertEquals(0, first);
		assertEquals(1, second);
		// Two customs after seven presets give a count of 9, and the last slot, 8, maps to id 101.
		assertEquals(9, ColorPalette.getColorCount(c));
		assertEquals(101, ColorPalette.slotToColorId(c, 8));
		assertEquals("B", ColorPalette.getColorName(c, 101));
		// A custom color whose color was never set resolves the same as id 0 with second argument
		// 6.
		assertEquals(ColorPalette.resolveColor(c, 0, 6), ColorPalette.resolveColor(c, 101, 6));

		assertTrue(ColorPalette.deleteCustomColor(c, 100));
		assertEquals(8, ColorPalette.getColorCount(c));
		assertEquals(101, ColorPalette.slotToColorId(c, 7));
		// Deleting id 100 shifts id 101 down to slot 7. Slot 8 is now past the end and maps to 0,
		// and custom slot 0 is handed out again.
		assertEquals(0, ColorPalette.slotToColorId(c, 8));
		assertEquals(0, ColorPalette.allocateCustomSlot(c));
	}
}
