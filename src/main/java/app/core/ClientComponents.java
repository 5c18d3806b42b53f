/*
 * Builds the session, token, event and config services once and hands the same set to every caller
 * through a lazily created process-wide singleton. getInstance creates the holder on its first
 * call and builds all four services from the application context and the given executor provider.
 * Because the getters only return fields set in the constructor, every caller of any getter shares
 * the same service objects.
 */
package app.core;

import android.content.Context;
import executor.ExecutorProvider;

public class ClientComponents {

    /**
     * Assigned at most once, inside the class lock in getInstance, and never cleared afterwards.
     */
    private static ClientComponents instance;

    private SessionService sessionService;
    private TokenService tokenService;
    private EventService eventService;
    private ConfigService configService;

    private ClientComponents(Context context, ExecutorProvider executorProvider) {
        // The singleton outlives any caller, so it keeps only the application context and not, for
        // example, an Activity that would otherwise stay reachable.
        Context appContext = context.getApplicationContext();
        this.sessionService = new SessionService(appContext, executorProvider);
        this.tokenService = new TokenService(appContext, executorProvider);
        this.eventService = new EventService(appContext, executorProvider);
        this.configService = new ConfigService(appContext, executorProvider);
    }

    /**
     * Only the first call's context and executor provider are used; later calls get the existing
     * instance and their arguments are ignored.
     */
    public static ClientComponents getInstance(Context context, ExecutorProvider executorProvider) {
        synchronized (ClientComponents.class) {
            if (instance == null) {
                instance = new ClientComponents(context, executorProvider);
            }
            return instance;
        }
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    public TokenService getTokenService() {
        return tokenService;
    }

    public EventService getEventService() {
        return eventService;
    }

    public ConfigService getConfigService() {
        return configService;
    }
}
