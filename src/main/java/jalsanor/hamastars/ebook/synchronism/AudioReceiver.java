// Stand-in: the meeting's audio stream receiver is not rebuilt (no stream server here).
// It keeps only the members the app calls and receives nothing.
package jalsanor.hamastars.ebook.synchronism;

public class AudioReceiver
{
	public boolean isReceiving = false;

	public AudioReceiver()
	{
	}

	public void startReceive()
	{
	}
}
