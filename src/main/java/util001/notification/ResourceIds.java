/*
 * Empty final class that declares no fields or methods.
 */
package util001.notification;

public final class ResourceIds {
    
}
