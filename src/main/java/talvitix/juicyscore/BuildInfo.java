/*
 * The SDK's version code, reported by Juicyscore.getVersionCode() and in the mobile SDK version
 * string "android-15.15.<versionCode>".
 */
package talvitix.juicyscore;

class BuildInfo {
    public static final int versionCode = 1;
}
