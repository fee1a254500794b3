/*
 * Splits the source text into index ranges separated by any of the holder's delimiter characters,
 * producing each range lazily as an IntProgression. A state of -1 means the next range is not yet
 * computed, so hasNext and next call advance only on demand. When a positive limit is reached or
 * no delimiter remains, the rest of the text becomes the last range and cursor is set to -1, so
 * the following advance reports that iteration is done.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MatchRangeIterator implements Iterator, Indexed {
   
   public int state;
   public int start;
   public int cursor;
   public IntProgression range;
   public int matchCount;
   public CharSpans source;
   
   // Finds the next delimiter and stores the range before it; state 1 means a range is ready, 0 means done.
   public final void advance() {
      CharSpans spans = this.source;
      CharSequence text = spans.text;
      if (this.cursor < 0) {
         this.state = 0;
         this.range = null;
         return;
      }
      int limit = spans.limit;
      // matchCount only grows when a limit is set. With a limit of 2, the second call makes it 2,
      // so the tail is returned whole and at most two ranges come out.
      if (limit > 0 && ++matchCount >= limit || this.cursor > text.length()) {
         int from = this.start;
         text.getClass();
         int last = text.length() - 1;
         // The final range is inclusive of the last character. For "a,b" after the comma, start is
         // 2 and the range is 2..2.
         this.range = new IntProgression(from, last, 1);
         this.cursor = -1;
      } else {
         ActivityHolder holder = spans.holder;
         int from = this.cursor;
         char[] delimiters = (char[]) holder.delimiters;
         text.getClass();
         int index = StringUtils.indexOfAny(text, delimiters, from, false);
         Pair pair = null;
         if (index >= 0) {
            pair = new Pair(index, 1);
         }
         if (pair == null) {
            int rangeStart = this.start;
            text.getClass();
            int last = text.length() - 1;
            this.range = new IntProgression(rangeStart, last, 1);
            this.cursor = -1;
         } else {
            int matchStart = ((Number)pair.first).intValue();
            int matchLength = ((Number)pair.second).intValue();
            this.range = SshConfigUtils.intRangeUntil(this.start, matchStart);
            // Matches built here always have length 1. For "a,b" the first range ends before the
            // comma at 1, and both start and cursor move to 2.
            this.cursor = (this.start = matchStart + matchLength) + (matchLength == 0 ? 1 : 0);
         }
      }
      this.state = 1;
   }

   @Override
   public final boolean hasNext() {
      if (this.state == -1) {
         this.advance();
      }
      return this.state == 1;
   }

   @Override
   public final Object next() {
      if (this.state == -1) {
         this.advance();
      }
      if (this.state == 0) {
         throw new NoSuchElementException();
      }
      IntProgression result = this.range;
      result.getClass();
      // Clearing the range and resetting state to -1 makes the next hasNext or next compute a
      // fresh range instead of returning this one again.
      this.range = null;
      this.state = -1;
      return result;
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
