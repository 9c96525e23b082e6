/*
 * Shows a panel where the player picks a lock type, a difficulty and a set of affixes for the
 * block at the packet's position, then sends that choice to the server. The constructor copies the
 * position, hand, difficulty ids and affix options from the opening packet. m_7856_ turns the
 * screen size into pixel rectangles stored in fields, and the drawing, click and scroll methods
 * all reuse those same rectangles. Affix rows are filtered by the current type and difficulty, and
 * changing either one drops selected affixes that no longer apply. A submit sets the selecting
 * flag, which holds off input until handleServerResult either closes the screen or shows a failure
 * message.
 */
package com.zalralio.lockscontinue.client;

import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.network.LockNetwork;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * State splits into the player's choice (type, difficulty index, affix ids) and layout fields
 * filled by m_7856_; the draw, click and scroll methods read the layout fields, so they expect
 * m_7856_ to have run first.
 */
public final class LockSelectionScreen extends Screen {
    private final BlockPos pos;
    private final InteractionHand hand;
    private final List<ResourceLocation> difficultyIds;
    private final List<LockNetwork.AffixOption> affixOptions;
    /**
     * Insertion order is kept, so the id list built in submitSelection follows the order the rows
     * were clicked; the set's no-duplicate rule is what lets a click toggle an id off when add
     * returns false.
     */
    private final Set<ResourceLocation> selectedAffixes = new LinkedHashSet<>();
    private LockType selectedType = LockType.PIN_LOCK;
    /**
     * An index into difficultyIds, not an id.
     */
    private int selectedDifficulty;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int optionTop;
    private int optionGridLeft;
    private int optionWidth;
    private int optionHeight;
    private int optionGap;
    private int contentLeft;
    private int contentWidth;
    private int difficultyTop;
    private int difficultyWidth;
    private int difficultyHeight;
    private int difficultyColumns;
    private int affixTop;
    private int affixRowHeight;
    private int affixVisibleRows;
    /**
     * Counts pairs of affixes, since the list has two columns; the first shown item is affixScroll
     * * 2.
     */
    private int affixScroll;
    private int affixPageTop;
    private int affixPreviousLeft;
    private int affixPageLabelLeft;
    private int affixNextLeft;
    private int affixPageButtonWidth;
    private int affixPageButtonHeight;
    private int affixPageLabelWidth;
    private int affixPageGap;
    private int confirmLeft;
    private int confirmTop;
    private int confirmWidth;
    private int confirmHeight;
    /**
     * True from submitSelection until a failed result arrives; while true, clicks are swallowed
     * and hover highlights are turned off.
     */
    private boolean selecting;
    /**
     * Countdown for the failure message, set to 40 on a failed result.
     */
    private int messageTicks;

    public LockSelectionScreen(LockNetwork.OpenLockSelectionPacket packet) {
        super(Component.m_237115_("screen.lockscontinue.select_lock"));
        this.pos = packet.pos();
        this.hand = packet.hand();
        // An empty list is replaced by the single normal difficulty, so index 0 always exists and
        // the unchecked get(selectedDifficulty) calls elsewhere find an element.
        this.difficultyIds = packet.difficulties().isEmpty() ? List.of(LockInstance.NORMAL_DIFFICULTY) : packet.difficulties();
        this.affixOptions = packet.affixes();
        // indexOf gives -1 when the normal difficulty is missing, and Math.max turns that into 0,
        // so the first entry is chosen; with [easy, normal, hard] the start index is 1.
        this.selectedDifficulty = Math.max(0, this.difficultyIds.indexOf(LockInstance.NORMAL_DIFFICULTY));
    }

