/*
 * Adapts TaskExecutor to a PageView: execute never runs the command itself but passes it, with the
 * owning view, to PageView.runAfterLayout.
 */
package jp.welvimex.android.chogazo.core;

import image.pipeline.TaskExecutor;

public final class ExecutorAdapter implements TaskExecutor {
    public final PageView owner;

    public ExecutorAdapter(PageView owner) {
        this.owner = owner;
    }

    @Override
    public final void execute(Runnable command) {
        PageView.runAfterLayout(owner, command);
    }
}
