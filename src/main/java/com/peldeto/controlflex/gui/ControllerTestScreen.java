/*
 * Displays live controller input for debugging. init takes the input poller's ControllerState and
 * the RumbleManager, then adds a Test Rumble button and a Done button near the bottom edge. Each
 * render pass reads that state object's fields and draws face-button ON/OFF labels in a left
 * column, D-pad and paddle labels in a right column, then axis readouts and bar gauges below. When
 * there is no state or no connected controller, only a red notice is drawn. Escape, Done and
 * onClose all return to the parent screen through MCCompat.setScreen.
 */
package com.peldeto.controlflex.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.RumbleManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Controller test screen for debugging controller input
 * Shows real-time controller state information
 */
public class ControllerTestScreen extends Screen {
    /**
     * Screen restored by onClose; it is passed straight to MCCompat.setScreen.
     */
    private final Screen parentScreen;
    
    /**
     * Null until init runs, which is why extractRenderState checks it before reading any field.
     */
    private ControllerState controllerState;
    /**
     * Assigned in init before the Test Rumble button exists, so the button's callback always sees
     * the value captured by the latest init.
     */
    private RumbleManager rumbleManager;
    
    // UI Components
    private Button testRumbleButton;
    private Button doneButton;
    
    /**
     * The title comes from the translatable key supplied by create.
     */
    protected ControllerTestScreen(Component title, Screen parentScreen) {
        super(title);
        this.parentScreen = parentScreen;
    }
    
    public static ControllerTestScreen create(Screen parentScreen) {
        return new ControllerTestScreen(Component.translatable("screen.controlflex.controller_test"), parentScreen);
    }
    
