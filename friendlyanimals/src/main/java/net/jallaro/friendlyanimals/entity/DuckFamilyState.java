/*
 * Holds one duck's persisted family links: an optional caregiver UUID with a count of ticks it has
 * gone unseen, and an insertion-ordered roster of at most sixteen dependents. Each dependent
 * carries its last-seen dimension, its position and a countdown until it is dropped. Invalid
 * entries, a full roster or doubtful save data are recorded by setting the untracked flag, which
 * blocks new capacity and makes the state count as non-empty. write and read round-trip the fields
 * under format version 1, and view builds a snapshot whose non-persisted fields hold fixed
 * defaults.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

final class DuckFamilyState {
    /**
     * Upper bound on stored dependents, enforced by acknowledge and by read.
     */
    static final int ROSTER_CAP = 16;
    /**
     * MISSING_GRACE is the unseen-caregiver tick count at which advanceMissingCaregiver reports
     * true. FAR_RETIREMENT is the countdown given to a dependent when it is acknowledged or seen
     * nearby.
     */
    static final int MISSING_GRACE = 1200;
    static final int FAR_RETIREMENT = 2400;

    /**
     * Accepts namespace:path ids made of lowercase letters, digits and a few punctuation marks;
     * validDimension also caps the length at 256.
     */
    private static final Pattern DIMENSION_PATTERN =
        Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    private UUID caregiver;
    private int missing;
    private boolean untracked;
    /**
     * Insertion order is kept, and putting an existing key keeps its slot, so dependents() and
     * write list dependents in first-acknowledged order.
     */
    private final LinkedHashMap<UUID, DependentView> dependents = new LinkedHashMap<>();

    enum FlightVeto {
        CLEAR,
        BABY,
        INACTIVE,
        ACTIVE_DEPENDENT,
        UNRESOLVED_DEPENDENT,
        NEARBY_YOUNG,
        DISCOVERY_PENDING,
        SNAPSHOT_OVERFLOW,
        UNTRACKED_DEPENDENTS
    }

    record DependentView(
        UUID uuid,
        String lastSeenDimension,
        BlockPos lastSeenPos,
        int farRetirementTicksLeft
    ) {
        /**
         * Stores an immutable copy of the position; a null position passes through.
         */
        DependentView {
            lastSeenPos = lastSeenPos == null ? null : lastSeenPos.immutable();
        }
    }

    record View(
        UUID caregiverUuid,
        int missingCaregiverTicks,
        List<DependentView> dependents,
        boolean untrackedDependents,
        FlightVeto flightVeto,
        int cleanDiscoverySnapshots,
        int breadcrumbCount,
        boolean following,
        boolean waiting,
        long activeTicks,
        int snapshotVisits,
        int pathSearchesThisTick
    ) {
        /**
         * The list is copied so the snapshot does not change with the roster; List.copyOf rejects
         * a null list and null elements.
         */
        View {
            dependents = List.copyOf(dependents);
        }
    }

    UUID caregiverUuid() {
        return this.caregiver;
    }

    int missingCaregiverTicks() {
        return this.missing;
    }

    boolean hasCapacity() {
        return this.dependents.size() < ROSTER_CAP && !this.untracked;
    }

    boolean hasDependent(UUID uuid) {
        return this.dependents.containsKey(uuid);
    }

    boolean untrackedDependents() {
        return this.untracked;
    }

    List<DependentView> dependents() {
        return List.copyOf(this.dependents.values());
    }

    void linkCaregiver(UUID uuid) {
        this.caregiver = uuid;
        this.missing = 0;
    }

    void clearCaregiver() {
        this.caregiver = null;
        this.missing = 0;
    }

    void caregiverObserved() {
        this.missing = 0;
    }

    /**
     * Does nothing without a caregiver. Otherwise it counts up and saturates at MISSING_GRACE:
     * from 1199, one call reaches 1200 and returns true, and every later call keeps returning
     * true.
     */
    boolean advanceMissingCaregiver() {
        if (this.caregiver == null) {
            return false;
        }
        this.missing = Math.min(MISSING_GRACE, this.missing + 1);
        return this.missing >= MISSING_GRACE;
    }

    /**
     * Adds or refreshes a dependent with a full countdown, and an existing uuid is refreshed even
     * when the roster is full. A missing uuid or position, a bad dimension, or a new uuid beyond
     * ROSTER_CAP sets untracked and returns false.
     */
    boolean acknowledge(UUID uuid, String dimension, BlockPos pos) {
        if (uuid == null || !validDimension(dimension) || pos == null) {
            this.untracked = true;
            return false;
        }
        if (!this.dependents.containsKey(uuid) && this.dependents.size() >= ROSTER_CAP) {
            this.untracked = true;
            return false;
        }
        this.dependents.put(uuid, new DependentView(
            uuid, dimension, pos, FAR_RETIREMENT));
        return true;
    }

    void removeDependent(UUID uuid) {
        this.dependents.remove(uuid);
    }

    /**
     * self must be non-null; the method drops any link from this duck to itself.
     */
    void discardSelfLinks(UUID self) {
        if (self.equals(this.caregiver)) {
            clearCaregiver();
        }
        this.dependents.remove(self);
    }

    /**
     * Advances the countdown of each dependent not in observed, using squared block distances.
     * Within 32 blocks (1024) in the same dimension it resets to FAR_RETIREMENT, and between 32
     * and 48 blocks it holds. Beyond 48 blocks (2304) or in another dimension it drops by one, and
     * an entry that reaches zero is removed. For example, an entry 50 blocks away with 1 tick left
     * is removed.
     */
    void advanceUnresolved(String dimension, BlockPos position, Set<UUID> observed) {
        Iterator<Map.Entry<UUID, DependentView>> iterator =
            this.dependents.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, DependentView> entry = iterator.next();
            DependentView view = entry.getValue();
            if (observed.contains(entry.getKey())) {
                continue;
            }
            // Entries lacking a usable position or dimension are kept but mark the roster
            // untracked.
            if (view.lastSeenPos() == null || !validDimension(view.lastSeenDimension())) {
                this.untracked = true;
                continue;
            }
            boolean sameDimension = view.lastSeenDimension().equals(dimension);
            double distance = view.lastSeenPos().distSqr(position);
            int remaining = view.farRetirementTicksLeft();
            if (sameDimension && distance <= 1024.0D) {
                remaining = FAR_RETIREMENT;
            } else if (!sameDimension || distance >= 2304.0D) {
                remaining = Math.max(0, remaining - 1);
            }
            if (remaining == 0) {
                iterator.remove();
                continue;
            }
            // Records are immutable, so a changed countdown replaces the entry through setValue,
            // which keeps its order.
            if (remaining != view.farRetirementTicksLeft()) {
                entry.setValue(new DependentView(
                    view.uuid(), view.lastSeenDimension(), view.lastSeenPos(), remaining));
            }
        }
    }

    /**
     * An untracked roster counts as non-empty; the missing counter alone does not.
     */
    boolean isEmpty() {
        return this.caregiver == null && this.dependents.isEmpty() && !this.untracked;
    }

    /**
     * Only the persisted fields carry real values; the rest are fixed defaults, with the flight
     * veto set to DISCOVERY_PENDING.
     */
    View view() {
        return new View(
            this.caregiver,
            this.missing,
            dependents(),
            this.untracked,
            FlightVeto.DISCOVERY_PENDING,
            0,
            0,
            false,
            false,
            0L,
            0,
            0);
    }

    /**
     * The caregiver and the dependents list are omitted when null or empty, and read turns their
     * absence back into null and an empty roster.
     */
    void write(ValueOutput output) {
        output.putInt("Version", 1);
        if (this.caregiver != null) {
            output.store("Caregiver", UUIDUtil.CODEC, this.caregiver);
        }
        output.putInt("MissingCaregiverTicks", this.missing);
        output.putBoolean("UntrackedDependents", this.untracked);
        if (!this.dependents.isEmpty()) {
            ValueOutput.ValueOutputList list = output.childrenList("Dependents");
            for (DependentView dependent : this.dependents.values()) {
                ValueOutput child = list.addChild();
                child.store("UUID", UUIDUtil.CODEC, dependent.uuid());
                child.putString("LastSeenDimension", dependent.lastSeenDimension());
                child.store("LastSeenPos", BlockPos.CODEC, dependent.lastSeenPos());
                child.putInt("FarRetirementTicksLeft",
                    dependent.farRetirementTicksLeft());
            }
        }
    }

    void read(ValueInput input) {
        // Replaces the whole state rather than merging into it. untracked is loaded before the
        // version check, and an absent or unknown version then loads nothing else and forces
        // untracked to true.
        this.caregiver = null;
        this.missing = 0;
        this.dependents.clear();
        this.untracked = input.getBooleanOr("UntrackedDependents", false);
        if (input.getIntOr("Version", 0) != 1) {
            this.untracked = true;
            return;
        }
        this.caregiver = input.read("Caregiver", UUIDUtil.CODEC).orElse(null);
        // The missing counter is clamped to 0..MISSING_GRACE and forced to 0 when there is no
        // caregiver.
        this.missing = this.caregiver == null
            ? 0 : clamp(input.getIntOr("MissingCaregiverTicks", 0), MISSING_GRACE);
        Iterator<ValueInput> entries = input.childrenListOrEmpty("Dependents").iterator();
        int decoded = 0;
        // decoded counts every entry read, invalid and duplicate ones included, so at most sixteen
        // entries are examined. Any entries left over mark the roster untracked.
        while (entries.hasNext() && decoded < ROSTER_CAP) {
            ValueInput child = entries.next();
            decoded++;
            UUID uuid = child.read("UUID", UUIDUtil.CODEC).orElse(null);
            String dimension = child.getStringOr("LastSeenDimension", "");
            BlockPos position = child.read("LastSeenPos", BlockPos.CODEC).orElse(null);
            if (uuid == null || !validDimension(dimension) || position == null) {
                this.untracked = true;
                continue;
            }
            DependentView previous = this.dependents.get(uuid);
            // A repeated uuid keeps its first entry; a copy that disagrees on dimension or
            // position marks the roster untracked.
            if (previous != null) {
                if (!previous.lastSeenDimension().equals(dimension)
                    || !previous.lastSeenPos().equals(position)) {
                    this.untracked = true;
                }
                continue;
            }
            // A missing countdown defaults to FAR_RETIREMENT, and any stored value is clamped to
            // 0..FAR_RETIREMENT.
            this.dependents.put(uuid, new DependentView(
                uuid,
                dimension,
                position,
                clamp(child.getIntOr("FarRetirementTicksLeft",
                    FAR_RETIREMENT), FAR_RETIREMENT)));
        }
        if (entries.hasNext()) {
            this.untracked = true;
        }
    }

    private static int clamp(int value, int upper) {
        return Math.max(0, Math.min(upper, value));
    }

    /**
     * A null value, one over 256 characters, or one not matching DIMENSION_PATTERN counts as
     * invalid.
     */
    private static boolean validDimension(String value) {
        return value != null && value.length() <= 256
            && DIMENSION_PATTERN.matcher(value).matches();
    }
}
