// Stand-in for WebRTC's SurfaceViewRenderer (old org.webrtc API): a plain SurfaceView that counts the frames it is given and reports renderer events; draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;
    private boolean hardwareScaler;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private int framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Events may be null. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        this.rendererEvents = rendererEvents;
        framesRendered = 0;
    }

    /** Frames given after release are dropped until the next init. */
    public void release() {
        eglContext = null;
        rendererEvents = null;
    }

    public void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (eglContext == null) return;
        framesRendered++;
        if (frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation) {
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
            if (rendererEvents != null) rendererEvents.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
        if (framesRendered == 1 && rendererEvents != null) rendererEvents.onFirstFrameRendered();
    }

    /** How many frames were drawn since init, for callers checking the view. */
    public int getFramesRendered() {
        return framesRendered;
    }
}
