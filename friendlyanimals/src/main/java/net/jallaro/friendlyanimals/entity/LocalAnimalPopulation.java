/*
 * Caps how many friendly animals may gather near a point on the server thread, and applies that
 * cap to level joins, spawn-egg offspring and breeding. Every check goes through countNearby. It
 * counts animals already in the level plus joins admitted earlier in the same tick, which sit in
 * the shared PENDING table until their entity is in the level. Breeding uses a per-thread chain of
 * BirthAttempt objects: beginBirth pushes one, deferBirthFinalization parks the normal
 * finalization on it, complete marks success, and close pops it and either runs that finalization
 * or clears both parents' love state. Blocked spawn-egg and breeding attempts send a throttled
 * overlay message.
 */
package net.jallaro.friendlyanimals.entity;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Continuation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class LocalAnimalPopulation {
    /**
     * Fixed size of the pending-join table; when every slot holds a live join, admit refuses
     * further joins.
     */
    private static final int MAX_PENDING = 256;
    /**
     * Deepest allowed nesting of beginBirth calls on one thread, so the 17th attempt in a chain is
     * refused.
     */
    private static final int MAX_BIRTH_DEPTH = 16;
    private static final Pending[] PENDING = new Pending[MAX_PENDING];
    /**
     * Innermost open allowed birth attempt on this thread; each attempt keeps the one it replaced
     * so close can restore it.
     */
    private static final ThreadLocal<BirthAttempt> BIRTH = new ThreadLocal<>();
    /**
     * Persistent-data key holding the game tick of the last population message sent to a player.
     */
    private static final String FEEDBACK_TICK = "friendlyanimals.population_feedback_tick";
    /**
     * Entity lookup filter whose base class is Entity, so every entity in the box is offered, and
     * tryCast keeps only friendly animals.
     */
    private static final EntityTypeTest<Entity, Entity> ANIMALS = new EntityTypeTest<>() {
        @Override
        public Entity tryCast(Entity entity) {
            return isFriendlyAnimal(entity) ? entity : null;
        }

        @Override
        public Class<? extends Entity> getBaseClass() {
            return Entity.class;
        }
    };
    /**
     * Diagnostic counters read by metrics: world lookups made, entities offered to the lookup
     * callback, and lookups stopped early.
     */
    private static long queries;
    private static long visited;
    private static long earlyExits;

    record Metrics(long queries, long visited, long earlyExits) {
    }

    static Metrics metrics() {
        return new Metrics(queries, visited, earlyExits);
    }

    private LocalAnimalPopulation() {
    }

    public static boolean isFriendlyAnimal(Entity entity) {
        return entity instanceof FriendlyAnimal || entity instanceof Capybara;
    }

    /**
     * True for the capybara type or the entity type of any AnimalSpecies constant, compared by
     * identity.
     */
    public static boolean isFriendlyType(EntityType<?> type) {
        if (type == FriendlyAnimals.CAPYBARA.get()) return true;
        for (AnimalSpecies species : AnimalSpecies.values()) if (type == species.entityType()) return true;
        return false;
    }

    /**
     * Allows an addition when fewer than maximumNearbyAnimals are found within the radius; with
     * the feature off, or off the server thread, it allows without counting. Example: with a
     * maximum of 6, finding 6 gives false and finding 5 gives true.
     */
    public static boolean canAdd(ServerLevel level, Vec3 position, Entity excluded) {
        if (!FriendlyAnimalsConfig.POPULATION.isEnabled()) return true;
        if (!level.getServer().isSameThread()) return true;
        int maximum = FriendlyAnimalsConfig.POPULATION.maximumNearbyAnimals();
        // Passing the maximum as stopAt lets counting end as soon as the answer is known.
        return countNearby(level, position, excluded, maximum) < maximum;
    }

    /**
     * Offspring are counted at the parent's position with nothing excluded.
     */
    public static boolean canAddOffspring(Animal parent, ServerLevel level) {
        return canAdd(level, parent.position(), null);
    }

    /**
     * Returns false to refuse an entity joining the level. Only live friendly animals joining a
     * server level on the server thread are checked, and the joining entity is left out of its own
     * count.
     */
    public static boolean admit(EntityJoinLevelEvent event) {
        if (event.isCanceled()) return false;
        if (!(event.getLevel() instanceof ServerLevel level) || !FriendlyAnimalsConfig.POPULATION.isEnabled()
                || !level.getServer().isSameThread()) return true;
        Entity candidate = event.getEntity();
        if (!isFriendlyAnimal(candidate)) return true;
        if (!candidate.isAlive() || candidate.isRemoved()) return true;
        if (!canAdd(level, candidate.position(), candidate)) return false;
        // A join already recorded for this entity is accepted without taking a second slot.
        for (int i = 0; i < PENDING.length; i++) {
            EntityJoinLevelEvent pending = livePending(i);
            if (pending != null && pending.getEntity() == candidate) return true;
        }
        // Recording the join makes it count for later checks in the same tick, before the entity
        // is in the level; a full table refuses the join.
        for (int i = 0; i < PENDING.length; i++) if (PENDING[i] == null) {
            PENDING[i] = new Pending(new WeakReference<>(event), level.getGameTime());
            return true;
        }
        return false;
    }

    static int countNearby(ServerLevel level, Vec3 position, Entity excluded, int stopAt) {
        // A non-positive limit returns 0 without any lookup.
        if (stopAt <= 0) return 0;
        int count = 0;
        double radius = FriendlyAnimalsConfig.POPULATION.radiusBlocks();
        double radiusSquared = radius * radius;
        // Pending joins in this level are counted first and can reach the limit without touching
        // the level's entities.
        for (int i = 0; i < PENDING.length; i++) {
            EntityJoinLevelEvent event = livePending(i);
            if (event == null || event.getLevel() != level) continue;
            Entity entity = event.getEntity();
            if (counts(entity, excluded, position, radiusSquared) && ++count >= stopAt) return stopAt;
        }
        // Single-element array so the lookup lambda can increment the running count.
        int[] found = {count};
        queries++;
        // The box is widened by a tiny margin so entities exactly at the radius stay inside it;
        // counts then applies the exact spherical test.
        AABB bounds = new AABB(position, position).inflate(radius + 1.0e-7);
        level.getEntities().get(ANIMALS, bounds, entity -> {
            visited++;
            // Reaching stopAt aborts the scan, so the result never exceeds stopAt.
            if (counts(entity, excluded, position, radiusSquared) && ++found[0] >= stopAt) {
                earlyExits++;
                return Continuation.ABORT;
            }
            return Continuation.CONTINUE;
        });
        return found[0];
    }

    /**
     * An entity counts if it is not the excluded one, is alive and not removed, and its squared
     * distance is within the squared radius, which avoids a square root.
     */
    private static boolean counts(Entity entity, Entity excluded, Vec3 position, double radiusSquared) {
        return entity != excluded && entity.isAlive() && !entity.isRemoved()
                && entity.position().distanceToSqr(position) <= radiusSquared;
    }

    // A pending join stays valid only during its own tick and until its entity is actually in the level.
    private static EntityJoinLevelEvent livePending(int index) {
        Pending pending = PENDING[index];
        if (pending == null) return null;
        EntityJoinLevelEvent event = pending.event().get();
        // Stale entries are cleared in place, so every reader also tidies the table.
        if (event == null || event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || pending.tick() != level.getGameTime() || event.getEntity().isRemoved()
                || !event.getEntity().isAlive() || level.getEntities().get(event.getEntity().getUUID()) == event.getEntity()) {
            PENDING[index] = null;
            return null;
        }
        return event;
    }

    /**
     * Sends the population-full overlay at most once per 40 ticks per player. Example: with the
     * last message at tick 100, a call at 130 is silent and one at 140 sends; a stored tick later
     * than now never suppresses.
     */
    public static void explain(Player player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Optional<Long> last = player.getPersistentData().getLong(FEEDBACK_TICK);
        if (last.isPresent() && now >= last.get() && now - last.get() < 40) return;
        player.getPersistentData().putLong(FEEDBACK_TICK, now);
        player.sendOverlayMessage(Component.translatable("message.friendlyanimals.population_full",
                FriendlyAnimalsConfig.POPULATION.maximumNearbyAnimals()));
    }

    /**
     * Handles a player using a spawn egg of the parent's own type on it. Returns null when the
     * held item is not such an egg or the parent is dead, and SUCCESS on a non-server level. It
     * returns CONSUME when the cap or the spawn fails, and SUCCESS_SERVER after onOffspring
     * receives a child that is in the level.
     */
    public static InteractionResult eggInteraction(Animal parent, Player player, InteractionHand hand,
                                                         Consumer<Mob> onOffspring) {
        ItemStack stack = player.getItemInHand(hand);
        if (!parent.isAlive() || !(stack.getItem() instanceof SpawnEggItem)
                || !SpawnEggItem.spawnsEntity(stack, parent.getType())) return null;
        if (!(parent.level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        if (!canAddOffspring(parent, level)) {
            explain(player);
            return InteractionResult.CONSUME;
        }
        // Copy taken before spawning, used to recognise and undo egg consumption if the child
        // never enters the level.
        ItemStack before = stack.copy();
        EntityType<? extends Mob> childType = parent.getType();
        Optional<Mob> offspring = SpawnEggItem.spawnOffspringFromSpawnEgg(player, parent, childType, level,
                parent.position(), stack);
        if (offspring.isEmpty()) return InteractionResult.CONSUME;
        Mob child = offspring.get();
        // A child that exists but is not in the level was refused, for example by admit. The egg
        // is given back only if the same stack is still in hand and lost exactly one item; if
        // growing it does not match the copy, the growth is undone.
        if (!child.isAddedToLevel()) {
            if (player.getItemInHand(hand) == stack && stack.getCount() == before.getCount() - 1) {
                stack.grow(1);
                if (!ItemStack.isSameItemSameComponents(stack, before)) stack.shrink(1);
            }
            // The message is sent only if the cap is full at the parent's position now.
            if (!canAddOffspring(parent, level)) explain(player);
            return InteractionResult.CONSUME;
        }
        onOffspring.accept(child);
        parent.gameEvent(GameEvent.ENTITY_INTERACT, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Opens a birth attempt nested under any attempt already open on this thread. It is allowed
     * when the depth is at most 16 and the cap has room at the parent. An allowed attempt becomes
     * the current one; a refused one informs the parent's love cause and clears both parents' love
     * state. Callers close the returned attempt when breeding ends.
     */
    public static BirthAttempt beginBirth(Animal parent, ServerLevel level, Animal partner) {
        BirthAttempt previous = BIRTH.get();
        int depth = previous == null ? 1 : previous.depth + 1;
        boolean allowed = depth <= MAX_BIRTH_DEPTH && canAddOffspring(parent, level);
        BirthAttempt attempt = new BirthAttempt(parent, partner, previous, depth, allowed);
        if (allowed) BIRTH.set(attempt);
        else {
            explain(parent.getLoveCause());
            parent.resetLove();
            partner.resetLove();
        }
        return attempt;
    }

    /**
     * Parks the normal birth finalization on the current attempt and returns true when that
     * attempt has the same parent and partner, compared by identity; otherwise returns false and
     * stores nothing.
     */
    public static boolean deferBirthFinalization(Animal parent, Animal partner, AgeableMob child,
                                                 Runnable vanillaFinalization) {
        BirthAttempt attempt = BIRTH.get();
        if (attempt == null || attempt.parent != parent || attempt.partner != partner) return false;
        attempt.child = child;
        attempt.finalization = vanillaFinalization;
        return true;
    }

    /**
     * One breeding step: the parents, the attempt it replaced, its nesting depth, whether it was
     * allowed, and the child and finalization parked by deferBirthFinalization.
     */
    public static final class BirthAttempt implements AutoCloseable {
        private final Animal parent;
        private final Animal partner;
        private final BirthAttempt previous;
        private final int depth;
        private final boolean allowed;
        private AgeableMob child;
        private Runnable finalization;
        private boolean closed;
        private boolean completed;

        private BirthAttempt(Animal parent, Animal partner, BirthAttempt previous, int depth, boolean allowed) {
            this.parent = parent;
            this.partner = partner;
            this.previous = previous;
            this.depth = depth;
            this.allowed = allowed;
        }

        public boolean allowed() {
            return allowed;
        }

        /**
         * Must be called before close for the parked finalization to run.
         */
        public void complete() {
            completed = true;
        }

        /**
         * Runs at most once and does nothing for a refused attempt. It first restores the previous
         * attempt, then runs the parked finalization only when completed and the child is in the
         * level and not removed; otherwise it clears both parents' love state.
         */
        @Override
        public void close() {
            if (closed || !allowed) return;
            closed = true;
            if (previous == null) BIRTH.remove();
            else BIRTH.set(previous);
            if (completed && child != null && child.isAddedToLevel() && !child.isRemoved()
                    && finalization != null) {
                finalization.run();
            } else {
                parent.resetLove();
                partner.resetLove();
            }
        }
    }

    /**
     * A weakly held join event with the game tick it was admitted on; livePending compares that
     * tick with the level's current time.
     */
    private record Pending(WeakReference<EntityJoinLevelEvent> event, long tick) {
    }
}
