package app.provider;

/**
 * The value handed out by BitmapSupplier's provider. Nothing implements BitmapSupplier, so no
 * member is needed here.
 */
public class SuppliedBitmap {
}
