package dev.tracker.app;

/** Applies one speech-recognition lifecycle completion to one owned attempt. */
final class FieldSpeechSession {
    private String transcript;
    private boolean released, finished;

    /** Commits the user's stop gesture even when no text event can be produced. */
    String release() {
        released = true;
        return take();
    }

    /** Records callback text, but the event drives dispatch only after stop. */
    String result(String text) {
        // Only the first result counts; later callbacks and results after cancel are ignored.
        if (finished || transcript != null) return null;
        transcript = text == null ? "" : text.trim();
        return take();
    }

    /** Invalidates an obsolete attempt without recycling its one-shot state. */
    void cancel() {
        // A cancelled attempt never yields text again, even if release or result is called later.
        finished = true;
        transcript = null;
    }

    private String take() {
        // Text is handed out once, only after both stop and a result have arrived.
        if (finished || !released || transcript == null) return null;
        finished = true;
        return transcript;
    }
}
