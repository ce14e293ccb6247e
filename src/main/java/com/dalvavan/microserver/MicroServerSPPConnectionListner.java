/*
 * Base class for SPP link callbacks; its default handler ignores every event, and subclasses
 * override it.
 */
package com.dalvavan.microserver;

public class MicroServerSPPConnectionListner{
	static public final int CONNECTED 		= 1;	
	static public final int DISCONNECTED 	= 2;	
	public MicroServerSPPConnectionListner(){
	}
	// SPPの状態が変化したら呼ばれる
	synchronized public void onConnectionEvent( int event ){
		return;
	}
}
