/*
 * Lets an implementing type hand out a Provider of SuppliedBitmap objects.
 */
package app.provider;

import app.util.Provider;

public interface BitmapSupplier {
    Provider<SuppliedBitmap> getBitmapProvider();
}
