package com.calroto.jarvis.onboarding;

/**
 * Something a player has just done, reported through {@link Milestones}. The tutorial only
 * understands these; it has no idea which keyword, item, or click produced them.
 */
public enum Milestone {
    /** <b>Ring the bell</b>: the bell menu was opened. */
    BELL,
    /** <b>Summon me</b>: the butler is out. */
    SUMMONED,
    /** <b>Tell me to follow</b>: the butler is following. */
    FOLLOWING,
    /** <b>Set a chest</b>: a deposit chest was bound. */
    CHEST,
    /** <b>Ask me to mine</b>: mining started. */
    MINING,
    /** <b>Tell me to deposit</b>: a deposit was made or started. */
    DEPOSIT,
    /** <b>Undo something</b>: a build was undone. */
    UNDO,
}
