/*
 * Receives each state change of a call, together with that call.
 */
package com.weldalia.libvcall;

public interface vcallStateTracker {

    public void vcallStateChanged(vcallStates callState, vcall call);
}
