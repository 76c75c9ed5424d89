package com.calroto.jarvis.onboarding;

/**
 * The seven steps, in the order a player meets them: bell, summon, follow, chest, mine,
 * deposit, build.
 *
 * <p>Each step completes only when its {@link Milestone} is reported.
 */
public enum TutorialStep {
    /**
     * Declaration order is the step order. number() comes from ordinal(), so inserting or
     * reordering renumbers the steps and changes what stored tutorial_step values point to.
     */
    RING_BELL(Milestone.BELL, false,
        "Ring the bell in your hand: right-click with it.",
        "There's the menu. Everything I do is a button in there."),
    SUMMON(Milestone.SUMMONED, false,
        "Press Summon in that menu, or type /jarvis summon.",
        "At your service. That's me."),
    FOLLOW(Milestone.FOLLOWING, false,
        "Now just talk to me. Say \"jarvis, follow me\" in chat.",
        "Right behind you. You can say most things in plain words."),
    CHEST(Milestone.CHEST, false,
        "Look at a chest and type /jarvis chest, or press Set deposit chest on the bell.",
        "Noted. That's where your spoils go."),
    MINE(Milestone.MINING, false,
        "Ask me for something. \"jarvis, mine 5 iron\" will do.",
        "Off I go. I'll pick up what I dig."),
    DEPOSIT(Milestone.DEPOSIT, false,
        "Say \"jarvis, stop\", then \"jarvis, deposit\".",
        "Delivered to your chest, or on the way."),
    /**
     * The last step: a build, then undoing it. It completes on {@link Milestone#UNDO} and needs
     * an AI.
     */
    BUILD(Milestone.UNDO, true,
        "Last one: ask me to \"build a small hut\", say yes to the outline, then type /jarvis undo.",
        "Gone again. Every build I make can be undone like that.");

    /** What this step is waiting to hear. */
    private final Milestone completesOn;
    /** Skipped (not failed) when the server has no usable AI. */
    private final boolean needsAi;
    /** Said when this step starts. */
    private final String instruction;
    /** Said when the milestone fires. */
    private final String praise;

    TutorialStep(Milestone completesOn, boolean needsAi, String instruction, String praise) {
        this.completesOn = completesOn;
        this.needsAi = needsAi;
        this.instruction = instruction;
        this.praise = praise;
    }

    public Milestone completesOn() {
        return completesOn;
    }

    public boolean needsAi() {
        return needsAi;
    }

    /** What the player is told when the step begins. */
    public String instruction() {
        return instruction;
    }

    /** What the player is told when the milestone fires. */
    public String praise() {
        return praise;
    }

    /** 1-based position, the number the player sees ("step 3 of 7"). */
    public int number() {
        // Ordinal 0 is step 1, so BUILD at ordinal 6 is step 7.
        return ordinal() + 1;
    }

    /** The step at a 1-based position, or null outside the range. */
    public static TutorialStep byNumber(int n) {
        TutorialStep[] all = values();
        // byNumber(0) and byNumber(8) both give null, while byNumber(7) gives BUILD. next relies
        // on this null to stop its loop, and begin relies on it to finish.
        return n < 1 || n > all.length ? null : all[n - 1];
    }
}
