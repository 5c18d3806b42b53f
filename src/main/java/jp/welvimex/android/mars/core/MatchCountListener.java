package jp.welvimex.android.mars.core;

/**
 * Told when the number of matches of a search is known; the viewer then answers
 * {@link PageSurfaceView#getNumberOfMatches()}.
 */
public abstract class MatchCountListener {
    public abstract void onMatchesCounted();
}
