// Stand-in for Minecraft's iteration Continuation: the answer of an AbortableIterationConsumer, keep visiting or stop.
package net.minecraft.util;

public enum Continuation {
    CONTINUE,
    ABORT;
}
