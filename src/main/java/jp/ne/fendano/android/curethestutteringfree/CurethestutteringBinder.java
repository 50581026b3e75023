/*
 * Defines a binder interface with one call, getErrorCode, in the standard AIDL stub-and-proxy
 * form. A caller turns an IBinder into this interface with asInterface. In the same process it
 * gets the Stub itself; otherwise it gets a Proxy that writes the interface token, sends
 * TRANSACTION_getErrorCode and reads back an int. On the receiving side, onTransact checks the
 * token, calls the subclass's getErrorCode and writes the result, so both sides must agree on
 * DESCRIPTOR and the transaction code.
 */
package jp.ne.fendano.android.curethestutteringfree;

import android.os.IBinder;

public interface CurethestutteringBinder extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements
			jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder {
		private static final java.lang.String DESCRIPTOR = "jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder interface,
		 * generating a proxy if needed.
		 */
		public static jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder asInterface(android.os.IBinder obj) {
			// A null binder gives null. queryLocalInterface returns non-null only when the binder
			// lives in this process, and then calls go straight to the object without parcels.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder))) {
				return ((jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder) iin);
			}
			return new Proxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION lets a caller ask for the descriptor; unknown codes fall
			// through to Binder's default handling.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getErrorCode: {
				// enforceInterface throws if the caller's token does not match DESCRIPTOR.
				// writeNoException must come before the int, because the proxy calls readException
				// before readInt.
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getErrorCode();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements jp.ne.fendano.android.curethestutteringfree.CurethestutteringBinder {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public int getErrorCode() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make this a blocking two-way call, and readException rethrows any
					// exception the remote side reported. The finally block recycles both parcels
					// even when the call throws.
					mRemote.transact(Stub.TRANSACTION_getErrorCode, _data, _reply, 0);
					_reply.readException();
					_result = _reply
							.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		static final int TRANSACTION_getErrorCode = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public int getErrorCode() throws android.os.RemoteException;
}
