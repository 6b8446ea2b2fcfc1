package yuku.perekammp3.util;

import java.util.ArrayList;

public class BlockArrayPool {
	private static final String TAG = BlockArrayPool.class.getSimpleName();
	
	private final ArrayList<Block> pool;
	private final int arraySize;
	private int allocCount = 0;
	
	public BlockArrayPool(int arraySize) {
		this.arraySize = arraySize;
		this.pool = new ArrayList<Block>(32);
	}
	
	/**
	 * @return a Block from the pool, allocating a new one if the pool is empty
	 */
	public synchronized Block acquire(int id) {
		// Blocks are only created when the pool is empty, so allocCount equals the peak number of
		// blocks held out at once.
		if (pool.size() == 0) {
			allocCount++;
			AppLog.d(TAG, "allocating new block, max size: " + allocCount);
			pool.add(new Block(id, arraySize));
		}
		
		Block res = pool.remove(pool.size() - 1);
		res.id = id;
		return res;
	}
	
	public synchronized void release(Block b) {
		b.reset();
		pool.add(b);
	}
}
