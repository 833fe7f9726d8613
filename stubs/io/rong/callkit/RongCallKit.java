// Stand-in for RongCloud CallKit (io.rong.callkit.RongCallKit). The call screen and the RongCloud call
// server are not rebuilt here: a start request is recorded (getLastRequest) and no call connects.
package io.rong.callkit;

import android.content.Context;
import io.rong.imlib.model.Conversation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RongCallKit {
    public enum CallMediaType {
        CALL_MEDIA_TYPE_AUDIO, CALL_MEDIA_TYPE_VIDEO
    }

    /** One start request as the app made it. */
    public static class CallRequest {
        public final Conversation.ConversationType conversationType;
        public final String targetId;
        public final CallMediaType mediaType;
        public final List<String> userIds;
        public final String extra;

        CallRequest(Conversation.ConversationType conversationType, String targetId, CallMediaType mediaType,
                    List<String> userIds, String extra) {
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.mediaType = mediaType;
            this.userIds = userIds;
            this.extra = extra;
        }
    }

    private static String applicationId;
    private static CallRequest lastRequest;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /** 1:1 call to targetId; conversationType null marks a private call. */
    public static void startSingleCall(Context context, String targetId, CallMediaType mediaType, String extra) {
        lastRequest = new CallRequest(null, targetId, mediaType, Collections.singletonList(targetId), extra);
    }

    public static void startMultiCall(Context context, Conversation.ConversationType conversationType, String targetId,
                                      CallMediaType mediaType, ArrayList<String> userIds, String extra) {
        lastRequest = new CallRequest(conversationType, targetId, mediaType, new ArrayList<>(userIds), extra);
    }

    public static CallRequest getLastRequest() {
        return lastRequest;
    }
}
