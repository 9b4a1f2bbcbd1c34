/*
 * Adapts a WebSocket to the call library's vcallCommChan. send writes JSON as a text frame, and
 * forward hands incoming JSON to the receiver the library registered through setCommChanReceiver,
 * doing nothing while none is set. releaseChan drops both references; send needs a socket, so
 * reuseChan must supply one again, and the receiver stays null until set anew.
 */
package com.weldalia.mykifamily.videocall;

import com.weldalia.libvcall.vcallCommChan;
import com.weldalia.libvcall.vcallCommChanReceiver;
import com.weldalia.mykifamily.utils.Utils;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONObject;

public class exampleChan implements vcallCommChan {
    private static final String TAG = "exampleChan";
    WebSocket ws;
    vcallCommChanReceiver recv;

    exampleChan(WebSocket wsk) {
        Utils.logData(" --- exampleChan Created");
        ws = wsk;
    }

    @Override
    public void setCommChanReceiver(vcallCommChanReceiver rc) {
        recv = rc;
    }

    @Override
    public void send(JSONObject data) {
        ws.sendText(data.toString());
    }

    @Override
    public void releaseChan() {
        Utils.logData(" --- exampleChan Released");
        ws = null;
        recv = null;
    }

    public void forward(JSONObject data) {
        Utils.logData(" --- exampleChan forwarding " + data.toString());
        if (recv != null) {
            recv.handleCommChanMsg(data, this);
        }
    }

    public void reuseChan(WebSocket wsk) {
        Utils.logData(" --- reuseChan");
        ws = wsk;
    }
}
