package app.license;

public abstract class RateLimiter
{
    private static LastAccessTimer limiter = new LastAccessTimer();
    
    public RateLimiter()
    {
    }
    
    // Records this call and returns true when at least l ms passed since the previous one.
    public static boolean checkRateLimit(LastAccessTimer lastaccesstimer, long l)
    {
        long currenttime;
        long lastaccesstime;
        // Reading and marking under the timer's lock keeps two callers from seeing the same
        // previous time.
        synchronized (lastaccesstimer) {
            currenttime = System.currentTimeMillis();
          lastaccesstime = lastaccesstimer.getLastTime();
          lastaccesstimer.markNow();
        }
        // A never-marked timer holds -1, so the first call passes for any realistic l.
        return currenttime - lastaccesstime >= l;
    }
    
    public static boolean isRateLimited()
    {
        return isRateLimitedFor(500L);
    }
    
    public static boolean isRateLimitedFor(long l)
    {
        return checkRateLimit(limiter, l);
    }
}
