// Stand-in for the game's net.minecraft.network.chat.MutableComponent, written from this mod's calls.
package net.minecraft.network.chat;

public class MutableComponent extends Component {
    MutableComponent(String text, String key, Object[] args) { super(text, key, args); }
}
