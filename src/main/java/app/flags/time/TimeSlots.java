/*
 * Maps a clock time plus an offset to a 36-second slot index counted from a fixed base instant,
 * and back to the wait until a given slot.
 */
package app.flags.time;

import java.util.Calendar;

public class TimeSlots {
    public static int currentSlot(long timeOffset) {
        Calendar date = Calendar.getInstance();
        return slotFor(date, timeOffset);
    }

    public static int slotFor(Calendar calendar, long timeOffset) {
        long millis = calendar.getTime().getTime() + timeOffset;

        // Example: 72,000 ms past the base gives slot 2; long division truncates toward zero, so
        // any time up to 35,999 ms before the base still gives 0.
        long uncapped = (millis - 1_175_385_600_000L) / 36_000L;
        long clamped = Math.min(Integer.MAX_VALUE, uncapped);
        return (int) Math.max(Integer.MIN_VALUE, clamped);
    }

    public static long millisUntilSlot(int targetSlot) {
        long millis = System.currentTimeMillis();
        // Targets 18,000 ms into the slot, its midpoint; the result is negative once that point
        // has passed.
        long nextSlotMillis = 18_000L + 1_175_385_600_000L + (targetSlot * 36_000L);
        return nextSlotMillis - millis;
    }
}
