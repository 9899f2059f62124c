/*
 * Told by Juicyscore when the scoring page has handed over its session id, so that getToken()
 * answers.
 */
package talvitix.juicyscore;

public interface JuicyscoreInitCompleteInterface {
    void onInitComplete();
}
