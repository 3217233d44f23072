/*
 * Extends a positioned text cue with a priority so that sorting a list of cues puts higher
 * priorities first.
 */
package tv.teads.android.exoplayer2.text.cea;

import android.text.Layout;

import tv.teads.android.exoplayer2.text.Cue;

final class Cea708Cue extends Cue implements Comparable<Cea708Cue> {

  public static final int PRIORITY_UNSET = -1;

  public final int priority;

  public Cea708Cue(CharSequence text, Layout.Alignment textAlignment, float line, int lineType,
      int lineAnchor, float position, int positionAnchor, float size, boolean windowColorSet,
      int windowColor, int priority) {
    super(text, textAlignment, line, lineType, lineAnchor, position, positionAnchor, size,
        windowColorSet, windowColor);
    this.priority = priority;
  }

  @Override
  public int compareTo(Cea708Cue other) {
    // With this priority at 3 and the other at 1, the other is lower, so the result is -1 and this
    // cue sorts first; equal priorities give 0.
    return other.priority < this.priority ? -1 : other.priority > this.priority ? 1 : 0;
  }

}
