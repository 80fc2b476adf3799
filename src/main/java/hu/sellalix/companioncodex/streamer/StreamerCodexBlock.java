package hu.sellalix.companioncodex.streamer;

import net.minecraft.world.level.block.Block;

/**
 * The Streamer Codex block: a sibling of the Companion Codex with the same block properties and no
 * BlockEntity.
 */
public class StreamerCodexBlock extends Block {

	public StreamerCodexBlock(Properties properties) {
		super(properties);
	}
}
