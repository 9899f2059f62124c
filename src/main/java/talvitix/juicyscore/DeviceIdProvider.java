/*
 * Derives a device ID on a background thread from the MediaDrm device-unique-ID property and hands
 * it to a DeviceIdCallback. The worker opens MediaDrm with widevineUuid and hex-encodes the
 * property bytes. It repeats that hex string by the last byte's low nibble plus one, and delivers
 * the upper-case SHA-256 hex of the result; the MediaDrm is released once the property is read.
 * stopWorker interrupts the thread through a weak reference.
 */
package talvitix.juicyscore;

import android.media.MediaDrm;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.UUID;

class DeviceIdProvider {

    private final UUID widevineUuid;
    private Thread worker;
    /**
     * The weak reference lets stopWorker reach the running thread without keeping a finished
     * thread alive.
     */
    private WeakReference<Thread> workerRef;

    DeviceIdProvider() {
        widevineUuid = new UUID(0xedef8ba979d64acel, 0xa3c827dcd51d21edl);
    }

    void stopWorker() {
        if (worker == null) return;
        try {
            worker = null;
            if (workerRef.get() == null) return;
            workerRef.get().interrupt();
            workerRef = null;
        } catch (Exception e){}
    }

    void requestDeviceId(DeviceIdCallback callback) {
        try {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaDrm mediaDrm = new MediaDrm(widevineUuid);
                        byte[] drmId;
                        try {
                            drmId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                        } finally {
                            mediaDrm.release();
                        }
                        String hex = DeviceInfoUtils.toHex(drmId);
                        // The count ranges from 1 to 16: a last byte of 0x05 repeats the hex
                        // string 6 times.
                        int repeatCount = (drmId[drmId.length - 1] & 0x0f) + 1;
                        StringBuilder repeated = new StringBuilder();
                        for (int i = 0; i < repeatCount; ++i) {
                            repeated.append(hex);
                        }
                        byte[] hashed = MessageDigest.getInstance("SHA-256").digest(
                                repeated.toString().getBytes("UTF-8")
                        );
                        String deviceId = DeviceInfoUtils.toHex(hashed);
                        // Any failure before this point, such as an unsupported scheme, a missing
                        // property or an empty array, is caught below. The callback is then never
                        // called, so callers receive no error.
                        if (callback == null) return;
                        callback.onDeviceId(deviceId);
                    } catch (Exception e) {}
                }
            });
            workerRef = new WeakReference<>(worker);
            Thread localWorker = worker;
            if (localWorker == null) return;
            localWorker.start();
        } catch (Exception e) {}
    }

    interface DeviceIdCallback {
        void onDeviceId(String drmId);
    }

}
