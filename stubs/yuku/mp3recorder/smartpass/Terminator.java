// Stand-in for the carrier store licence shim's Terminator, which this store build does not use.
package yuku.mp3recorder.smartpass;

public interface Terminator {
}
