/*
 * Holds the thread count for each of the three worker groups; its constructor is private, so
 * instances come only from Builder.build. The builder starts every count at 2 and its setters
 * reject values below 1, so each group has at least one thread.
 */
package image.pipeline;

public class WorkerConfig {
    private int fetchThreadCount;
    private int highPriorityThreadCount;
    private int lowPriorityThreadCount;

    private WorkerConfig() {
    }

    public int getHighPriorityThreadCount() {
        return this.highPriorityThreadCount;
    }

    public int getLowPriorityThreadCount() {
        return this.lowPriorityThreadCount;
    }

    public int getFetchThreadCount() {
        return this.fetchThreadCount;
    }

    /**
     * Sizes the dispatcher's worker array; with the defaults, 2 + 2 + 2 gives 6 slots.
     */
    public int getTotalThreadCount() {
        return this.fetchThreadCount + this.highPriorityThreadCount + this.lowPriorityThreadCount;
    }

    public static class Builder {
        private int fetchThreadCount;
        private int highPriorityThreadCount;
        private int lowPriorityThreadCount;

        /**
         * Defaults apply to any count whose setter is never called.
         */
        public Builder() {
            this.fetchThreadCount = 2;
            this.highPriorityThreadCount = 2;
            this.lowPriorityThreadCount = 2;
        }

        /**
         * Copies the current counts into a new config, so setter calls made afterwards do not
         * change configs already built.
         */
        public WorkerConfig build() {
            WorkerConfig res = new WorkerConfig();
            res.fetchThreadCount = this.fetchThreadCount;
            res.highPriorityThreadCount = this.highPriorityThreadCount;
            res.lowPriorityThreadCount = this.lowPriorityThreadCount;
            return res;
        }

        public WorkerConfig.Builder setHighPriorityThreadCount(int size) {
            // Zero or a negative count throws before anything is stored, so the builder keeps its
            // previous value.
            if (size < 1) {
                throw new IllegalArgumentException("size = " + size);
            } else {
                this.highPriorityThreadCount = size;
                return this;
            }
        }

        public WorkerConfig.Builder setLowPriorityThreadCount(int size) {
            if (size < 1) {
                throw new IllegalArgumentException("size = " + size);
            } else {
                this.lowPriorityThreadCount = size;
                return this;
            }
        }

        public WorkerConfig.Builder setFetchThreadCount(int size) {
            if (size < 1) {
                throw new IllegalArgumentException("size = " + size);
            } else {
                this.fetchThreadCount = size;
                return this;
            }
        }
    }
}
