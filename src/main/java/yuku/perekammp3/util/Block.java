/*
 * Fixed-size short sample buffer with id, length and flag; reset() zeroes those three but keeps
 * the data.
 */
package yuku.perekammp3.util;

public class Block {
	public int id;
	public int len;
	public int flag;
	public short[] data;
	
	public void reset() {
		this.id = 0;
		this.len = 0;
		this.flag = 0;
	}

	public Block(int id, int blocksize) {
		this.id = id;
		this.data = new short[blocksize];
	}
}
