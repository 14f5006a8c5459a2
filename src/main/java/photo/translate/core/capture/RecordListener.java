/*
 * Defines a one-method binder interface that lets another process tell the receiver that a record
 * event happened. The receiving side extends RecordListenerStub, whose onTransact passes the
 * incoming transaction to onRecordEvent. The calling side wraps the remote binder in
 * RecordListenerProxy, which sends a transaction carrying only the interface token.
 */
package photo.translate.core.capture;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RecordListener extends IInterface{

    void onRecordEvent() throws RemoteException ;

    abstract class RecordListenerStub extends Binder implements RecordListener{
        /**
         * Interface token written by the proxy and checked on receipt; onTransact repeats the same
         * text as literals, so all three must change together.
         */
        private static final String DESCRIPTOR = "com.cylerex.translate.record.IRecordListener";
        /**
         * FIRST_CALL_TRANSACTION is the lowest code open to user calls, so the only method takes
         * it.
         */
        static final int TRANSACTION_onRecordEvent = IBinder.FIRST_CALL_TRANSACTION;

        // Only read by the proxy when a transaction is not handled; never written.
        public static int fallbackState;

        public RecordListenerStub() {
            // Registering the descriptor makes queryLocalInterface return this object, so callers
            // in the same process skip the proxy.
            this.attachInterface(this,DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.cylerex.translate.record.IRecordListener");
                    return true;
                }
                case TRANSACTION_onRecordEvent: {
                    // Rejects a parcel whose token doesn't match before the handler runs.
                    data.enforceInterface("com.cylerex.translate.record.IRecordListener");
                    this.onRecordEvent();
                    // Writes the no-error marker that the proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
            }
            // Binder handles its own system codes here and returns false for any other unknown
            // code.
            return super.onTransact(code,data,reply,flags);
        }
        public static class RecordListenerProxy implements RecordListener{
            public IBinder remote;
            public RecordListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRecordEvent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the caller waits until the remote
                    // onRecordEvent returns.
                    if (!remote.transact(TRANSACTION_onRecordEvent,data,reply,0)) {
                        int state = RecordListenerStub.fallbackState;
                    }
                    reply.readException();
                } finally{
                    // Both pooled parcels go back in finally even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