    @Override
    protected void m_7856_() {
        // Three quarters of f_96543_, at least 320, but never wider than f_96543_ - 20. For 480:
        // 3/4 is 360, which stays 360. For 300: max(320, 225) is 320, then min(280, 320) gives
        // 280.
        this.panelWidth = Math.min(this.f_96543_ - 20, Math.max(320, this.f_96543_ * 3 / 4));
        this.panelHeight = Math.max(1, this.f_96544_ - 20);
        // Clamp to 1 so very small screens still give positive sizes to the divisions below.
        this.panelWidth = Math.max(1, this.panelWidth);
        this.panelLeft = (this.f_96543_ - this.panelWidth) / 2;
        this.panelTop = (this.f_96544_ - this.panelHeight) / 2;

        final int margin = Math.max(10, this.panelWidth / 24);
        this.contentLeft = this.panelLeft + margin;
        this.contentWidth = this.panelWidth - margin * 2;
        this.optionGap = Math.max(6, Math.min(12, this.panelWidth / 80));
        // Two type options plus a gap must fit in contentWidth. For panel 360: margin 15, content
        // 330, gap 6, the cap is 162, and the 180 minimum gives way to it, so optionWidth is 162.
        // The grid is then centered in the panel.
        final int maximumOptionWidth = Math.max(1, (this.contentWidth - this.optionGap) / 2);
        this.optionWidth = Math.min(maximumOptionWidth, Math.max(180, Math.min(300, this.contentWidth / 3)));
        this.optionGridLeft = this.panelLeft + (this.panelWidth - (this.optionWidth * 2 + this.optionGap)) / 2;
        this.optionHeight = Math.max(34, Math.min(46, this.panelHeight / 18));
        this.optionTop = this.panelTop + 40;

        // At most five difficulty buttons per row, with the width shared evenly after the gaps.
        this.difficultyColumns = Math.min(5, Math.max(1, this.difficultyIds.size()));
        this.difficultyWidth = Math.max(1, (this.contentWidth - this.optionGap * (this.difficultyColumns - 1)) / this.difficultyColumns);
        this.difficultyHeight = 20;
        final int typeBottom = this.optionTop + this.optionHeight * 2 + this.optionGap;
        this.difficultyTop = typeBottom + 14;
        // Rounds up: 7 difficulties in 5 columns is (7 + 4) / 5 = 2 rows.
        final int difficultyRows = Math.max(1, (this.difficultyIds.size() + this.difficultyColumns - 1) / this.difficultyColumns);
        // Each difficulty row is 3 px taller than a button; the extra 24 px leaves room for the
        // affix heading and the page controls above it.
        this.affixTop = this.difficultyTop + difficultyRows * (this.difficultyHeight + 3) + 24;
        this.affixRowHeight = 18;
        this.affixPageButtonWidth = 16;
        this.affixPageButtonHeight = 16;
        this.affixPageLabelWidth = 64;
        this.affixPageGap = 4;
        // The page controls sit just above the affix heading line, laid out from right to left:
        // next at the right edge, then the label, then previous.
        this.affixPageTop = this.affixTop - this.affixPageButtonHeight - 5;
        this.affixNextLeft = this.contentLeft + this.contentWidth - this.affixPageButtonWidth;
        this.affixPageLabelLeft = this.affixNextLeft - this.affixPageGap - this.affixPageLabelWidth;
        this.affixPreviousLeft = this.affixPageLabelLeft - this.affixPageGap - this.affixPageButtonWidth;

        this.confirmHeight = 22;
        this.confirmWidth = Math.min(130, this.contentWidth);
        this.confirmLeft = this.panelLeft + (this.panelWidth - this.confirmWidth) / 2;
        this.confirmTop = this.panelTop + this.panelHeight - this.confirmHeight - 8;

        // The number of 18 px rows that fit between affixTop and the install button, keeping 4 px
        // clear, and at least 1.
        this.affixVisibleRows = Math.max(1, (this.confirmTop - this.affixTop - 4) / this.affixRowHeight);
        // A resize can make more rows fit, which lowers the largest valid scroll, so the current
        // page is clamped back into range.
        this.affixScroll = Math.min(this.affixScroll, this.maxAffixScroll());
    }

