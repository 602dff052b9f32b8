/*
 * Stand-in for the billing service's interface: no billing service is rebuilt here, and nothing
 * is bought. It holds only what the app calls.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {
	/**
	 * Unlike AIDL's generated Stub, nothing calls attachInterface, so local binders get wrapped.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public static IInAppBillingService asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new IInAppBillingService() {
				public IBinder asBinder() {
					return obj;
				}
			};
		}
	}
}
