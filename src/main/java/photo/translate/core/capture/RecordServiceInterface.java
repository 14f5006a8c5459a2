/*
 * Binder interface through which a client registers a RecordListener, fetches an OcrRegion and
 * asks the service to stop. The service extends RecordServiceStub, whose onTransact matches each
 * transaction code to the method it calls. A client gets an implementation from asInterface:
 * either the local object or a RecordServiceProxy that writes the token and arguments into a
 * parcel. Registration passes the listener's binder so the service can later call back through
 * RecordListener. registerListener and stopRecordService go one-way, so only getRecordInfo waits
 * for a reply.
 */
package photo.translate.core.capture;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RecordServiceInterface extends IInterface {
    void registerListener(RecordListener listener) throws RemoteException;
    OcrRegion getRecordInfo() throws RemoteException;
    void stopRecordService() throws RemoteException;
    abstract class RecordServiceStub extends Binder implements RecordServiceInterface{
        private static final String DESCRIPTOR = "com.cylerex.translate.record.IRecordService";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; proxy and stub share these
         * constants, so both sides must agree on any reordering.
         */
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getRecordInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopRecordService = IBinder.FIRST_CALL_TRANSACTION + 2;

        // Only read by the proxy when a transaction is not handled; never written.
        public static int fallbackState;

        public RecordServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it runs in this process, otherwise a proxy that calls it
         * through the binder.
         */
        public static RecordServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the object registered by attachInterface only when the binder lives in this
            // process; for a remote binder it gives null and a proxy is built.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RecordServiceInterface) {
                return (RecordServiceInterface) local;
            }
            return new RecordServiceProxy(binder);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerListener:{
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder; a null one reaches registerListener as
                    // null.
                    IBinder binder = data.readStrongBinder();
                    RecordListener recordListener;
                    if (binder == null) {
                        recordListener = null;
                    } else {
                        // Use the local listener directly when it lives in this process.
                        IInterface localInterface = binder.queryLocalInterface("com.cylerex.translate.record.IRecordListener");
                        if (localInterface != null && localInterface instanceof RecordListener) {
                            recordListener = (RecordListener) localInterface;
                        } else {
                            recordListener = new RecordListener.RecordListenerStub.RecordListenerProxy(binder);
                        }
                    }
                    this.registerListener(recordListener);
                    // No reply is written because the proxy sends this call one-way with no reply
                    // parcel.
                    return true;
                }
                case TRANSACTION_getRecordInfo:{
                    data.enforceInterface(DESCRIPTOR);
                    OcrRegion ocrRegion =  this.getRecordInfo();
                    reply.writeNoException();
                    // A leading int marks presence, 1 followed by the region's fields or 0 for
                    // null, and the proxy reads it to decide whether to unparcel.
                    if (ocrRegion != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a method's return
                        // value.
                        ocrRegion.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_stopRecordService:{
                    data.enforceInterface(DESCRIPTOR);
                    this.stopRecordService();
                    // One-way call, so nothing is written back.
                    return true;
                }
            }
            return super.onTransact(code,data,reply,flags);
        }
        public static class RecordServiceProxy implements RecordServiceInterface{
            public IBinder remote;
            public RecordServiceProxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public void registerListener(RecordListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener goes out as a null binder, which the stub turns back into
                    // null.
                    data.writeStrongBinder((listener != null ? listener.asBinder() : null));
                    // FLAG_ONEWAY returns once the transaction is queued, so the caller doesn't
                    // wait and no exception thrown inside the service reaches it.
                    if (!remote.transact(TRANSACTION_registerListener, data, null, FLAG_ONEWAY)) {
                        int state = RecordServiceStub.fallbackState;
                    }
                }finally {
                    data.recycle();
                }
            }
            @Override
            public OcrRegion getRecordInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                OcrRegion region = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this call block until the service has written its reply.
                    if (!remote.transact(TRANSACTION_getRecordInfo, data, reply, 0)) {
                        int state = RecordServiceStub.fallbackState;
                    }
                    // Rethrows an exception the service wrote into the reply before any data is
                    // read.
                    reply.readException();
                    // A reply int of 0 leaves region null; with 1, CREATOR reads the region's
                    // fields that follow.
                    if (reply.readInt() != 0) {
                        region = OcrRegion.CREATOR.createFromParcel(reply);
                    }
                }finally {
                    // Both pooled parcels are recycled even when transact or unparceling throws.
                    reply.recycle();
                    data.recycle();
                }
                return region;
            }

            @Override
            public void stopRecordService() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Stopping is also one-way, so this returns before the service has stopped.
                    if (!remote.transact(TRANSACTION_stopRecordService, data, null, FLAG_ONEWAY)) {
                        int state = RecordServiceStub.fallbackState;
                    }
                }finally {
                    data.recycle();
                }
            }
        }
    }
}
