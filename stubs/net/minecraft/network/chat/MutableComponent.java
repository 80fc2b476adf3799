// Stand-in for Minecraft 1.18.2 net.minecraft.network.chat.MutableComponent: a Component that can be appended to and restyled.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public interface MutableComponent extends Component {
    /** append */
    MutableComponent m_7220_(Component sibling);

    /** withStyle(UnaryOperator) */
    MutableComponent m_130938_(UnaryOperator<Style> op);

    /** withStyle(ChatFormatting) */
    MutableComponent m_130940_(ChatFormatting format);

    /** withStyle(ChatFormatting...) */
    MutableComponent m_130944_(ChatFormatting... formats);
}
