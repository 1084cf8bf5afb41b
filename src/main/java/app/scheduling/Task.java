/*
 * Wraps a Runnable with its submission time and task context, so that the context's afterTask hook
 * runs after the block finishes.
 */
package app.scheduling;

import app.coroutines.DebugStrings;

public final class Task extends BaseTask {
    public final Runnable block;

    public Task(Runnable block, long submissionTime, TaskContext taskContext) {
        super(submissionTime, taskContext);
        this.block = block;
    }

    @Override
    public void run() {
          try {
              this.block.run();
          } finally {
              // This runs in finally, so afterTask is called even when the block throws, and the
              // exception still propagates.
              super.taskContext.afterTask();
          }

    }

    @Override
    public String toString() {
        return "Task[" + DebugStrings.className(this.block) + '@' + DebugStrings.hexAddress(this.block) + ", " + this.submissionTime + ", " + this.taskContext + ']';
    }
}
