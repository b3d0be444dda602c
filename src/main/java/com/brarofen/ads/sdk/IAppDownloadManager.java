/*
 * A binder interface with a local-only Stub. The constructor registers the stub under DESCRIPTOR,
 * and asInterface recovers it through queryLocalInterface, so there is no proxy for a binder from
 * another process.
 */
package com.brarofen.ads.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.brarofen.ads.sdk.models.Ad;

/**
 * The download service's interface, which SharedData binds. The service runs in the app's own
 * process, so the binder is always the local Stub.
 */
public interface IAppDownloadManager extends IInterface {

  void download(Ad ad) throws RemoteException;

  void setAppKey(String appKey) throws RemoteException;

  abstract class Stub extends Binder implements IAppDownloadManager {

    private static final String DESCRIPTOR = "com.brarofen.ads.sdk.IAppDownloadManager";

    public Stub() {
      // Registers this object so that queryLocalInterface with DESCRIPTOR returns it, which
      // asInterface relies on.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * @return the service's manager, or null for no binder or one of another interface
     */
    public static IAppDownloadManager asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      // A binder from another process has no local interface, so it also yields null.
      return local instanceof IAppDownloadManager ? (IAppDownloadManager) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
