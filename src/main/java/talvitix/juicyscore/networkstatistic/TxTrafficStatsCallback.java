/*
 * Callback that TrafficStats calls when the device's count of sent bytes has grown since its last
 * poll.
 */
package talvitix.juicyscore.networkstatistic;

public interface TxTrafficStatsCallback {
    void updateStat();
}
