/*
 * Runs the client-side lock-picking screen for one server session. It is built from an
 * OpenLockPacket and picks one of four LockGame implementations by LockType, which draws and takes
 * input inside a game area that m_7856_ lays out. Games report moves through sendAction, which
 * stamps each with the session id and a rising counter and sends it to the server. Server answers
 * arrive in handleServerResult, which refreshes attempts, mistakes, reward status and the pipe
 * timer, then either notifies the game or closes the screen. Around the game the screen draws a
 * header with the tool, counts and difficulty, plus a paged affix list whose control positions are
 * set while rendering and reused by mouse handling.
 */
package com.zalralio.lockscontinue.client;

import com.zalralio.lockscontinue.client.game.LockActionSender;
import com.zalralio.lockscontinue.client.game.LockGame;
import com.zalralio.lockscontinue.client.game.MemoryLockGame;
import com.zalralio.lockscontinue.client.game.PinLockGame;
import com.zalralio.lockscontinue.client.game.PipeLockGame;
import com.zalralio.lockscontinue.client.game.RotaryLockGame;
import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.definition.RewardMetric;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.network.LockNetwork;
import com.zalralio.lockscontinue.network.LockResultType;
import com.zalralio.lockscontinue.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class LockScreen extends Screen {
    public static final ResourceLocation GUI_TEXTURE = new ResourceLocation("lockscontinue", "textures/gui/gui.png");
    public static final ResourceLocation LOCKS_TEXTURE = new ResourceLocation("lockscontinue", "textures/gui/locks.png");

    /**
     * Identifies the server-side session; every outgoing packet carries it, and handleServerResult
     * drops results whose id differs.
     */
    private final long sessionId;
    private final LockType type;
    private final long puzzleSeed;
    private final ItemStack tool;
    private final LockChallengeSnapshot challenge;
    private int attemptsLeft;
    private int mistakesLeft;
    /**
     * Pipe countdown in ticks, used only for PIPE_LOCK, while other types keep 0; -1 marks a run
     * with no time limit and is shown as the infinite status.
     */
    private int pipeTimeLeftTicks;
    private LockNetwork.RewardStatus rewardStatus;
    private LockGame game;
    /**
     * Ticks left to show the failure line under the panel; handleServerResult sets it to 20 and
     * m_86600_ counts it down to 0.
     */
    private int failureMessageTicks;
    /**
     * Last sequence number sent; sendAction pre-increments it, so the first action goes out as 1
     * and numbers only rise within this screen.
     */
    private long nextActionSequence;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int headerHeight;
    private int gameLeft;
    private int gameTop;
    private int gameWidth;
    private int gameHeight;
    /**
     * Affix paging state: page count, page size and the button and pane positions below are
     * recomputed on every render and then read by the click and scroll handlers, so input hits
     * where the controls were last drawn, while affixPage persists and is clamped to the current
     * page count.
     */
    private int affixPage;
    private int affixPageCount;
    private int affixesPerPage;
    private int affixPageTop;
    private int affixPreviousLeft;
    private int affixPageLabelLeft;
    private int affixNextLeft;
    private int affixStatusLeft;
    private int affixStatusRight;
    private int affixStatusBottom;
    /**
     * Set once the screen starts to close, from a solve, a final failure or m_7379_; once it is
     * set, sendAction and handleServerResult do nothing and m_7379_ sends no cancel packet.
     */
    private boolean closing;

    public LockScreen(LockNetwork.OpenLockPacket packet) {
        super(packet.type().displayName());
        this.sessionId = packet.sessionId();
        this.type = packet.type();
        this.puzzleSeed = packet.puzzleSeed();
        this.attemptsLeft = packet.attemptsLeft();
        this.mistakesLeft = packet.mistakesLeft();
        this.rewardStatus = packet.rewardStatus();
        // Any negative timer collapses to -1, the no-limit marker, and non-pipe locks get 0.
        this.pipeTimeLeftTicks = packet.type() == LockType.PIPE_LOCK ? Math.max(-1, packet.pipeTimeLeftTicks()) : 0;
        this.tool = packet.tool().m_41777_();
        this.challenge = packet.challenge();
    }

    @Override
    protected void m_7856_() {
        // The panel takes two thirds of f_96543_ and f_96544_ and is centred; for example 480 by
        // 270 gives a 320 by 180 panel at (80, 45).
        this.panelWidth = Math.max(1, this.f_96543_ * 2 / 3);
        this.panelHeight = Math.max(1, this.f_96544_ * 2 / 3);
        this.panelLeft = (this.f_96543_ - this.panelWidth) / 2;
        this.panelTop = (this.f_96544_ - this.panelHeight) / 2;
        this.headerHeight = LockGuiRenderer.headerHeight(this.panelHeight);
        // The game area is inset by max(8, panelWidth / 24) on both sides and starts below the
        // header; a 320-wide panel gives an inset of 13 and a gameWidth of 294, and the bottom
        // margin follows the same rule on the height.
        this.gameLeft = this.panelLeft + Math.max(8, this.panelWidth / 24);
        this.gameTop = this.panelTop + this.headerHeight;
        this.gameWidth = Math.max(1, this.panelWidth - 2 * (this.gameLeft - this.panelLeft));
        this.gameHeight = Math.max(1, this.panelTop + this.panelHeight - this.gameTop - Math.max(8, this.panelHeight / 24));
        // The game is created only once, so a later call to m_7856_ recomputes the layout but
        // keeps the puzzle state; the area is passed to the game again on each render and input
        // call, and only ROTARY_LOCK also receives the tool stack.
        if (this.game == null) {
            LockActionSender sender = this::sendAction;
            this.game = switch (type) {
                case PIN_LOCK -> new PinLockGame(puzzleSeed, challenge, sender);
                case ROTARY_LOCK -> new RotaryLockGame(puzzleSeed, tool, challenge, sender);
                case PIPE_LOCK -> new PipeLockGame(puzzleSeed, challenge, sender);
                case MEMORY_LOCK -> new MemoryLockGame(puzzleSeed, challenge, sender);
            };
        }
    }

    @Override
    public void m_86600_() {
        if (this.game != null) {
            this.game.tick();
        }
        // The pipe countdown runs only after the server reports that the reward metric has
        // started, and it stops at 0; the -1 marker is never decremented, and handleServerResult
        // overwrites the value with the server's own.
        if (this.type == LockType.PIPE_LOCK && this.rewardStatus != null && this.rewardStatus.metricStarted()
            && this.pipeTimeLeftTicks > 0) {
            this.pipeTimeLeftTicks--;
        }
        if (this.failureMessageTicks > 0) {
            this.failureMessageTicks--;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: m_280273_, then the panel, the header and the game, with the
        // superclass pass last so its output lies on top.
        this.m_280273_(graphics);
        this.renderGuiBackground(graphics);
        this.renderStatusBar(graphics, mouseX, mouseY);
        if (this.game != null) {
            float framePartialTick = Minecraft.m_91087_().m_91296_();
            this.game.render(graphics, mouseX, mouseY, framePartialTick, this.gameLeft, this.gameTop, this.gameWidth, this.gameHeight);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderGuiBackground(GuiGraphics graphics) {
        LockGuiRenderer.render(graphics, this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight);
    }

    private void renderStatusBar(GuiGraphics graphics, int mouseX, int mouseY) {
        int iconX = this.panelLeft + 8;
        // The icon, the title and the two status lines all hang from one fifth of the header
        // height, at offsets of 0, 11 and 26 pixels.
        int iconY = this.panelTop + this.headerHeight / 5 + 4;
        graphics.m_280480_(this.tool, iconX, iconY);
        graphics.m_280370_(this.f_96547_, this.tool, iconX, iconY);
        int textX = this.panelLeft + 30;
        int titleY = this.panelTop + this.headerHeight / 5 + 4;
        graphics.m_280430_(this.f_96547_, this.type.displayName(), textX, titleY, 0xFFF2D9A6);
        graphics.m_280430_(this.f_96547_, Component.m_237110_("lock.lockscontinue.attempts", this.attemptsLeft),
            textX, titleY + 11, 0xFFE8E8E8);
        Component statusText;
        // For pipe locks the third line shows one of three states: waiting until the metric
        // starts, infinite for the -1 marker, and otherwise the whole seconds left.
        if (this.type == LockType.PIPE_LOCK) {
            if (this.rewardStatus != null && !this.rewardStatus.metricStarted()) {
                statusText = Component.m_237115_("lock.lockscontinue.pipe_waiting");
                graphics.m_280430_(this.f_96547_, statusText, textX, this.panelTop + this.headerHeight / 5 + 26,
                    this.challenge.displayColor());
            } else if (this.pipeTimeLeftTicks < 0) {
                statusText = Component.m_237115_("lock.lockscontinue.pipe_infinite");
                graphics.m_280430_(this.f_96547_, statusText, textX, this.panelTop + this.headerHeight / 5 + 26,
                    this.challenge.displayColor());
            } else {
                // Adding 19 rounds up to whole seconds: 21 ticks show 2, 20 ticks show 1 and 0
                // shows 0; the line switches to the warning colour from 10 seconds down.
                int secondsLeft = Math.max(0, (this.pipeTimeLeftTicks + 19) / 20);
                int timeY = this.panelTop + this.headerHeight / 5 + 26;
                statusText = Component.m_237110_("lock.lockscontinue.pipe_time", secondsLeft);
                graphics.m_280430_(this.f_96547_, statusText, textX, timeY, secondsLeft <= 10 ? 0xFFFF9E8E : this.challenge.displayColor());
            }
        } else {
            // When the reward is measured in mistakes used, the line shows progress against
            // failureAt, where a negative failureAt means no limit; otherwise it shows the plain
            // count of mistakes left.
            if (this.rewardStatus != null && this.rewardStatus.metric() == RewardMetric.MISTAKES_USED) {
                statusText = this.rewardStatus.failureAt() < 0
                    ? Component.m_237110_("lock.lockscontinue.mistakes_progress_infinite", this.rewardStatus.metricValue())
                    : Component.m_237110_("lock.lockscontinue.mistakes_progress", this.rewardStatus.metricValue(), this.rewardStatus.failureAt());
            } else {
                statusText = Component.m_237110_("lock.lockscontinue.mistakes", this.mistakesLeft);
            }
            graphics.m_280430_(this.f_96547_, statusText, textX, this.panelTop + this.headerHeight / 5 + 26, this.challenge.displayColor());
        }
        if (this.game != null) {
            int difficultyCenterX = this.panelLeft + this.panelWidth / 2;
            // The game's own status line sits one font line above the bottom of the game area,
            // centred on the panel, and the difficulty label sits one font line above the title.
            int statusCenterY = this.gameTop + this.gameHeight - this.f_96547_.f_92710_;
            Component difficulty = Component.m_237110_("lock.lockscontinue.difficulty", difficultyName(this.challenge.difficultyId()));
            graphics.m_280653_(this.f_96547_, difficulty, difficultyCenterX,
                    titleY - this.f_96547_.f_92710_, this.challenge.displayColor());
            this.game.renderStatus(graphics, this.f_96547_, difficultyCenterX, statusCenterY);
        }
        renderAffixStatus(graphics, this.panelTop + this.headerHeight / 5, this.gameTop, mouseX, mouseY);
        if (this.failureMessageTicks > 0) {
            Component failureText = Component.m_237115_("lock.lockscontinue.failure");
            graphics.m_280653_(this.f_96547_, failureText, this.panelLeft + this.panelWidth / 2,
                this.panelTop + this.panelHeight - 10, 0xFFFF9E8E);
        }
    }

    private void renderAffixStatus(GuiGraphics graphics, int top, int bottom, int mouseX, int mouseY) {
        // The counts are reset first so that, with no affixes or no room for the pane, paging
        // input is disabled instead of using values from an earlier frame.
        this.affixPageCount = 0;
        this.affixesPerPage = 0;
        if (this.challenge.affixes().isEmpty()) return;

        int paneWidth = Math.max(96, this.panelWidth / 4);
        int paneLeft = this.panelLeft + this.panelWidth - paneWidth - 10;
        int paneRight = this.panelLeft + this.panelWidth - 10;
        int paneBottom = bottom - 4;
        int contentLeft = paneLeft + 10;
        int y = top;
        if (paneBottom <= y) return;

        // The page controls sit in a row 4 pixels above the top: the next button is 4 pixels in
        // from paneRight, the label starts 51 pixels to its left, and the previous button starts
        // 20 pixels right of the label start.
        this.affixPageTop = top - 4;
        this.affixNextLeft = paneRight - 4;
        this.affixPageLabelLeft = this.affixNextLeft - 3 - 48;
        this.affixPreviousLeft = this.affixPageLabelLeft + 20;
        int lineHeight = 9;
        int descriptionWidth = Math.max(1, paneWidth - 8);
        // Every slot gets the height of the tallest affix, one line for the name plus its wrapped
        // description with at least one line, so each page holds the same number of slots.
        int affixHeight = 2;
        for (ResourceLocation affixId : this.challenge.affixes()) {
            affixHeight = Math.max(affixHeight, 1 + this.f_96547_.m_92923_(affixDescription(affixId), descriptionWidth).size());
        }
        int affixStep = affixHeight * lineHeight + 1;
        // Example: 100 pixels of room and a 3-line slot give a step of 28, so 3 affixes fit per
        // page, and 7 affixes then make (7 + 2) / 3 = 3 pages; at least one affix per page is kept
        // even when it does not fit.
        this.affixesPerPage = Math.max(1, (paneBottom - y) / affixStep);
        this.affixPageCount = (this.challenge.affixes().size() + this.affixesPerPage - 1) / this.affixesPerPage;
        // Clamping keeps the stored page valid when the page count shrinks, for instance after the
        // layout changes.
        this.affixPage = Math.max(0, Math.min(this.affixPage, this.affixPageCount - 1));
        this.affixStatusLeft = paneLeft;
        this.affixStatusRight = paneRight;
        this.affixStatusBottom = paneBottom;

        if (this.affixPageCount > 1) {
            boolean previousHovered = isInside(mouseX, mouseY, this.affixPreviousLeft, this.affixPageTop, 9, 11);
            boolean nextHovered = isInside(mouseX, mouseY, this.affixNextLeft, this.affixPageTop, 9, 11);
            renderAffixPageButton(graphics, this.affixPreviousLeft, this.affixPageTop, "<",
                previousHovered, this.affixPage > 0);
            graphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.lockscontinue.affix_scroll",
                    this.affixPage + 1, this.affixPageCount), this.affixPageLabelLeft + 40, this.affixPageTop + 2, 0xFFAAA6A0);
            renderAffixPageButton(graphics, this.affixNextLeft, this.affixPageTop, ">",
                nextHovered, this.affixPage + 1 < this.affixPageCount);
        }

        int start = this.affixPage * this.affixesPerPage;
        int end = Math.min(this.challenge.affixes().size(), start + this.affixesPerPage);
        // Drawing stops as soon as the next line would pass paneBottom, even partway through a
        // description, so an oversized affix is cut off instead of spilling into the game area.
        for (int index = start; index < end && y + lineHeight <= paneBottom; index++) {
            ResourceLocation affixId = this.challenge.affixes().get(index);
            graphics.m_280430_(this.f_96547_, affixName(affixId), contentLeft, y, 0xFFF2D9A6);
            y += lineHeight;
            for (var line : this.f_96547_.m_92923_(affixDescription(affixId), descriptionWidth)) {
                if (y + lineHeight > paneBottom) return;
                graphics.m_280648_(this.f_96547_, line, contentLeft + 8, y, 0xFFBEB7A9);
                y += lineHeight;
            }
            // This extra pixel matches the +1 in affixStep.
            y += 1;
        }
    }

    private void renderAffixPageButton(GuiGraphics graphics, int buttonLeft, int buttonTop,
                                       String label, boolean hovered, boolean active) {
        // An inactive button keeps the dim fill whether or not it is hovered; a light top row and
        // a dark bottom row give the 9 by 11 button its edge.
        int background = !active ? 0x66302B29 : hovered ? 0xAA6C5843 : 0x88433831;
        graphics.m_280509_(buttonLeft, buttonTop, buttonLeft + 9, buttonTop + 11, background);
        graphics.m_280509_(buttonLeft, buttonTop, buttonLeft + 9, buttonTop + 1, 0xFF9E805A);
        graphics.m_280509_(buttonLeft, buttonTop + 10, buttonLeft + 9, buttonTop + 11, 0xFF2A211E);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(label), buttonLeft + 4, buttonTop + 2,
            active ? 0xFFF2E8D5 : 0xFF8F8B85);
    }

    private static Component affixName(ResourceLocation id) {
        // Affixes in this mod's namespace use a translation key; others fall back to their path
        // with underscores and slashes turned into spaces and the first letter capitalised, so
        // other:heavy_bolt becomes Heavy bolt, and an empty path shows the full id.
        if ("lockscontinue".equals(id.m_135827_())) {
            return Component.m_237115_("affix.lockscontinue." + id.m_135815_());
        }
        String path = id.m_135815_().replace('_', ' ').replace('/', ' ');
        return Component.m_237113_(path.isEmpty()
            ? id.toString()
            : Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    /**
     * Descriptions are looked up by key for every namespace, as affix.<namespace>.<path>.desc.
     */
    private static Component affixDescription(ResourceLocation id) {
        return Component.m_237115_("affix." + id.m_135827_() + "." + id.m_135815_() + ".desc");
    }

    private static Component difficultyName(ResourceLocation id) {
        // Follows the same naming rule as affixName, and shows a literal unknown when the
        // difficulty id is null.
        if (id != null && "lockscontinue".equals(id.m_135827_())) {
            return Component.m_237115_("difficulty.lockscontinue." + id.m_135815_());
        }
        if (id == null) {
            return Component.m_237113_("unknown");
        }
        String path = id.m_135815_().replace('_', ' ').replace('/', ' ');
        return Component.m_237113_(path.isEmpty()
            ? id.toString()
            : Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    private void sendAction(LockAction action) {
        // Actions raised after closing starts are dropped, so nothing is sent once the screen has
        // begun to close; the packet carries both this screen's counter and the action's own
        // sequence value.
        if (this.closing) return;
        LockNetwork.CHANNEL.sendToServer(new LockNetwork.LockActionPacket(this.sessionId,
            ++this.nextActionSequence, action.type(), action.first(), action.second(), action.value(), action.sequence()));
    }

    public void handleServerResult(LockNetwork.LockResultPacket packet) {
        // Results for another session, or ones that arrive after closing began, are ignored; the
        // counts, the reward status and, for pipe locks, the timer are copied from the server
        // before the result type is examined.
        if (packet.sessionId() != this.sessionId || this.closing) return;
        this.attemptsLeft = packet.attemptsLeft();
        this.mistakesLeft = packet.mistakesLeft();
        this.rewardStatus = packet.rewardStatus();
        if (this.type == LockType.PIPE_LOCK) {
            this.pipeTimeLeftTicks = Math.max(-1, packet.pipeTimeLeftTicks());
        }
        // When the tool's m_41763_ holds, its m_41721_ value is set to m_41776_() minus
        // attemptsLeft, floored at 0; 64 and 10 attempts left give 54, so the header icon follows
        // the server's attempt count.
        if (this.tool.m_41763_()) {
            this.tool.m_41721_(Math.max(0, this.tool.m_41776_() - this.attemptsLeft));
        }
        // The checks run in order and each handled case returns: a solve closes the screen, with
        // pin locks first told of the final progress, and progress or updates only notify the
        // game.
        if (packet.result() == LockResultType.SOLVED) {
            if (this.type == LockType.PIN_LOCK && this.game != null) this.game.onServerProgress();
            this.closing = true;
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        if (packet.result() == LockResultType.PROGRESS) {
            if (this.game != null) this.game.onServerProgress();
            return;
        }
        if (packet.result() == LockResultType.UPDATED) {
            if (this.game != null) this.game.onServerUpdated();
            return;
        }
        // Rotary mistakes play the fail sound here and then fall through to the mistake handling
        // below.
        if (packet.result() == LockResultType.MISTAKE && this.type == LockType.ROTARY_LOCK) {
            LockSoundHelper.playUi(ModSounds.ROTARY_FAIL.get(), 0.80F, 1.0F);
        }
        if (packet.result() == LockResultType.REJECTED) {
            // A rejection closes the screen only when both attempts and mistakes are exhausted;
            // otherwise the game gets onServerRejected, and no failure line is shown.
            if (this.attemptsLeft <= 0 && this.mistakesLeft <= 0) {
                this.closing = true;
                Minecraft.m_91087_().m_91152_(null);
            } else if (this.game != null) {
                this.game.onServerRejected();
            }
            return;
        }
        // A mistake that leaves either count at 0 or below ends the session; only pin locks get
        // onServerMistake before the screen closes.
        if (packet.result() == LockResultType.MISTAKE && (this.attemptsLeft <= 0 || this.mistakesLeft <= 0)) {
            if (this.type == LockType.PIN_LOCK && this.game != null) this.game.onServerMistake();
            this.closing = true;
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        // Any result not handled above, including a mistake with both counts still positive, shows
        // the failure line for 20 ticks and notifies the game.
        this.failureMessageTicks = 20;
        if (this.game != null) {
            this.game.onServerMistake();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks on the affix page buttons are consumed before the game sees them; other
        // clicks go to the game with the current area, and then to the superclass.
        if (button == 0 && handleAffixPageClick(mouseX, mouseY)) return true;
        if (this.game != null && this.game.mouseClicked(mouseX, mouseY, button, this.gameLeft, this.gameTop,
            this.gameWidth, this.gameHeight)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean handleAffixPageClick(double mouseX, double mouseY) {
        // Uses the positions from the last render; with one page or none the buttons were never
        // drawn, so clicks pass through.
        if (this.affixPageCount <= 1) return false;
        if (isInside(mouseX, mouseY, this.affixPreviousLeft, this.affixPageTop, 9, 11)) {
            this.affixPage = Math.max(0, this.affixPage - 1);
            return true;
        }
        if (isInside(mouseX, mouseY, this.affixNextLeft, this.affixPageTop, 9, 11)) {
            this.affixPage = Math.min(this.affixPageCount - 1, this.affixPage + 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.affixPageCount > 1 && isInside(mouseX, mouseY, this.affixStatusLeft, this.affixPageTop,
            this.affixStatusRight - this.affixStatusLeft, Math.max(1, this.affixStatusBottom - this.affixPageTop))) {
            // A positive delta moves to the previous page, and a zero or negative delta moves to
            // the next, clamped to the valid range; the hit area spans the whole affix pane from
            // the control row down.
            this.affixPage = Math.max(0, Math.min(this.affixPageCount - 1, this.affixPage - (delta > 0 ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.game != null && this.game.mouseReleased(mouseX, mouseY, button, this.gameLeft, this.gameTop,
            this.gameWidth, this.gameHeight)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.game != null && this.game.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (this.game != null && this.game.keyReleased(keyCode, scanCode, modifiers)) return true;
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // The cancel packet is sent at most once, and not at all when a solve or a final failure
        // has already started closing.
        if (!this.closing) {
            this.closing = true;
            LockNetwork.CHANNEL.sendToServer(new LockNetwork.CancelLockPacket(this.sessionId));
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static boolean isInside(double mouseX, double mouseY, int left, int top, int width, int height) {
        // Edges are half-open: left and top count as inside, while left + width and top + height
        // do not.
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }
}
