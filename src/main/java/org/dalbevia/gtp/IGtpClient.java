/*
 * Binder IPC binding for a remote service that accepts GTP commands and reports whether it can
 * estimate territory. A service subclasses Stub and implements both methods, and onTransact
 * unpacks incoming calls and writes the results back. Clients turn an IBinder into an IGtpClient
 * with asInterface. In the same process they get the object itself; otherwise they get a Proxy
 * that packs each call into a Parcel. Both sides must agree on the descriptor and the transaction
 * codes, since the Proxy writes them and the Stub checks them.
 */
package org.dalbevia.gtp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This interface describes the way to call an AIDL Service from a client
 * application using its IBinder.
 */
public interface IGtpClient extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IGtpClient {
        /**
         * The interface token written by Proxy and checked by enforceInterface; it must match on
         * both sides.
         */
        private static final String DESCRIPTOR = "org.dalbevia.gtp.IGtpClient";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an org.dalbevia.gtp.IGtpClient interface,
         * generating a proxy if needed.
         */
        public static IGtpClient asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder in the same process returns the object itself, so its calls skip
            // marshalling; otherwise a Proxy forwards them.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGtpClient))) {
                return (IGtpClient) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendGTP: {
                    // Rejects a parcel whose token differs from DESCRIPTOR before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    final String _result = this.sendGTP(_arg0);
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before reading it.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_canEstimateTerritory: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean _res = canEstimateTerritory();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, and the Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(_res ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are assigned from FIRST_CALL_TRANSACTION in method order; the Stub and the Proxy
         * must use the same values.
         */
        static final int TRANSACTION_sendGTP = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_canEstimateTerritory = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements IGtpClient {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends a GTP command to the AIDL server.
             */
            @Override
            public String sendGTP(final String command) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    mRemote.transact(Stub.TRANSACTION_sendGTP, _data, _reply, 0);
                    // readException rethrows any exception the service reported, before the string
                    // is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean canEstimateTerritory() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_canEstimateTerritory, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public String sendGTP(final String command) throws RemoteException;

    public boolean canEstimateTerritory() throws RemoteException;
}
