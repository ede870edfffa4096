/*
 * Service whose behavior comes from AbstractBassBoosterService; every binding client receives the
 * same LocalBinder.
 */
package com.calvara.bassbooster;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BassBoosterService extends AbstractBassBoosterService {

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service instance so same-process clients can call it directly.
         */
        BassBoosterService getService() {
            return BassBoosterService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void refreshWidget() {
    }
}
