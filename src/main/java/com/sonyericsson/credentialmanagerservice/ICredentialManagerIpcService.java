/*
 * Binder IPC contract with a single call, getCredential, using Stub on the service side and Proxy
 * on the client side. Proxy writes the interface token, the credential id and only the length of
 * the caller's result array, or -1 for null, not its contents. Stub allocates a fresh array of
 * that length and passes it to the implementation. It then sends back the int result followed by
 * the array, which Proxy reads into the caller's own array. Both sides must use the same
 * descriptor and transaction code.
 */
package com.sonyericsson.credentialmanagerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICredentialManagerIpcService extends IInterface {
    int getCredential(String credentialId, String[] result) throws RemoteException;

    abstract class Stub extends Binder implements ICredentialManagerIpcService {
        /**
         * Shared by Proxy.transact and Stub.onTransact to route this call.
         */
        static final int TRANSACTION_getCredential = IBinder.FIRST_CALL_TRANSACTION + 0;
        private static final String DESCRIPTOR = "com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

     // Cast an IBinder object into an android.os.IInterface interface,
        // generating a proxy if needed.
        public static ICredentialManagerIpcService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // If the binder lives in the same process, queryLocalInterface returns the
            // implementation itself, so calls go straight to it without any parceling.
            if (iin != null && iin instanceof ICredentialManagerIpcService) {
                return ((ICredentialManagerIpcService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCredential:
                    // Checks the token that Proxy wrote with writeInterfaceToken. A mismatch makes
                    // the transaction fail.
                    data.enforceInterface(DESCRIPTOR);
                    String credentialId = data.readString();
                    int resultLength = data.readInt();
                    String[] result = null;

                    // A length of -1 stands for a null array, so null reaches the implementation
                    // as null. A length of 0 gives an empty array.
                    if (resultLength >= 0) {
                        result = new String[resultLength];
                    }
                    int intResult = getCredential(credentialId, result);
                    reply.writeNoException();
                    reply.writeInt(intResult);
                    reply.writeStringArray(result);
                    return true;
            }
            // Other codes, such as ping or dump, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICredentialManagerIpcService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;

            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getCredential(String credentialId, String[] result)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int intResult;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(credentialId);
                    // Only the size is sent, so the array works as an out parameter whose entries
                    // are filled in by the service.
                    if (result == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(result.length);
                    }
                    mRemote.transact(Stub.TRANSACTION_getCredential, data, reply, 0);
                    reply.readException();
                    intResult = reply.readInt();
                    // Copies the returned strings into the caller's array in place.
                    reply.readStringArray(result);
                } finally {
                    // Done in finally, so both parcels go back to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return intResult;
            }
        }

    }

}
