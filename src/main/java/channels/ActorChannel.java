/*
 * Channel type an actor exposes: the channel base plus the sending side only.
 */
package channels;

import impl.ChannelBase;

public interface ActorChannel extends ChannelBase, SendChannel {
}
