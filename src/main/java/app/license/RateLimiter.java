package app.license;

public abstract class RateLimiter
{
    private static LastAccessTimer limiter = new LastAccessTimer();
    
    public RateLimiter()
    {
    }
    
    // Records this call and returns true when intervalMillis or more passed since the previous one.
    public static boolean checkRateLimit(LastAccessTimer timer, long intervalMillis)
    {
        long currentTime;
        long lastAccessTime;
        // Reading and marking under the timer's lock keeps two callers from seeing the same
        // previous time.
        synchronized (timer) {
            currentTime = System.currentTimeMillis();
          lastAccessTime = timer.getLastTime();
          timer.markNow();
        }
        // A never-marked timer holds -1, so the first call passes for any realistic interval.
        return currentTime - lastAccessTime >= intervalMillis;
    }
    
    public static boolean isRateLimited()
    {
        return isRateLimitedFor(500L);
    }
    
    public static boolean isRateLimitedFor(long intervalMillis)
    {
        return checkRateLimit(limiter, intervalMillis);
    }
}
