package com.dalvavan.microserver;

/**
 * The Entune RPC program that the micro server serves: EntuneServerStub dispatches its calls, and
 * MicroServer and its RPC client thread run it.
 */
public interface Entune {
}
