/*
 * Callbacks for attaching to, detaching from and reattaching to an activity.
 */
package plugin.lifecycle;

public interface ActivityAware {
    public void attachToActivity(ActivityBinding binding);

    public void detachFromActivity();

    public void detachForConfigChanges();

    public void reattachToActivity(ActivityBinding binding);
}
