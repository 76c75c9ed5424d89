package com.calroto.jarvis;

import com.calroto.jarvis.ai.AIConnector;
import com.calroto.jarvis.ai.AiSettings;
import com.calroto.jarvis.ai.CloudActivation;
import com.calroto.jarvis.ai.InstallId;
import com.calroto.jarvis.ai.ProviderProbe;
import com.calroto.jarvis.ai.ServerKnowledge;
import com.calroto.jarvis.building.BuildJob;
import com.calroto.jarvis.building.BuildQuota;
import com.calroto.jarvis.building.UndoService;
import com.calroto.jarvis.commands.BundleRegistry;
import com.calroto.jarvis.core.platform.Owner;
import com.calroto.jarvis.core.platform.Platform;
import com.calroto.jarvis.core.platform.Subscription;
import com.calroto.jarvis.core.platform.events.DeathEvent;
import com.calroto.jarvis.core.platform.events.PortalEvent;
import com.calroto.jarvis.intent.ChatHandler;
import com.calroto.jarvis.memory.ConversationMemory;
import com.calroto.jarvis.memory.ExperienceMemory;
import com.calroto.jarvis.onboarding.Milestones;
import com.calroto.jarvis.onboarding.OnboardingStore;
import com.calroto.jarvis.onboarding.Tutorial;
import com.calroto.jarvis.onboarding.Welcome;
import com.calroto.jarvis.voice.VoiceStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Jarvis itself: the host creates it with its {@link Platform} and enables it. {@link #enable}
 * creates the parts, connects them and sets them going; {@link #disable} stops them. The host
 * hands {@code /jarvis ...} to {@link #command}, and chat lines through the platform's events.
 */
public final class Jarvis {
    /** Told to the model that condenses older turns into the player digest. */
    static final String SUMMARY_PROMPT = "You keep notes for Jarvis, a butler on a Minecraft server. Condense the"
            + " conversation below into a short paragraph of what matters about this player: names, plans, likes,"
            + " promises. Plain text, no more than 120 words.";

    final Platform platform;
    DatabaseManager database;
    AIConnector ai;
    UndoService undo;
    BuildQuota quota;
    BundleRegistry bundles;
    ConversationMemory memory;
    Tutorial tutorial;
    Welcome welcome;
    CloudActivation cloud;
    ChatHandler chat;
    final VoiceStatus voice = VoiceStatus.NONE;
    /** Whether an AI is usable; null until the first provider probe has answered. */
    volatile Boolean aiUsable;
    private final JarvisCommand commands = new JarvisCommand(this);
    private final List<Subscription> subscriptions = new ArrayList<>();

    public Jarvis(Platform platform) {
        this.platform = platform;
    }

    /** Creates the parts, connects them and sets them going. */
    public void enable() {
        try {
            database = new DatabaseManager(platform.dataDir().resolve("jarvis.db"));
        } catch (SQLException e) {
            throw new IllegalStateException("Jarvis can't open its database: " + e.getMessage(), e);
        }
        ai = new AIConnector(platform.config(), System.getenv());
        Milestones milestones = new Milestones();
        ExperienceMemory experiences = new ExperienceMemory(database, platform.log());
        undo = new UndoService(platform, database, experiences);
        undo.setMilestones(milestones);
        quota = new BuildQuota(platform, database, System::currentTimeMillis, ZoneId.systemDefault());
        bundles = new BundleRegistry(platform, database, System::currentTimeMillis);
        memory = new ConversationMemory(platform, database, this::summarize);
        OnboardingStore store = new OnboardingStore(database, platform.log());
        tutorial = new Tutorial(platform, store, milestones, () -> Boolean.TRUE.equals(aiUsable), undo::isEnabled,
                p -> false, voice::speak, System::currentTimeMillis);
        welcome = new Welcome(platform, store, tutorial, () -> aiUsable, voice::speak, System::currentTimeMillis);
        cloud = new CloudActivation(platform, new AiSettings(platform.config()),
                InstallId.load(platform.dataDir(), platform.log()), new CloudActivation.HttpApi());
        chat = new ChatHandler(platform, ai, database, memory, bundles, new BuildJob(platform, quota, undo, experiences),
                this::probe, knowledge());
        welcome.start();
        tutorial.start();
        chat.start();
        subscriptions.add(platform.events().on(DeathEvent.class, e -> note(e.who().id(),
                ConversationMemory.deathLine(e.message(), e.where()))));
        subscriptions.add(platform.events().on(PortalEvent.class, e -> note(e.who().id(),
                ConversationMemory.portalLine(e.from(), e.to()))));
        platform.scheduler().async(() -> memory.prune(System.currentTimeMillis()));
        platform.scheduler().async(this::probe, statuses -> {
            platform.log().info(ProviderProbe.statusLine(statuses));
            if (ProviderProbe.usable(statuses).isEmpty()) {
                ProviderProbe.noProviderBox(platform.config().getString("ai.ollama.model", "mistral"))
                        .forEach(platform.log()::warn);
            }
        });
        platform.log().info("Jarvis is at your service on " + platform.name() + " " + platform.serverVersion() + ".");
    }

    /** Stops what {@link #enable} set going. */
    public void disable() {
        subscriptions.forEach(Subscription::cancel);
        subscriptions.clear();
        if (welcome != null) welcome.shutdown();
        if (tutorial != null) tutorial.shutdown();
        if (chat != null) chat.shutdown();
        if (undo != null) undo.flush();
        if (cloud != null) cloud.stop();
    }

    /** {@code /jarvis <args>} from a player. */
    public void command(Owner sender, String[] args) {
        commands.handle(sender, args);
    }

    /** Runs the provider probe and keeps whether any AI is usable. Blocking: run it off the server thread. */
    List<ProviderProbe.Status> probe() {
        List<ProviderProbe.Status> statuses = ProviderProbe.of(platform.config(), ai, ai.enabled()).run();
        aiUsable = !ProviderProbe.usable(statuses).isEmpty();
        return statuses;
    }

    /** The knowledge file named by {@code ai.context.knowledge-file}, in the data folder. */
    ServerKnowledge knowledge() {
        return ServerKnowledge.load(platform.dataDir().resolve(
                platform.config().getString("ai.context.knowledge-file", "knowledge.yml")), platform.log());
    }

    /** Re-reads the settings and hands them to the parts that keep their own copy. */
    void reload() throws IOException {
        platform.config().reload();
        bundles.reload(platform.config());
        quota.reload(platform.config());
        memory.reload();
        chat.knowledge(knowledge());
        voice.settingsChanged();
    }

    /** The memory's summarizer: the first usable provider condenses the transcript. */
    private String summarize(String transcript) throws IOException {
        List<String> usable = ProviderProbe.usable(probe());
        if (usable.isEmpty()) throw new IOException("no AI provider is usable");
        return ai.complete(usable.get(0), SUMMARY_PROMPT, transcript);
    }

    private void note(UUID player, String line) {
        platform.scheduler().async(() -> memory.recordEvent(player, line));
    }
}
