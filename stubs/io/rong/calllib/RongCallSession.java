// Stand-in for RongCloud CallLib's call session (io.rong.calllib.RongCallSession): the values of one call.
package io.rong.calllib;

/**
 * Only four values; RongCloud's session also gives conversation type, target id and participants.
 */
public class RongCallSession {
    private final String callId;
    private final RongCallCommon.CallMediaType mediaType;
    private final String callerUserId;
    private final String extra;

    public RongCallSession(String callId, RongCallCommon.CallMediaType mediaType, String callerUserId, String extra) {
        this.callId = callId;
        this.mediaType = mediaType;
        this.callerUserId = callerUserId;
        this.extra = extra;
    }

    public String getCallId() {
        return callId;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    public String getCallerUserId() {
        return callerUserId;
    }

    public String getExtra() {
        return extra;
    }
}
