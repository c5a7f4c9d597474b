/*
 * Final subclass of SocketBroadcast that only adds a no-argument constructor calling super.
 */
package com.zennotec.basic.socket;

public final class SocketBroadcast_
    extends SocketBroadcast
{


    public SocketBroadcast_() {
        super();
    }

}
