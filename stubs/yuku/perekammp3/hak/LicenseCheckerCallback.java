// Stand-in for the store licensing client's LicenseCheckerCallback: the three possible answers.
package yuku.perekammp3.hak;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