    @Override
    protected void init() {
        // Fetched here rather than in the constructor, so every call of init refreshes both
        // references along with the rebuilt buttons.
        this.controllerState = ControlFlex.getInputPoller().getControllerState();
        this.rumbleManager = ControlFlex.getRumbleManager();

        // Both buttons share x = centerX - 100, so they are centred: with a width of 400 they span
        // 100 to 300.
        int buttonWidth = 200;
        int buttonHeight = 20;
        int centerX = this.width / 2;
        
        // Initialize test rumble button
        this.testRumbleButton = Button.builder(
            Component.literal("Test Rumble"),
            button -> {
                // Rumble is only triggered from this click; the screen starts no rumble on its
                // own.
                rumbleManager.testRumble();
            }
        )
        .bounds(centerX - buttonWidth / 2, this.height - 80, buttonWidth, buttonHeight)
        .build();
        // The field reference is kept, but all later interaction goes through the widget list that
        // this call registers it in.
        this.addRenderableWidget(testRumbleButton);
        
        // Initialize done button
        this.doneButton = Button.builder(
            Component.literal("Done"),
            button -> onClose()
        )
        .bounds(centerX - buttonWidth / 2, this.height - 50, buttonWidth, buttonHeight)
        .build();
        // Sits 30 pixels below Test Rumble (height - 50 versus height - 80), which leaves a
        // 10-pixel gap between the two 20-pixel buttons.
        this.addRenderableWidget(doneButton);
    }
    
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Calling super first draws the base screen and the buttons, so the text below is layered
        // on top of them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        
        // Draw title
        guiGraphics.centeredText(this.minecraft.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        
        // A missing state and a disconnected controller both fall through to the red notice.
        if (controllerState != null && controllerState.isConnected) {
            // Draw controller info
            guiGraphics.centeredText(this.minecraft.font, 
                    "Controller: " + controllerState.controllerName, this.width / 2, 50, 0xFF00FF00);
            
            // Columns sit at a quarter and three-quarters of the width: with a width of 480 that
            // is x 120 and x 360.
            int yPos = 80;
            int leftX = this.width / 4;
            int rightX = 3 * this.width / 4;
            
            // Draw button states
            guiGraphics.text(this.minecraft.font, "Buttons:", leftX - 40, yPos, 0xFFFFFF00);
            // Rows start 15 pixels below the header and step by 15, so the ten face buttons occupy
            // yPos to yPos + 135.
            yPos += 15;
            
            // Labels come from ActionBinding's display names for each button key, while the right
            // column uses fixed literal labels.
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("buttonA"), controllerState.buttonA, leftX, yPos);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("buttonB"), controllerState.buttonB, leftX, yPos + 15);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("buttonX"), controllerState.buttonX, leftX, yPos + 30);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("buttonY"), controllerState.buttonY, leftX, yPos + 45);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("buttonBack"), controllerState.buttonBack, leftX, yPos + 60);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("buttonStart"), controllerState.buttonStart, leftX, yPos + 75);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("leftStickClick"), controllerState.leftStickClick, leftX, yPos + 90);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("rightStickClick"), controllerState.rightStickClick, leftX, yPos + 105);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("leftBumper"), controllerState.leftBumper, leftX, yPos + 120);
            drawButtonStatus(guiGraphics, ActionBinding.getButtonDisplayName("rightBumper"), controllerState.rightBumper, leftX, yPos + 135);
            
            // Draw extended buttons (D-Pad + Paddles)
            drawButtonStatus(guiGraphics, "D-Up", controllerState.dpadUp, rightX, yPos);
            drawButtonStatus(guiGraphics, "D-Down", controllerState.dpadDown, rightX, yPos + 15);
            drawButtonStatus(guiGraphics, "D-Left", controllerState.dpadLeft, rightX, yPos + 30);
            drawButtonStatus(guiGraphics, "D-Right", controllerState.dpadRight, rightX, yPos + 45);
            drawButtonStatus(guiGraphics, "Paddle1", controllerState.paddle1, rightX, yPos + 60);
            drawButtonStatus(guiGraphics, "Paddle2", controllerState.paddle2, rightX, yPos + 75);
            drawButtonStatus(guiGraphics, "Paddle3", controllerState.paddle3, rightX, yPos + 90);
            drawButtonStatus(guiGraphics, "Paddle4", controllerState.paddle4, rightX, yPos + 105);
            
            // Draw axis values
            int axisY = this.height / 2 + 40;
            guiGraphics.text(this.minecraft.font, "Axes:", leftX - 40, axisY, 0xFFFFFF00);
            axisY += 15;
            
            drawAxisValue(guiGraphics, "Left Stick X", controllerState.leftStickX, leftX, axisY);
            drawAxisValue(guiGraphics, "Left Stick Y", controllerState.leftStickY, leftX, axisY + 15);
            drawAxisValue(guiGraphics, "Right Stick X", controllerState.rightStickX, leftX, axisY + 30);
            drawAxisValue(guiGraphics, "Right Stick Y", controllerState.rightStickY, leftX, axisY + 45);
            drawAxisValue(guiGraphics, "Left Trigger", controllerState.leftTrigger, leftX, axisY + 60);
            drawAxisValue(guiGraphics, "Right Trigger", controllerState.rightTrigger, leftX, axisY + 75);
            
            // Draw axis visualizations
            drawAxisBar(guiGraphics, "LX", controllerState.leftStickX, 50, axisY + 100);
            drawAxisBar(guiGraphics, "LY", controllerState.leftStickY, 50, axisY + 115);
            drawAxisBar(guiGraphics, "RX", controllerState.rightStickX, 50, axisY + 130);
            drawAxisBar(guiGraphics, "RY", controllerState.rightStickY, 50, axisY + 145);
            drawAxisBar(guiGraphics, "LT", controllerState.leftTrigger, 50, axisY + 160);
            drawAxisBar(guiGraphics, "RT", controllerState.rightTrigger, 50, axisY + 175);
            
        } else {
            // Controller not connected
            guiGraphics.centeredText(this.minecraft.font, "No Controller Connected", this.width / 2, 60, 0xFFFF0000);
        }
    }
    
    private void drawButtonStatus(GuiGraphicsExtractor guiGraphics, String name, boolean pressed, int x, int y) {
        // These colors carry a full alpha byte; the same holds for the colors below.
        int color = pressed ? 0xFF00FF00 : 0xFF888888;
        guiGraphics.text(this.minecraft.font, name + ": " + (pressed ? "ON" : "OFF"), x, y, color);
    }
    
    /**
     * String.format uses the default locale, so the three-decimal value may show a comma as its
     * separator.
     */
    private void drawAxisValue(GuiGraphicsExtractor guiGraphics, String name, float value, int x, int y) {
        guiGraphics.text(this.minecraft.font, String.format("%s: %.3f", name, value), x, y, 0xFF00FFFF);
    }
    
    private void drawAxisBar(GuiGraphicsExtractor guiGraphics, String name, float value, int x, int y) {
        int barWidth = 100;
        int barHeight = 10;
        
        // Draw background bar
        guiGraphics.fill(x, y, x + barWidth, y + barHeight, 0xFF404040);
        
        // Draw center line
        guiGraphics.fill(x + barWidth / 2, y, x + barWidth / 2 + 1, y + barHeight, 0xFFFFFFFF);
        
        // Draw value indicator
        int indicatorX = x + barWidth / 2 + (int)(value * barWidth / 2);
        // The marker is 4 pixels wide and sticks out 2 pixels above and below the 10-pixel bar.
        guiGraphics.fill(indicatorX - 2, y - 2, indicatorX + 2, y + barHeight + 2, 0xFF00FF00);
        
        // Draw label
        guiGraphics.text(this.minecraft.font, name, x - 25, y, 0xFFFFFF00);
    }
    
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape is handled here so it takes the same return path as Done; every other key is
        // passed to the base Screen handling.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
    
    @Override
    public void onClose() {
        // The screen is swapped through the compatibility helper rather than closed outright,
        // which returns the player to parentScreen.
        MCCompat.setScreen(this.minecraft, parentScreen);
    }
}
