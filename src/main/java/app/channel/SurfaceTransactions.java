/*
 * Static helper that hands a SurfaceControl transaction to the attached surface, which applies it
 * with its next draw.
 */
package app.channel;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class SurfaceTransactions {

    public static void applyDrawTransaction(final AttachedSurfaceControl surfaceControl, final SurfaceControl.Transaction transaction) {
        surfaceControl.applyTransactionOnDraw(transaction);
    }
}
