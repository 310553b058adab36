// Stand-in for the game's net.minecraft.client.gui.screens.ChatScreen, written from this mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    private CommandSuggestions commandSuggestions;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        setFocused(input);
        commandSuggestions = new CommandSuggestions(minecraft, this, input, font);
    }

    @Override
    public void removed() {
        minecraft.textInputManager().stopTextInput(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (commandSuggestions.keyPressed(event)) return true;
        if (event.key() == 40 || event.key() == 88) {
            handleChatInput(input.getValue(), true);
            minecraft.gui.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Only forwards to the widgets in this stub, while the game also handles clicks on chat text
     * here.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Only forwards to the widgets in this stub, while the game scrolls the chat log here.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        commandSuggestions.extractUsage(graphics);
    }

    public String normalizeChatMessage(String message) {
        return message.trim().replaceAll("\\s+", " ");
    }

    /**
     * addToHistory is ignored in this stub, while the game records the message in the recent chat
     * history.
     */
    public void handleChatInput(String message, boolean addToHistory) {
        message = normalizeChatMessage(message);
        if (message.isEmpty() || minecraft.player == null) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }
}
