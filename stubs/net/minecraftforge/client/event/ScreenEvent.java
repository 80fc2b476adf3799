// Stand-in for Forge 1.18.2 net.minecraftforge.client.event.ScreenEvent: events about the open screen.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Has no partial-tick value in this stub, unlike Forge, whose DrawScreenEvent also takes and
     * exposes the frame's partial ticks.
     */
    public static class DrawScreenEvent extends ScreenEvent {
        private final PoseStack poseStack;
        private final int mouseX;
        private final int mouseY;

        public DrawScreenEvent(Screen screen, PoseStack poseStack, int mouseX, int mouseY) {
            super(screen);
            this.poseStack = poseStack;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public PoseStack getPoseStack() { return poseStack; }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }

        /** Posted after the screen has drawn itself. */
        public static class Post extends DrawScreenEvent {
            public Post(Screen screen, PoseStack poseStack, int mouseX, int mouseY) {
                super(screen, poseStack, mouseX, mouseY);
            }
        }
    }
}
