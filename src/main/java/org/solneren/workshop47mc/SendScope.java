/*
 * Keeps a per-thread flag telling whether code is running inside runWhileSending; nested calls
 * restore the outer value when they exit.
 */
package org.solneren.workshop47mc;

public final class SendScope
{
    private static final ThreadLocal<Boolean> sending = new ThreadLocal<>();

    private SendScope() { }

    public static boolean isSending()
    {
        // An unset value counts as false.
        return Boolean.TRUE.equals(sending.get());
    }

    public static void runWhileSending(boolean enabled, Runnable action)
    {
        Boolean previous = sending.get();
        sending.set(enabled);
        try
        {
            action.run();
        }
        finally
        {
            // With no outer scope the value is removed rather than set to false, even when the
            // action throws.
            if (previous == null)
                sending.remove();
            else
                sending.set(previous);
        }
    }
}
