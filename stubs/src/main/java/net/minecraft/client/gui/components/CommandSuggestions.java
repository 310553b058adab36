// Stand-in for the game's net.minecraft.client.gui.components.CommandSuggestions, written from this mod's calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.suggestion.Suggestion;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.Rect2i;

public class CommandSuggestions {
    private final Minecraft minecraft;
    private final Screen screen;
    private final EditBox input;
    private final Font font;
    private final List<Suggestion> pending = new ArrayList<>();
    private final List<String> usage = new ArrayList<>();
    private SuggestionsList suggestions;

    public CommandSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.input = input;
        this.font = font;
    }

    /**
     * pending and usage are never filled in this stub, so no list is ever built and no usage is
     * drawn; the game fills both from command completions as the input changes.
     */
    public void showSuggestions(boolean narrateFirst) {
        if (pending.isEmpty()) {
            suggestions = null;
            return;
        }
        int width = 0;
        for (Suggestion s : pending) width = Math.max(width, font.width(s.getText()));
        int height = Math.min(pending.size(), 10) * (font.lineHeight + 3);
        suggestions = new SuggestionsList(input.getX(), screen.height - 12 - height, width + 1, height, List.copyOf(pending));
    }

    public boolean keyPressed(KeyEvent event) {
        if (suggestions != null && event.key() == InputConstants.KEY_ESCAPE) {
            suggestions = null;
            return true;
        }
        return false;
    }

    public void extractUsage(GuiGraphicsExtractor graphics) {
        int y = screen.height - 27;
        for (String line : usage) {
            graphics.fill(0, y - 1, font.width(line) + 2, y + 11, 0xD0000000);
            graphics.text(font, line, 1, y, 0xFFAAAAAA);
            y -= 12;
        }
    }

    public class SuggestionsList {
        private final Rect2i rect;
        private final List<Suggestion> suggestionList;

        SuggestionsList(int x, int y, int width, int height, List<Suggestion> suggestionList) {
            this.rect = new Rect2i(x, y, width, height);
            this.suggestionList = suggestionList;
        }
    }
}
