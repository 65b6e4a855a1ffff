/*
 * Plays chained animations driven by a nanosecond clock that the caller passes to update. Steps
 * are grouped, and a group starts only after every step in the previous group has ended. Calling
 * with() makes the next step join the last group. The caller repeats update until it returns
 * false.
 */
package org.solneren.workshop47mc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Small tween/timeline engine.
 *
 * <p>Steps are collected into groups that run one after another; each update receives the current
 * time in nanoseconds.</p>
 */
final class Timeline
{
    enum Easing
    {
        LINEAR,
        SINE,
        QUART,
        BACK,
        CIRC
    }

    enum EasingDirection
    {
        IN,
        OUT,
        IN_OUT
    }

    /**
     * OUT mirrors the curve, and IN_OUT runs it at double speed on each half. For example, QUART
     * IN_OUT gives 0.03125 at t 0.25 and 0.96875 at t 0.75.
     */
    static double ease(Easing easing, EasingDirection direction, double t)
    {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        return switch (direction)
        {
            case IN -> applyCurve(easing, clamped);
            case OUT -> 1.0 - applyCurve(easing, 1.0 - clamped);
            case IN_OUT -> clamped < 0.5
                    ? applyCurve(easing, clamped * 2.0) / 2.0
                    : 1.0 - applyCurve(easing, (1.0 - clamped) * 2.0) / 2.0;
        };
    }

    /**
     * Every curve maps 0 to 0 and 1 to 1. BACK dips below zero early, reaching about -0.088 at t
     * 0.5.
     */
    private static double applyCurve(Easing easing, double t)
    {
        return switch (easing)
        {
            case LINEAR -> t;
            case SINE -> 1.0 - Math.cos(t * Math.PI / 2.0);
            case QUART -> t * t * t * t;
            case BACK ->
            {
                double s = 1.70158;
                yield t * t * ((s + 1.0) * t - s);
            }
            case CIRC -> 1.0 - Math.sqrt(Math.max(0.0, 1.0 - t * t));
        };
    }

    private record Step(double delay, double duration, Easing easing, EasingDirection direction, Consumer<Double> onUpdate, Runnable action)
    {
        double endTime()
        {
            return delay + duration;
        }
    }

    private final List<List<Step>> groups = new ArrayList<>();
    private int groupIndex = -1;
    private long startTime;
    private boolean withPrevious;
    private boolean cancelled;

    static Timeline create()
    {
        return new Timeline();
    }

    Timeline with()
    {
        this.withPrevious = true;
        return this;
    }

    /**
     * If with() was called before any step exists, a new group is started instead. The flag is
     * cleared after each add, so it affects just one step.
     */
    private Timeline addStep(Step step)
    {
        if (this.withPrevious && !this.groups.isEmpty())
        {
            this.groups.get(this.groups.size() - 1).add(step);
        }
        else
        {
            List<Step> group = new ArrayList<>();
            group.add(step);
            this.groups.add(group);
        }
        this.withPrevious = false;
        return this;
    }

    Timeline tween(double duration, Easing easing, EasingDirection direction, Consumer<Double> onUpdate)
    {
        return addStep(new Step(0, duration, easing, direction, onUpdate, null));
    }

    Timeline tweenDelayed(double delay, double duration, Easing easing, EasingDirection direction, Consumer<Double> onUpdate)
    {
        return addStep(new Step(delay, duration, easing, direction, onUpdate, null));
    }

    Timeline wait(double seconds)
    {
        return addStep(new Step(0, seconds, Easing.LINEAR, EasingDirection.IN, null, null));
    }

    Timeline run(Runnable action)
    {
        return addStep(new Step(0, 0, Easing.LINEAR, EasingDirection.IN, null, action));
    }

    void cancel()
    {
        this.cancelled = true;
    }

    boolean isRunning()
    {
        // Before the first update groupIndex is -1, so this reports true even for an empty
        // timeline.
        return !this.cancelled && this.groupIndex < this.groups.size();
    }

    boolean update(long currentTimeNanos)
    {
        if (this.cancelled)
            return false;

        // The first call anchors the clock, so timing counts from the first update, not from
        // construction.
        if (this.groupIndex < 0)
        {
            this.groupIndex = 0;
            this.startTime = currentTimeNanos;
        }

        while (this.groupIndex < this.groups.size())
        {
            double elapsed = (currentTimeNanos - this.startTime) / 1e9;
            boolean groupDone = true;

            for (Step step : this.groups.get(this.groupIndex))
            {
                // Action steps never hold a group open; they run only once the group has finished.
                double stepElapsed = elapsed - step.delay;
                if (step.action != null)
                {
                    continue;
                }

                if (step.onUpdate != null && stepElapsed >= 0)
                {
                    // Progress above 1 is clamped by ease, so each tween receives 1.0 on the
                    // update that completes its group.
                    double t = step.duration <= 0 ? 1.0 : stepElapsed / step.duration;
                    step.onUpdate.accept(ease(step.easing, step.direction, t));
                }

                if (elapsed < step.endTime())
                {
                    groupDone = false;
                }
            }

            if (!groupDone)
                return true;

            for (Step step : this.groups.get(this.groupIndex))
            {
                if (step.action != null && !this.cancelled)
                {
                    step.action.run();
                }
            }

            // If an action cancels the timeline, the remaining actions are skipped and the run
            // ends without advancing.
            if (this.cancelled)
                return false;

            this.groupIndex++;
            // The next group's clock restarts at this update's time. Overshoot from the finished
            // group is dropped, and a group with no remaining duration completes within the same
            // call.
            this.startTime = currentTimeNanos;
        }

        return false;
    }
}
