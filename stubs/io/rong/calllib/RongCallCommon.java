// Stand-in for RongCloud CallLib's common call types (io.rong.calllib.RongCallCommon).
package io.rong.calllib;

public class RongCallCommon {
    public enum CallMediaType {
        AUDIO, VIDEO
    }
}
