/*
 * Stand-in for Google Play's licensing service, bound in Robolectric for the tests and the
 * example. Like a licensing server for an app it does not know, it always refuses: NOT_LICENSED
 * with no signed data.
 */
package io.fendario.wallet.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import org.robolectric.Shadows;

public class RefusingLicensingService extends ILicensingService.Stub {

    /** Play's response code for an app the user holds no licence for. */
    public static final int NOT_LICENSED = 0x1;

    /** Makes the application's bindService for the licensing intent reach this service. */
    public static void bindIn(Application application) {
        Intent intent = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "LicensingService"), new RefusingLicensingService());
    }

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
        listener.verifyLicense(NOT_LICENSED, null, null);
    }
}
