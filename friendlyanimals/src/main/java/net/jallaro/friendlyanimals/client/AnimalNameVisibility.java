/*
 * Gathers the live state of an entity, the local player, their teams and the HUD into a Policy
 * record, then decides with allows(Policy), which reads only that record. The separate TeamRule
 * enum mirrors the game's name-tag visibility values, so the rules can be evaluated without a
 * client instance.
 */
package net.jallaro.friendlyanimals.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Decides whether an animal's name tag is shown, taking team visibility rules into account.
 */
public final class AnimalNameVisibility {
    private AnimalNameVisibility() {
    }

    public static boolean allows(LivingEntity entity, double distanceToCameraSq) {
        boolean discrete = entity.isDiscrete();
        // Discrete entities show names only within 32 blocks, compared against the squared
        // distance 1024.
        boolean inNameplateRange = !discrete || distanceToCameraSq < 32.0 * 32.0;
        if (!inNameplateRange) return false;

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer viewer = minecraft.player;
        boolean localPlayer = entity == viewer;
        boolean visible = !entity.isInvisibleTo(viewer);
        // For the local player, team lookups are skipped, so teamRule is null and the no-team path
        // in allows(Policy) applies.
        PlayerTeam team = localPlayer ? null : entity.getTeam();
        PlayerTeam viewerTeam = localPlayer ? null : viewer.getTeam();
        // Maps the game's visibility enum one-to-one onto TeamRule; a null team gives a null rule.
        return allows(new Policy(
                discrete, inNameplateRange, localPlayer,
                team == null ? null : switch (team.getNameTagVisibility()) {
                    case ALWAYS -> TeamRule.ALWAYS;
                    case NEVER -> TeamRule.NEVER;
                    case HIDE_FOR_OTHER_TEAMS -> TeamRule.HIDE_FOR_OTHER_TEAMS;
                    case HIDE_FOR_OWN_TEAM -> TeamRule.HIDE_FOR_OWN_TEAM;
                },
                viewerTeam != null,
                team != null && viewerTeam != null && team.isAlliedTo(viewerTeam),
                team != null && team.canSeeFriendlyInvisibles(), visible, !minecraft.gui.hud.isHidden(),
                entity == minecraft.getCameraEntity(), entity.isVehicle()
        ));
    }

    enum TeamRule { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    record Policy(
            boolean discrete, boolean inNameplateRange, boolean localPlayer, TeamRule teamRule,
            boolean viewerHasTeam, boolean allied, boolean friendlyInvisibles,
            boolean visibleToViewer, boolean renderNames, boolean cameraEntity, boolean vehicle
    ) { }

    static boolean allows(Policy policy) {
        // Repeats the range check so the record alone decides the result.
        if (policy.discrete() && !policy.inNameplateRange()) return false;
        // Without a team rule, a name needs the HUD shown, the entity not to be the camera entity,
        // visible to the viewer and not carrying a passenger.
        if (policy.localPlayer() || policy.teamRule() == null) {
            return policy.renderNames() && !policy.cameraEntity() && policy.visibleToViewer() && !policy.vehicle();
        }
        return switch (policy.teamRule()) {
            case ALWAYS -> policy.visibleToViewer();
            case NEVER -> false;
            // A viewer with no team sees the name when the entity is visible. A teamed viewer sees
            // it only when allied, and friendly invisibles let allies see it even while the entity
            // is invisible.
            case HIDE_FOR_OTHER_TEAMS -> !policy.viewerHasTeam() ? policy.visibleToViewer()
                    : policy.allied() && (policy.friendlyInvisibles() || policy.visibleToViewer());
            // This is the reverse case: a teamed viewer sees the name only when not allied and the
            // entity is visible.
            case HIDE_FOR_OWN_TEAM -> !policy.viewerHasTeam() ? policy.visibleToViewer()
                    : !policy.allied() && policy.visibleToViewer();
        };
    }
}
