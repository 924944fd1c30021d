/*
 * A single-method callback that reports whether a trial is allowed.
 */
package app.callback;

public interface TrialCallback {

    void onResult(boolean allowed);
}
