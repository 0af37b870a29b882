/*
 * Speaks notification text through an Output engine, one cue at a time, from a queue of at most
 * eight. The engine is started lazily on the first enqueue and stopped by reset when the queue
 * drains, a step fails or initialization reports the engine unavailable. Each cue is played as
 * steps: chat messages first announce the sender, then pause, then speak the body in chunks, while
 * other cues are spoken whole. Each step has a fresh utterance id, and finished advances only for
 * the active id. interrupted and regained pause and resume around audio focus, replaying the
 * interrupted step.
 */
package dev.tracker.app;

import java.util.ArrayDeque;
import java.util.Iterator;

final class VoicePlayback {
  interface Output {
    long now();
    boolean enabled(NotificationVoice.Type type, String deviceId);
    void initialize(long generation);
    boolean speak(String utteranceId, String text, float rate);
    boolean silence(String utteranceId, long durationMs);
    void stop();
    void release();
    String senderAnnouncement(String senderName);
  }
  interface Owner { boolean maySpeak(); }
  /**
   * generation is bumped by each initialization request and each reset, so a late initialized
   * callback from an older request is ignored.
   */
  private long generation, sequence;
  private boolean ready, starting, awaitingFocus;
  private final Output output;
  private final ArrayDeque<Cue> pending = new ArrayDeque<>();
  private String active;
  private Cue current;
  private int stepStart;

  VoicePlayback(Output output) { this.output = output; }

  void offer(NotificationVoice.Type type, String text, String deviceId) {
    offer(type, text, deviceId, null);
  }
  void offer(NotificationVoice.Type type, String text, String deviceId, Object owner) {
    enqueue(type, text, deviceId, owner, null, null);
  }
  void message(String senderName, String body, String deviceId, Runnable completed) {
    // Messages with a blank sender are dropped; a sender is what selects the announce-pause-chunk
    // sequence.
    if (senderName != null && !senderName.trim().isEmpty())
      enqueue(NotificationVoice.Type.CHAT, body, deviceId, null, senderName.trim(), completed);
  }

  private void enqueue(NotificationVoice.Type type, String text, String deviceId,
                       Object owner, String senderName, Runnable completed) {
    if (text == null || text.trim().isEmpty() || !output.enabled(type, deviceId)) return;
    // A new cue from the same owner replaces that owner's queued cues.
    if (owner != null) removePending(owner);
    // When full, the oldest queued cue is dropped to make room.
    if (pending.size() == 8) pending.removeFirst();
    pending.addLast(new Cue(type, text.trim(), deviceId, output.now(), owner, senderName, completed));
    // If the engine is ready and idle playback starts now; if it is still starting, initialized
    // will call next.
    if (starting || ready) { if (ready && active == null) next(); return; }
    starting = true;
    output.initialize(++generation);
  }

  private void removePending(Object owner) {
    Iterator<Cue> entries = pending.iterator();
    while (entries.hasNext()) if (entries.next().owner == owner) entries.remove();
  }

  void cancel(Object owner) {
    if (owner == null) return;
    removePending(owner);
    if (current != null && current.owner == owner) {
      active = null; current = null; output.stop(); next();
    } else if (starting && pending.isEmpty()) reset();
  }
  void initialized(long token, boolean available) {
    // Stale or unexpected callbacks are ignored.
    if (token != generation || !starting) return;
    if (!available) { reset(); return; }
    starting = false; ready = true; next();
  }
  void finished(String utteranceId, boolean ok) {
    if (utteranceId == null || !utteranceId.equals(active)) return;
    active = null;
    Cue spoken = current;
    // Text remains and speech is still enabled, so the next step of the same cue plays; a failed
    // step falls through to the next cue.
    if (ok && spoken.offset < spoken.text.length()
        && output.enabled(spoken.type, spoken.deviceId)) { playStep(); return; }
    current = null;
    // The callback runs only when the whole body was spoken successfully.
    if (ok && spoken.offset == spoken.text.length() && spoken.completed != null) spoken.completed.run();
    next();
  }

  private static final class Cue {
    final NotificationVoice.Type type; final String text, deviceId;
    final long queuedAt; final Object owner; final String sender;
    final Runnable completed; int offset;
    Cue(NotificationVoice.Type type, String text, String deviceId, long queuedAt,
        Object owner, String sender, Runnable completed) {
      this.type = type; this.text = text; this.deviceId = deviceId; this.queuedAt = queuedAt;
      this.owner = owner; this.sender = sender; this.completed = completed;
      // offset -2 means the sender announcement is next, -1 the pause, and 0 or more the index of
      // the next character of text to speak.
      offset = sender == null ? 0 : -2;
    }
  }
  private void playStep() {
    Cue cue = current;
    stepStart = cue.offset;
    active = Long.toString(++sequence);
    boolean speaking;
    if (cue.offset == -2) {
      cue.offset = -1;
      speaking = output.speak(
          active, output.senderAnnouncement(cue.sender), 0.5f);
    } else if (cue.offset == -1) {
      cue.offset = 0;
      speaking = output.silence(active, 550);
    } else {
      final int from = cue.offset;
      // Chat bodies are spoken in chunks of up to 220 characters at half speed, other text in one
      // piece: for 500 characters from 0, end starts at 220, steps back one if it would split a
      // surrogate pair, then moves back to the nearest whitespace after from.
      int end = cue.sender == null ? cue.text.length() : Math.min(cue.text.length(), from + 220);
      if (end < cue.text.length()) {
        if (Character.isLowSurrogate(cue.text.charAt(end))) end--;
        for (int i = end; i > from; i--)
          if (Character.isWhitespace(cue.text.charAt(i))) { end = i; break; }
      }
      cue.offset = end;
      // Whitespace after the chunk is skipped, so the next chunk starts on a word and a trailing
      // space cannot leave an empty final step.
      while (cue.offset < cue.text.length() && Character.isWhitespace(cue.text.charAt(cue.offset)))
        cue.offset++;
      speaking = output.speak(active, cue.text.substring(from, end),
          cue.sender == null ? 1f : 0.5f);
    }
    // A refused step resets the whole player, dropping the queue.
    if (!speaking) reset();
  }

  void interrupted() {
    if (awaitingFocus) return;
    awaitingFocus = true;
    if (active == null || current == null) return;
    active = null;
    // Rewinding to the step's start replays the whole interrupted step on regain.
    current.offset = stepStart;
    output.stop();
  }
  void regained() {
    if (!awaitingFocus) return;
    awaitingFocus = false;
    // The held cue resumes only if still eligible; otherwise the queue moves on.
    if (current != null && eligible(current)) playStep();
    else { current = null; next(); }
  }
  private boolean eligible(Cue cue) {
    // A cue expires 30 seconds after queuing, and an Owner can veto speech at play time.
    return output.now() - cue.queuedAt <= 30_000
        && output.enabled(cue.type, cue.deviceId)
        && (!(cue.owner instanceof Owner) || ((Owner) cue.owner).maySpeak());
  }
  private void next() {
    if (awaitingFocus) return;
    while (!pending.isEmpty()) {
      Cue cue = pending.removeFirst();
      if (eligible(cue)) { current = cue; playStep(); return; }
    }
    // Queue empty or all remaining cues stale, so the engine is released.
    reset();
  }
  void reset() {
    ++generation; pending.clear(); active = null; current = null;
    awaitingFocus = false;
    ready = false;
    starting = false; output.release();
  }
}
