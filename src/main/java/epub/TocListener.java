/*
 * Declares no members; it is a PublicationHandle under its own name.
 */
package epub;

public interface TocListener extends PublicationHandle {
	
}
