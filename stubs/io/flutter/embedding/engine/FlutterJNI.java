// Stand-in for Flutter's engine bridge (the JNI into the Dart VM and renderer), which no registry
// serves. The app calls it as it would the engine; whatever plays Dart in a run (a test, the
// example) sets `dart`, and calls sendFromDart / replyFromDart.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;

public class FlutterJNI {
    /** The app's side of the platform messages. */
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, ByteBuffer message, int replyId);

        void handlePlatformMessageResponse(int replyId, ByteBuffer reply);
    }

    /** What plays Dart: it receives what the app sends. A replyId of 0 wants no reply. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, int replyId);

        void onReply(int replyId, ByteBuffer reply);
    }

    public boolean surfaceControlEnabled;
    public DartSide dart;
    private PlatformMessageHandler handler;

    public boolean IsSurfaceControlEnabled() {
        return surfaceControlEnabled;
    }

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.handler = handler;
    }

    public void dispatchPlatformMessage(String channel, ByteBuffer message, int replyId) {
        // Unlike the real FlutterJNI, this makes no main-thread or attachment check; the message
        // goes to dart, or is dropped when none is set.
        if (dart != null) dart.onMessage(channel, message, replyId);
    }

    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer reply) {
        if (dart != null) dart.onReply(replyId, reply);
    }

    public void sendFromDart(String channel, ByteBuffer message, int replyId) {
        handler.handleMessageFromDart(channel, message, replyId);
    }

    public void replyFromDart(int replyId, ByteBuffer reply) {
        handler.handlePlatformMessageResponse(replyId, reply);
    }
}