    @Override
    public void m_86600_() {
        // Counts down once per call and stops at zero, so a failure message lasts 40 calls.
        if (this.messageTicks > 0) {
            this.messageTicks--;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        LockGuiRenderer.render(graphics, this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.panelTop + 10, 0xFFF2D9A6);

        graphics.m_280430_(this.f_96547_, Component.m_237115_("screen.lockscontinue.lock_type"), this.contentLeft, this.optionTop - 15, 0xFFD8C8B0);
        graphics.m_280509_(this.contentLeft, this.optionTop - 4, this.contentLeft + this.contentWidth, this.optionTop - 3, 0x553F3A35);
        // Type options go into a two-column grid by ordinal; hover is suppressed while a submit is
        // pending.
        for (final LockType type : LockType.values()) {
            final int index = type.ordinal();
            final int left = this.optionLeft(index);
            final int top = this.optionTop(index);
            final boolean hovered = !this.selecting && isInside(mouseX, mouseY, left, top, this.optionWidth, this.optionHeight);
            this.renderOption(graphics, type, left, top, hovered, this.selectedType == type);
        }

        graphics.m_280430_(this.f_96547_, Component.m_237115_("screen.lockscontinue.difficulty"), this.contentLeft, this.difficultyTop - 15, 0xFFD8C8B0);
        graphics.m_280509_(this.contentLeft, this.difficultyTop - 4, this.contentLeft + this.contentWidth, this.difficultyTop - 3, 0x553F3A35);
        this.renderDifficulties(graphics, mouseX, mouseY);

        graphics.m_280430_(this.f_96547_, Component.m_237115_("screen.lockscontinue.affixes"), this.contentLeft, this.affixTop - 15, 0xFFD8C8B0);
        graphics.m_280509_(this.contentLeft, this.affixTop - 4, this.contentLeft + this.contentWidth, this.affixTop - 3, 0x553F3A35);
        this.renderAffixPageControls(graphics, mouseX, mouseY);
        this.renderAffixes(graphics, mouseX, mouseY);

        // The summary reads selectedDifficulty without a bounds check; this relies on the
        // constructor's non-empty list and on indices set only from that list.
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237110_(
                        "screen.lockscontinue.summary",
                        this.selectedType.displayName(),
                        displayName(this.difficultyIds.get(this.selectedDifficulty), "difficulty"),
                        this.selectedAffixes.size()
                ),
                this.f_96543_ / 2,
                this.confirmTop - 15,
                0xFFD8C8B0
        );
        final boolean confirmHovered = !this.selecting
                && isInside(mouseX, mouseY, this.confirmLeft, this.confirmTop, this.confirmWidth, this.confirmHeight);
        renderButton(graphics, this.confirmLeft, this.confirmTop, this.confirmWidth, this.confirmHeight,
                Component.m_237115_("screen.lockscontinue.install"), confirmHovered, this.selecting);

        if (this.selecting) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.lockscontinue.selecting"), this.f_96543_ / 2, this.panelTop + this.panelHeight - 10, 0xFFBFD7E8);
        } else if (this.messageTicks > 0) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.lockscontinue.selection_failed"), this.f_96543_ / 2, this.panelTop + this.panelHeight - 10, 0xFFFF9E8E);
        }

        // The tooltip is drawn after everything else so it sits on top of the panel and buttons.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.renderAffixTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The grid math here is repeated in the click handler; both must change together, or clicks
     * will land on a different button than the one drawn.
     */
    private void renderDifficulties(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int index = 0; index < this.difficultyIds.size(); index++) {
            final int column = index % this.difficultyColumns;
            final int row = index / this.difficultyColumns;
            final int left = this.contentLeft + column * (this.difficultyWidth + this.optionGap);
            final int top = this.difficultyTop + row * (this.difficultyHeight + 3);
            final boolean hovered = !this.selecting && isInside(mouseX, mouseY, left, top, this.difficultyWidth, this.difficultyHeight);
            final boolean selected = index == this.selectedDifficulty;
            // Selected wins over hovered, and hovered wins over plain.
            final int background = selected ? 0xAA6C5843 : hovered ? 0xAA51483D : 0x88433831;
            graphics.m_280509_(left, top, left + this.difficultyWidth, top + this.difficultyHeight, background);
            // 9 is the font's line height
            graphics.m_280653_(this.f_96547_, displayName(this.difficultyIds.get(index), "difficulty"), left + this.difficultyWidth / 2, top + (this.difficultyHeight - 9) / 2, 0xFFF2E8D5);
        }
    }

    private void renderAffixes(GuiGraphics graphics, int mouseX, int mouseY) {
        final List<LockNetwork.AffixOption> availableAffixes = this.visibleAffixOptions();
        if (availableAffixes.isEmpty()) {
            graphics.m_280430_(this.f_96547_, Component.m_237115_("screen.lockscontinue.no_affixes"), this.contentLeft, this.affixTop + 2, 0xFFAAA6A0);
            return;
        }

        // A window of at most affixVisibleRows * 2 items. With scroll 2, 3 visible rows and 11
        // affixes: first 4, last min(11, 10) = 10, so items 4 to 9 are drawn.
        final int first = this.affixScroll * 2;
        final int last = Math.min(availableAffixes.size(), first + this.affixVisibleRows * 2);
        for (int index = first; index < last; index++) {
            final int column = index % 2;
            final int visibleRow = (index - first) / 2;
            // For column 1 the offset (contentWidth + optionGap) / 2 is one column width plus the
            // gap. With width 330 and gap 6, each cell is 162 wide and the right column starts at
            // 168.
            final int left = this.contentLeft + column * (this.contentWidth + this.optionGap) / 2;
            final int width = (this.contentWidth - this.optionGap) / 2;
            final int top = this.affixTop + visibleRow * this.affixRowHeight;
            // The row height minus 2 leaves a 2 px strip between rows that neither draws nor takes
            // clicks.
            final boolean hovered = !this.selecting && isInside(mouseX, mouseY, left, top, width, this.affixRowHeight - 2);
            final ResourceLocation id = availableAffixes.get(index).id();
            final boolean selected = this.selectedAffixes.contains(id);
            final int background = selected ? 0xAA45664D : hovered ? 0xAA51483D : 0x663A3634;
            graphics.m_280509_(left, top, left + width, top + this.affixRowHeight - 2, background);
            graphics.m_280488_(this.f_96547_, selected ? "\u2713" : "\u25cb", left + 4, top + 3, selected ? 0xFF9FE7AA : 0xFFAAA6A0);
            graphics.m_280430_(this.f_96547_, displayName(id, "affix"), left + 16, top + 3, 0xFFE8E0D3);
        }
    }

    /**
     * Hidden when no affixes apply; each arrow is greyed at its end of the range, and the label
     * shows pages counted from 1, as scroll + 1 of max + 1.
     */
    private void renderAffixPageControls(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.visibleAffixOptions().isEmpty()) {
            return;
        }
        final boolean previousHovered = isInside(mouseX, mouseY, this.affixPreviousLeft, this.affixPageTop, this.affixPageButtonWidth, this.affixPageButtonHeight);
        final boolean nextHovered = isInside(mouseX, mouseY, this.affixNextLeft, this.affixPageTop, this.affixPageButtonWidth, this.affixPageButtonHeight);
        renderButton(graphics, this.affixPreviousLeft, this.affixPageTop, this.affixPageButtonWidth, this.affixPageButtonHeight,
                Component.m_237113_("<"), previousHovered, this.affixScroll <= 0);
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237110_("screen.lockscontinue.affix_scroll", this.affixScroll + 1, this.maxAffixScroll() + 1),
                this.affixPageLabelLeft + this.affixPageLabelWidth / 2,
                this.affixPageTop + (this.affixPageButtonHeight - 9) / 2,
                0xFFAAA6A0
        );
        renderButton(graphics, this.affixNextLeft, this.affixPageTop, this.affixPageButtonWidth, this.affixPageButtonHeight,
                Component.m_237113_(">"), nextHovered, this.affixScroll >= this.maxAffixScroll());
    }

    /**
     * The index from hoveredAffixIndex points into a fresh visibleAffixOptions list; both come
     * from the same type and difficulty within one frame, so they match.
     */
    private void renderAffixTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        final int index = this.hoveredAffixIndex(mouseX, mouseY);
        if (index < 0) {
            return;
        }
        final ResourceLocation id = this.visibleAffixOptions().get(index).id();
        graphics.m_280666_(
                this.f_96547_,
                List.of(displayName(id, "affix"), affixDescription(id)),
                mouseX,
                mouseY
        );
    }

    /**
     * Uses the same window and cell geometry as renderAffixes, and returns -1 while a submit is
     * pending or when no affixes apply.
     */
    private int hoveredAffixIndex(double mouseX, double mouseY) {
        final List<LockNetwork.AffixOption> availableAffixes = this.visibleAffixOptions();
        if (this.selecting || availableAffixes.isEmpty()) {
            return -1;
        }
        final int first = this.affixScroll * 2;
        final int last = Math.min(availableAffixes.size(), first + this.affixVisibleRows * 2);
        for (int index = first; index < last; index++) {
            final int column = index % 2;
            final int visibleRow = (index - first) / 2;
            final int left = this.contentLeft + column * (this.contentWidth + this.optionGap) / 2;
            final int width = (this.contentWidth - this.optionGap) / 2;
            final int top = this.affixTop + visibleRow * this.affixRowHeight;
            if (isInside(mouseX, mouseY, left, top, width, this.affixRowHeight - 2)) {
                return index;
            }
        }
        return -1;
    }

    private void renderOption(GuiGraphics graphics, LockType type, int left, int top, boolean hovered, boolean selected) {
        // The selected look takes priority even over the dimmed pending state, so the chosen type
        // stays marked during a submit.
        final int background = selected ? 0xAA6C5843 : this.selecting ? 0x66302B29 : hovered ? 0xAA51483D : 0x88433831;
        graphics.m_280509_(left, top, left + this.optionWidth, top + this.optionHeight, background);
        // Light top and left edges and dark bottom and right edges give the option a raised
        // border.
        graphics.m_280509_(left, top, left + this.optionWidth, top + 1, 0xFF9E805A);
        graphics.m_280509_(left, top + this.optionHeight - 1, left + this.optionWidth, top + this.optionHeight, 0xFF2A211E);
        graphics.m_280509_(left, top, left + 1, top + this.optionHeight, 0xFF9E805A);
        graphics.m_280509_(left + this.optionWidth - 1, top, left + this.optionWidth, top + this.optionHeight, 0xFF2A211E);

        // The lock item for the type's variant is drawn as a 16 px icon, centered vertically at
        // the left of the option.
        final ItemStack lockStack = new ItemStack(LockData.lockItem(type.variant()));
        graphics.m_280480_(lockStack, left + 8, top + (this.optionHeight - 16) / 2);
        graphics.m_280430_(this.f_96547_, type.displayName(), left + 32, top + (this.optionHeight - 9) / 2, 0xFFF2E8D5);
    }

    /**
     * The font is taken from Minecraft.m_91087_() instead of a field, which lets this helper be
     * static.
     */
    private static void renderButton(GuiGraphics graphics, int left, int top, int width, int height, Component label, boolean hovered, boolean disabled) {
        final int background = disabled ? 0x66302B29 : hovered ? 0xAA6C5843 : 0x88433831;
        graphics.m_280509_(left, top, left + width, top + height, background);
        graphics.m_280509_(left, top, left + width, top + 1, 0xFF9E805A);
        graphics.m_280509_(left, top + height - 1, left + width, top + height, 0xFF2A211E);
        // 9 is the font's line height, so the label is centered vertically.
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, label, left + width / 2, top + (height - 9) / 2, disabled ? 0xFF8F8B85 : 0xFFF2E8D5);
    }

    private Component displayName(ResourceLocation id, String category) {
        // Ids in the mod's own namespace use the translation key category.lockscontinue.path.
        // Other ids show their path with '_' and '/' turned into spaces and the first letter
        // capitalized, so path heavy_bolt becomes "Heavy bolt".
        if ("lockscontinue".equals(id.m_135827_())) {
            return Component.m_237115_(category + ".lockscontinue." + id.m_135815_());
        }
        final String path = id.m_135815_().replace('_', ' ').replace('/', ' ');
        return Component.m_237113_(Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    private Component affixDescription(ResourceLocation id) {
        // Unlike displayName, this builds a translation key for every namespace:
        // affix.namespace.path.desc.
        return Component.m_237115_("affix." + id.m_135827_() + "." + id.m_135815_() + ".desc");
    }

    private int optionLeft(int index) {
        // Ordinal modulo 2 picks the column and ordinal / 2 the row; ordinal 3 lands in column 1,
        // row 1.
        return this.optionGridLeft + (index % 2) * (this.optionWidth + this.optionGap);
    }

    private int optionTop(int index) {
        return this.optionTop + (index / 2) * (this.optionHeight + this.optionGap);
    }

    /**
     * Rebuilt by filtering on every call (several times per frame) from the current type and
     * difficulty; an out-of-range index yields an empty list instead of an exception.
     */
    private List<LockNetwork.AffixOption> visibleAffixOptions() {
        if (this.selectedType == null || this.difficultyIds.isEmpty() || this.selectedDifficulty < 0 || this.selectedDifficulty >= this.difficultyIds.size()) {
            return List.of();
        }
        final ResourceLocation difficulty = this.difficultyIds.get(this.selectedDifficulty);
        return this.affixOptions.stream().filter(option -> option.appliesTo(this.selectedType, difficulty)).toList();
    }

    /**
     * Keeps only the ids still offered for the new type or difficulty, so the submitted list never
     * holds affixes that are no longer shown; the scroll is clamped because the list may have
     * shrunk.
     */
    private void pruneSelectedAffixes() {
        final Set<ResourceLocation> available = new LinkedHashSet<>();
        for (final LockNetwork.AffixOption option : this.visibleAffixOptions()) {
            available.add(option.id());
        }
        this.selectedAffixes.retainAll(available);
        this.affixScroll = Math.min(this.affixScroll, this.maxAffixScroll());
    }

    private int maxAffixScroll() {
        // The row count is ceil(n / 2), and the largest scroll is that minus the visible rows, but
        // not below 0. With 11 affixes and 3 visible rows: 6 rows, so the largest scroll is 3.
        return Math.max(0, (this.visibleAffixOptions().size() + 1) / 2 - this.affixVisibleRows);
    }

    private void submitSelection() {
        // Does nothing while a submit is pending, so repeated clicks send only one packet.
        if (this.selecting || this.selectedType == null || this.difficultyIds.isEmpty()) {
            return;
        }
        // Set before sending, so input is held off until handleServerResult reports back.
        this.selecting = true;
        LockNetwork.CHANNEL.sendToServer(new LockNetwork.SelectLockPacket(
                this.pos,
                this.hand,
                this.selectedType.variant(),
                this.difficultyIds.get(this.selectedDifficulty),
                List.copyOf(this.selectedAffixes)
        ));
    }

    /**
     * Half-open on the right and bottom, so neighbouring rectangles never both claim the same edge
     * pixel.
     */
    private static boolean isInside(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Other mouse buttons are swallowed while a submit is pending and passed on otherwise.
        // Left clicks test the regions in a fixed order: type, difficulty, page arrows, affix
        // rows, install; the first hit wins and returns true.
        if (button != 0) {
            return this.selecting || super.m_6375_(mouseX, mouseY, button);
        }
        if (this.selecting) {
            return true;
        }

        for (final LockType type : LockType.values()) {
            final int index = type.ordinal();
            final int left = this.optionLeft(index);
            final int top = this.optionTop(index);
            if (isInside(mouseX, mouseY, left, top, this.optionWidth, this.optionHeight)) {
                this.selectedType = type;
                // A new type can change which affixes apply, so the selection is pruned right
                // away.
                this.pruneSelectedAffixes();
                return true;
            }
        }
        for (int index = 0; index < this.difficultyIds.size(); index++) {
            final int column = index % this.difficultyColumns;
            final int row = index / this.difficultyColumns;
            final int left = this.contentLeft + column * (this.difficultyWidth + this.optionGap);
            final int top = this.difficultyTop + row * (this.difficultyHeight + 3);
            if (isInside(mouseX, mouseY, left, top, this.difficultyWidth, this.difficultyHeight)) {
                this.selectedDifficulty = index;
                this.pruneSelectedAffixes();
                return true;
            }
        }
        final int maxScroll = this.maxAffixScroll();
        // Arrow clicks count only when there is more than one page, which matches the arrows drawn
        // as disabled.
        if (maxScroll > 0) {
            if (isInside(mouseX, mouseY, this.affixPreviousLeft, this.affixPageTop, this.affixPageButtonWidth, this.affixPageButtonHeight)) {
                this.affixScroll = Math.max(0, this.affixScroll - 1);
                return true;
            }
            if (isInside(mouseX, mouseY, this.affixNextLeft, this.affixPageTop, this.affixPageButtonWidth, this.affixPageButtonHeight)) {
                this.affixScroll = Math.min(maxScroll, this.affixScroll + 1);
                return true;
            }
        }
        final List<LockNetwork.AffixOption> availableAffixes = this.visibleAffixOptions();
        final int first = this.affixScroll * 2;
        final int last = Math.min(availableAffixes.size(), first + this.affixVisibleRows * 2);
        for (int index = first; index < last; index++) {
            final int column = index % 2;
            final int visibleRow = (index - first) / 2;
            final int left = this.contentLeft + column * (this.contentWidth + this.optionGap) / 2;
            final int width = (this.contentWidth - this.optionGap) / 2;
            final int top = this.affixTop + visibleRow * this.affixRowHeight;
            if (isInside(mouseX, mouseY, left, top, width, this.affixRowHeight - 2)) {
                final ResourceLocation id = availableAffixes.get(index).id();
                // add returns false when the id is already selected, so the same click removes it
                // instead.
                if (!this.selectedAffixes.add(id)) {
                    this.selectedAffixes.remove(id);
                }
                return true;
            }
        }
        if (isInside(mouseX, mouseY, this.confirmLeft, this.confirmTop, this.confirmWidth, this.confirmHeight)) {
            this.submitSelection();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel works anywhere from affixTop down to the install button; a positive delta
        // moves one page back, clamped between 0 and maxAffixScroll. This path does not check the
        // selecting flag.
        if (isInside(mouseX, mouseY, this.contentLeft, this.affixTop, this.contentWidth, Math.max(1, this.confirmTop - this.affixTop))) {
            this.affixScroll = Math.max(0, Math.min(this.maxAffixScroll(), this.affixScroll - (delta > 0.0D ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    public void handleServerResult(LockNetwork.LockSelectionResultPacket packet) {
        // Results for another position are ignored, leaving the pending state as it is.
        if (!this.pos.equals(packet.pos())) {
            return;
        }
        if (packet.success()) {
            // On success the screen is closed by passing null to m_91152_.
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        // On failure, input is re-enabled and the failure message runs for 40 countdown steps.
        this.selecting = false;
        this.messageTicks = 40;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
