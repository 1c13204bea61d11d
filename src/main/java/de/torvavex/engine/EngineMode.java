package de.torvavex.engine;

/**
 * Available obfuscation modes.
 *
 * <ul>
 *   <li>{@link #RAYTRACE}  – line-of-sight ray tracing from player eye position.</li>
 *   <li>{@link #PROXIMITY} – any protected block NOT adjacent to a transparent face
 *       is hidden. No ray-casting; extremely fast, slightly fewer blocks obfuscated.</li>
 *   <li>{@link #HYBRID}    – proximity pre-filter followed by ray-trace for remaining
 *       candidates.</li>
 * </ul>
 */
public enum EngineMode {
    RAYTRACE,
    PROXIMITY,
    HYBRID
}
