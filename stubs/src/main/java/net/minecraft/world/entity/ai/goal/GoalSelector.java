// Stand-in for Minecraft's GoalSelector: a mob's goals in priority order. Every other tick it stops
// goals that can no longer continue and starts usable goals whose flags are free or held by a goal
// of worse priority (which it stops); running goals tick each such tick, and those that require it
// also tick in between.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    /** A flag held by no real goal; a flag is free when its holder is this one. */
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean canUse() {
            return false;
        }
    });

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private int tickCount;

    public void addGoal(int priority, Goal goal) {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        availableGoals.clear();
        availableGoals.addAll(goals);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (filter.test(wrapped.getGoal())) {
                if (wrapped.isRunning()) wrapped.stop();
                availableGoals.remove(wrapped);
            }
        }
        lockedFlags.values().removeIf(wrapped -> !availableGoals.contains(wrapped));
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(candidate -> candidate == goal);
    }

    /** Called every mob AI tick. */
    public void tick() {
        if (tickCount++ % 2 == 0) {
            update();
            tickRunningGoals(true);
        } else {
            tickRunningGoals(false);
        }
    }

    private void update() {
        List<WrappedGoal> goals = List.copyOf(availableGoals);
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) {
                wrapped.stop();
            }
        }
        lockedFlags.values().removeIf(wrapped -> !wrapped.isRunning());
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning() || !availableGoals.contains(wrapped)
                    || !flagsAvailableTo(wrapped) || !wrapped.canUse()) {
                continue;
            }
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = lockedFlags.getOrDefault(flag, NO_GOAL);
                if (holder != NO_GOAL) holder.stop();
                lockedFlags.put(flag, wrapped);
            }
            wrapped.start();
        }
    }

    private boolean flagsAvailableTo(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.getFlags()) {
            WrappedGoal holder = lockedFlags.getOrDefault(flag, NO_GOAL);
            if (holder != NO_GOAL && holder.isRunning() && !holder.canBeReplacedBy(wrapped)) return false;
        }
        return true;
    }

    private void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning() && (tickAll || wrapped.requiresUpdateEveryTick())) {
                wrapped.tick();
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return Collections.unmodifiableSet(availableGoals);
    }
}
